/*
 * Checks that the startup sync records which DLC files are installed into the saved state, and
 * that it runs only once per launch. The test clears the static once-per-launch flag and lays out
 * DLC and mods files with a starting state file. It runs the sync, then deletes an installed copy
 * and syncs again to show that the second call changes nothing.
 */
package com.selladex.dlc_manager.client;

import com.selladex.dlc_manager.TestGame;
import com.selladex.dlc_manager.core.DlcConfig;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DlcStartupStateSyncTest {
    @TempDir
    Path tmp;

    @Test
    void syncRecordsWhatIsInstalledOncePerLaunch() throws Exception {
        // Another test in this JVM may have run the once-per-launch sync already.
        Field synced = DlcStartupStateSync.class.getDeclaredField("syncedThisLaunch");
        synced.setAccessible(true);
        // Clearing the flag makes the first syncOnStartup below really run, whatever ran earlier
        // in this JVM.
        synced.set(null, false);
        try (TestGame game = new TestGame(tmp)) {
            // The same jar in DLC and in mods counts as installed, so the sync records mods/a.jar
            // as its applied target.
            game.write("DLC/a.jar", "a");
            game.write("mods/a.jar", "a");
            game.write("DLC/b.jar", "b");
            // The state claims b is enabled and applied to mods/b.jar, but that file is absent, so
            // the sync has to correct it.
            game.write("config/dlc_manager_state.json",
                    "{\"mod:DLC|b.jar\": {\"enabled\": true, \"appliedTargets\": [\"mods/b.jar\"]}}");

            DlcStartupStateSync.syncOnStartup();
            assertEquals(List.of("mods/a.jar"), DlcConfig.getState("mod:DLC|a.jar").appliedTargets);
            // Because mods/b.jar does not exist, the sync switches b's saved enabled flag off.
            assertFalse(DlcConfig.getState("mod:DLC|b.jar").enabled);
            assertTrue(game.read("config/dlc_manager_state.json").contains("mod:DLC|a.jar"));

            Files.delete(game.dir.resolve("mods/a.jar"));
            // This second call comes in the same launch, so it does nothing, and a stays enabled
            // even though its installed copy is gone.
            DlcStartupStateSync.syncOnStartup();
            assertTrue(DlcConfig.getState("mod:DLC|a.jar").enabled);
        }
    }
}
