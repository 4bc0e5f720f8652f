/*
 * Checks how DlcPathConfig derives its root folders and API settings from the TestGame directory,
 * first with defaults and then after new settings change the paths section.
 */
package com.selladex.dlc_manager.core;

import com.selladex.dlc_manager.TestGame;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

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

            // Root values are comma lists: spaces around entries are trimmed, relative entries
            // resolve against the game directory and absolute ones are kept as given.
            game.settings("""
                    {"paths": {"dlcRoot": "DLC, /abs/extra", "taczRoot": "guns", "resourcepackRoot": "rp1,rp2"}}
                    """);
            assertEquals(List.of(g.resolve("DLC"), Path.of("/abs/extra")), DlcPathConfig.getDlcRoots());
            // getDlcRoot gives the first entry of the list.
            assertEquals(g.resolve("DLC"), DlcPathConfig.getDlcRoot());
            // The tacz root is resolved under each DLC root rather than the game directory, giving
            // one tacz folder per DLC root.
            assertEquals(List.of(g.resolve("DLC/guns"), Path.of("/abs/extra/guns")), DlcPathConfig.getTaczDlcRoots());
            assertEquals(List.of(g.resolve("rp1"), g.resolve("rp2")), DlcPathConfig.getResourcepackRoots());
        }
    }
}
