/*
 * Runs DlcApplier end to end in a TestGame directory. Items found by DlcScanner are switched on
 * and applied, then switched off and applied again. Between the two passes the test checks the
 * files placed in the game folders and the state DlcConfig records. After the second pass it
 * checks that replaced files are restored and new ones removed.
 */
package com.selladex.dlc_manager.core;

import com.selladex.dlc_manager.TestGame;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DlcApplierTest {
    @TempDir
    Path tmp;

    @Test
    void applyCopiesEnabledItemsAndUndoesThemWhenDisabled() throws Exception {
        try (TestGame game = new TestGame(tmp)) {
            game.write("DLC/foo.jar", "jar");
            game.write("DLC/rp/pack.mcmeta", "{}");
            game.write("DLC/rp/assets/a.txt", "a");
            game.write("DLC/cfg.json", "new");
            game.write("config/cfg.json", "old");
            // config/cfg.json already exists in the game, so applying replaces its text and
            // disabling must bring back the old text.
            game.write("DLC/info/cfg.dc", "appliedTarget = config/cfg.json\n[basic]\nfile_name = cfg.json\ntype = config\n");
            game.write("DLC/fresh.json", "fresh");
            // appliedTarget here sits inside [basic], which works as well as the top-level form
            // above. config/fresh.json does not exist beforehand, so disabling deletes it instead
            // of restoring anything.
            game.write("DLC/info/fresh.dc", "[basic]\nfile_name = fresh.json\ntype = config\nappliedTarget = config/\n");
            // A folder item (found by its pack shape) merged into a config folder that exists.
            game.write("DLC/cfgdir/pack.mcmeta", "{}");
            game.write("DLC/cfgdir/assets/added.json", "dlc");
            game.write("config/cfgdir/own.json", "own");
            game.write("DLC/info/cfgdir.dc", "[basic]\nfile_name = cfgdir\ntype = config\nappliedTarget = config/\n");
            // A package whose files sit in subfolders lands under a folder target by file name.
            game.write("DLC/pkg/main.cfg", "main");
            game.write("DLC/pkg/x/extra.cfg", "extra");
            // files lists package paths relative to the DLC root; even the one under x ends up
            // directly in pkgtarget under its own name.
            game.write("DLC/info/pkg.dc", "appliedTarget = pkgtarget/\nfiles = [\"pkg/main.cfg\", \"pkg/x/extra.cfg\"]\n"
                    + "[basic]\nfile_name = main.cfg\ntype = others\n");
            List<DlcItem> items = new DlcScanner().scan().values().stream().flatMap(List::stream).toList();
            assertEquals(6, items.size());

            items.forEach(item -> item.setEnabled(true));
            assertTrue(DlcApplier.apply(items, ApplyMode.RESTART_ONLY).requiresRestart());
            assertEquals("jar", game.read("mods/foo.jar"));
            assertTrue(game.exists("resourcepacks/rp/assets/a.txt"));
            assertEquals("new", game.read("config/cfg.json"));
            assertEquals("fresh", game.read("config/fresh.json"));
            assertEquals("dlc", game.read("config/cfgdir/assets/added.json"));
            // State is keyed by the item id, and appliedTargets records the game-relative path
            // apply wrote.
            DlcConfig.DlcState state = DlcConfig.getState("mod:DLC|foo.jar");
            assertTrue(state.enabled);
            assertEquals(List.of("mods/foo.jar"), state.appliedTargets);
            assertEquals("extra", game.read("pkgtarget/extra.cfg"));
            // A new scanner's scan(true) still finds main.cfg enabled, so the flag is kept beyond
            // the item objects used here.
            assertTrue(new DlcScanner().scan(true).get(DlcType.UNKNOWN).stream()
                    .filter(item -> item.getName().equals("main.cfg")).findFirst().orElseThrow().isEnabled());

            items.forEach(item -> item.setEnabled(false));
            DlcApplier.apply(items, ApplyMode.RESTART_ONLY);
            assertFalse(game.exists("mods/foo.jar"));
            assertFalse(game.exists("resourcepacks/rp"));
            assertEquals("old", game.read("config/cfg.json"));
            assertFalse(game.exists("config/fresh.json"));
            // Disabling removes only what the DLC merged into cfgdir; the folder's own file stays.
            assertFalse(game.exists("config/cfgdir/assets"));
            assertEquals("own", game.read("config/cfgdir/own.json"));
            assertFalse(DlcConfig.getState("mod:DLC|foo.jar").enabled);
        }
    }
}
