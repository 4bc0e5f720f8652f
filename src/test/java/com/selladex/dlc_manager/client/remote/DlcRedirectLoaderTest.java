/*
 * Checks that the redirect loader reads .dc redirect files and migrates a legacy JSON file in a
 * subfolder. The legacy file is written with comments, single quotes and unquoted keys. The load
 * runs twice, so the second pass must read the migrated .dc file and give the same two entries.
 * Entries are sorted by URL so the site entry comes before the wiki entry.
 */
package com.selladex.dlc_manager.client.remote;

import com.selladex.dlc_manager.TestGame;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DlcRedirectLoaderTest {
    @TempDir
    Path tmp;

    @Test
    void loadReadsRedirectsAndMigratesLegacyJson() throws Exception {
        try (TestGame game = new TestGame(tmp)) {
            // The language key is written as en_US and looked up as en_us, so keys must match
            // regardless of case. The tip exists only in zh_cn.
            game.write("DLC/remote/redirect/site.dc", """
                    RedirectUrl = https://example.org/site
                    available = all
                    [DisplayName]
                    en_US = "Site"
                    [tip]
                    zh_cn = "Tip"
                    """);
            // This JSON has a comment, unquoted keys and single quotes, so it must be parsed
            // leniently.
            game.write("DLC/remote/redirect/old/wiki.json",
                    "{ // legacy\n RedirectUrl: 'https://example.org/wiki', available: 'zh-CN' }");
            Path root = game.dir.resolve("DLC");

            // The second pass reads the .dc file written by the migration, so both passes must
            // agree.
            for (int run = 0; run < 2; run++) {
                List<DlcRedirectEntry> entries = DlcRedirectLoader.load(root).stream()
                        .sorted(Comparator.comparing(DlcRedirectEntry::getRedirectUrl)).toList();
                assertEquals(2, entries.size());
                DlcRedirectEntry site = entries.get(0);
                assertEquals("Site", site.resolveDisplayName("en_us"));
                // With no en_us tip, the zh_cn tip is returned.
                assertEquals("Tip", site.resolveTip("en_us"));
                assertTrue(site.isAvailableFor("en_us"));
                DlcRedirectEntry wiki = entries.get(1);
                assertEquals("https://example.org/wiki", wiki.getRedirectUrl());
                // Without a DisplayName section, the name comes from the file name without its
                // extension.
                assertEquals("wiki", wiki.resolveDisplayName("en_us"));
                assertFalse(wiki.isAvailableFor("en_us"));
                // available "zh-CN" matches the zh_cn locale despite the dash and the case, and
                // excludes en_us.
                assertTrue(wiki.isAvailableFor("zh_cn"));
            }
            // Migration writes wiki.dc next to the legacy file.
            assertTrue(game.exists("DLC/remote/redirect/old/wiki.dc"));
        }
    }
}
