/*
 * Writes one info file per type word into a nested info folder and checks how DlcTooltipLoader
 * maps each word to a DlcType and which flags it sets.
 */
package com.selladex.dlc_manager.core;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DlcTooltipLoaderTest {
    @TempDir
    Path root;

    @Test
    void infoTypesMapToDlcTypesAndConfigIsUnknownWithItsFlag() throws Exception {
        String[] types = {"mod", "Resource_Pack", "datapack", "tacz", "others", "config", "bogus"};
        Files.createDirectories(root.resolve("info/sub"));
        for (int i = 0; i < types.length; i++) {
            Files.writeString(root.resolve("info/sub/" + i + ".dc"), "[basic]\nfile_name = f" + i + "\ntype = " + types[i] + "\n");
        }
        // version.dc yields no entry, as the size check shows, while files in subfolders of info
        // are found; entries are keyed by file_name.
        Files.writeString(root.resolve("info/version.dc"), "base = 1.0\ndlc = 2\n");
        Map<String, DlcTooltipLoader.TooltipData> tooltips = new DlcTooltipLoader().loadTooltips(root);

        assertEquals(types.length, tooltips.size());
        // Matching ignores case, and datapack and tacz are accepted spellings. config maps to
        // UNKNOWN like others but carries the config flag, and bogus gives a null type.
        DlcType[] expected = {DlcType.MOD, DlcType.RESOURCE_PACK, DlcType.DATA_PACK, DlcType.TACZ_PACK,
                DlcType.UNKNOWN, DlcType.UNKNOWN, null};
        for (int i = 0; i < types.length; i++) {
            assertEquals(expected[i], tooltips.get("f" + i).getType(), types[i]);
            assertEquals(i == 5, tooltips.get("f" + i).isConfigType(), types[i]);
        }
        assertFalse(tooltips.get("f6").isTypeValid());
        // With no other keys given, an entry is listed, can be enabled by all and is not hidden.
        assertTrue(tooltips.get("f0").isInList() && tooltips.get("f0").AllowEnableByAll());
        assertFalse(tooltips.get("f0").isHidden());
    }
}
