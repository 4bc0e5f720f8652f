/*
 * Builds a DLC root holding one package of each kind, an info file with metadata and packs under
 * reserved folder names. It then checks that DlcScanner groups items by DlcType under the expected
 * ids and reads the .dc metadata onto the UNKNOWN item.
 */
package com.selladex.dlc_manager.core;

import com.selladex.dlc_manager.TestGame;
import net.neoforged.fml.ModList;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

class DlcScannerTest {
    @TempDir
    Path tmp;

    @Test
    void scanGroupsPackagesByTypeWithTheirMetadata() throws Exception {
        try (TestGame game = new TestGame(tmp)) {
            game.write("DLC/foo.jar", "jar");
            game.write("DLC/rp/pack.mcmeta", "{}");
            game.write("DLC/rp/assets/a.txt", "a");
            game.zip("DLC/dp.zip", "pack.mcmeta", "data/x.json");
            game.write("DLC/notes.txt", "notes");
            // appliedTarget, dependencies and conflicts sit above the sections. conflicts is an
            // unquoted comma list, and the DisplayName keys are locale codes in mixed case.
            game.write("DLC/info/notes.dc", """
                    appliedTarget = "config/notes.txt"
                    dependencies = ["foo.jar"]
                    conflicts = a, b
                    [basic]
                    identifier = notes
                    file_name = notes.txt
                    type = others
                    [DisplayName]
                    en_US = "Notes"
                    zh-CN = "Notes CN"
                    """);
            game.write("DLC/tacz/gunpack/gun.json", "{}");
            // Packs inside info, required, remote, preset and update look valid but must not be
            // found, since the expected map lists only rp as a resource pack.
            for (String area : List.of("info", "required", "remote", "preset", "update")) {
                game.write("DLC/" + area + "/p/pack.mcmeta", "{}");
                game.write("DLC/" + area + "/p/assets/a.txt", "a");
            }
            // tacz is marked as a loaded mod only for the scan; the finally clears the mark
            // because ModList.get() is shared by later tests.
            ModList.get().addLoaded("tacz");
            Map<DlcType, List<DlcItem>> grouped;
            try {
                grouped = new DlcScanner().scan();
            } finally {
                ModList.get().removeLoaded("tacz");
            }

            Map<DlcType, List<String>> ids = new EnumMap<>(DlcType.class);
            grouped.forEach((type, items) -> ids.put(type, items.stream().map(DlcItem::getId).toList()));
            // An id is the lower-case type name, a colon, the root relative to the game directory
            // (DLC/tacz for the tacz pack), a bar and the file or folder name.
            assertEquals(Map.of(
                    DlcType.MOD, List.of("mod:DLC|foo.jar"),
                    DlcType.RESOURCE_PACK, List.of("resource_pack:DLC|rp"),
                    DlcType.DATA_PACK, List.of("data_pack:DLC|dp.zip"),
                    DlcType.TACZ_PACK, List.of("tacz_pack:DLC/tacz|gunpack"),
                    DlcType.UNKNOWN, List.of("unknown:DLC|notes.txt")), ids);
            DlcItem notes = grouped.get(DlcType.UNKNOWN).get(0);
            assertEquals("notes", notes.getIdentifier());
            assertEquals("config/notes.txt", notes.getAppliedTargetRaw());
            // Locale keys come back lower-case with - turned into _.
            assertEquals(Map.of("en_us", "Notes", "zh_cn", "Notes CN"), notes.getDisplayNames());
            assertEquals(List.of("foo.jar"), notes.getDependencies());
            assertEquals(List.of("a", "b"), notes.getConflicts());
        }
    }
}
