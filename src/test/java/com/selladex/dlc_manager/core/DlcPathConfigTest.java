package com.selladex.dlc_manager.core;

import com.selladex.dlc_manager.TestGame;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DlcPathConfigTest {
    @TempDir
    Path tmp;

    @Test
    void settingsGiveTheRootsAndTheApiSection() throws Exception {
        try (TestGame game = new TestGame(tmp)) {
            Path g = game.dir;
            assertEquals(List.of(g.resolve("DLC")), DlcPathConfig.getDlcRoots());
            assertEquals(List.of(g.resolve("DLC/tacz")), DlcPathConfig.getTaczDlcRoots());
            assertEquals(List.of(g.resolve("datapacks")), DlcPathConfig.getDatapackRoots());
            assertFalse(DlcPathConfig.isApiEnabled());
            assertEquals(10086, DlcPathConfig.getApiPort());

            game.settings("""
                    {"server": {"apiPort": 1, "apiToken": "no"},
                     "API": {"apiEnabled": true, "ApiPort": 20000, "apiToken": "t"},
                     "paths": {"dlcRoot": "DLC, /abs/extra", "taczRoot": "guns", "resourcepackRoot": "rp1,rp2"}}
                    """);
            assertEquals(List.of(g.resolve("DLC"), Path.of("/abs/extra")), DlcPathConfig.getDlcRoots());
            assertEquals(g.resolve("DLC"), DlcPathConfig.getDlcRoot());
            assertEquals(List.of(g.resolve("DLC/guns"), Path.of("/abs/extra/guns")), DlcPathConfig.getTaczDlcRoots());
            assertEquals(List.of(g.resolve("rp1"), g.resolve("rp2")), DlcPathConfig.getResourcepackRoots());
            assertTrue(DlcPathConfig.isApiEnabled());
            assertEquals(20000, DlcPathConfig.getApiPort());
            assertEquals("t", DlcPathConfig.getApiToken());
        }
    }

    @Test
    void appliedTargetsAndConfigBackupsResolveInTheGameDirectory() throws Exception {
        try (TestGame game = new TestGame(tmp)) {
            Path g = game.dir;
            assertEquals(g.resolve("config/a.json"), DlcPaths.resolveAppliedTarget(" config\\a.json "));
            assertNull(DlcPaths.resolveAppliedTarget(" "));
            assertEquals(Path.of("/x/y"), DlcPaths.parsePathLenient(" \"/x/y\""));
            Path source = game.write("DLC/a.json", "");
            assertTrue(DlcPaths.isAppliedTargetDirectory("config/", g.resolve("config"), source));
            assertFalse(DlcPaths.isAppliedTargetDirectory("config", g.resolve("config"), source));
            game.write("config/x.txt", "");
            assertTrue(DlcPaths.isAppliedTargetDirectory("config", g.resolve("config"), source));

            Path backup = DlcConfigDlcSupport.backupPathForTarget(g.resolve("config/sub/a.json"));
            assertEquals(g.resolve("DLC/.tmp/config_backup"), backup.getParent());
        }
    }
}
