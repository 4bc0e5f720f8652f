/*
 * Loads update manifests in both the INI-like .dc form and the JSON form and checks what the
 * accessors return. This covers version fields, flags, file delete, add, move and modify
 * operations, update entries and localized changelogs. The second test checks how load handles a
 * non-object JSON file, truncated JSON, junk .dc text and a null modify. game.write returns the
 * written path, which is passed straight to DlcUpdateManifest.load.
 */
package com.selladex.dlc_manager.client.update;

import com.google.gson.JsonParser;
import com.selladex.dlc_manager.TestGame;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DlcUpdateManifestTest {
    @TempDir
    Path tmp;

    @Test
    void loadReadsTheIniAndJsonForms() throws Exception {
        try (TestGame game = new TestGame(tmp)) {
            // Top-level keys come before the first section, del spans several lines, and values in
            // braces are JSON objects.
            DlcUpdateManifest dc = DlcUpdateManifest.load(game.write("DLC/update/u1/update.dc", """
                    # update from 1.10 / 3
                    isHidden = true
                    UpdateDLCM = 1.2.0
                    [version]
                    base = 1.10
                    dlc = 3
                    dlc_new = 4
                    [file]
                    del = [
                      "mods/old.jar",
                      "config/old.json"
                    ]
                    [file.add]
                    "mods/new.jar" = {"appliedTarget": "mods/", "override": "none"}
                    [file.move]
                    config/a.json = config/b.json
                    [file.modify]
                    config/c.toml = {"find": "x = 1", "replace": "x = 2", "which": 0}
                    [update.remote]
                    foo = {"modrinth": "abc", "download": {"directUrl": "https://example.org/foo.jar"}}
                    [changelog]
                    en_US = "# Changes"
                    zh-CN = "Changes CN"
                    """));
            assertEquals("1.10", dc.getVersion().getBase());
            // The .dc key dlc is read as getDlcOld, and dlc_new as getDlcNew.
            assertEquals("3", dc.getVersion().getDlcOld());
            assertEquals("4", dc.getVersion().getDlcNew());
            assertTrue(dc.isHidden());
            assertEquals("1.2.0", dc.getUpdateDLCMVersion());
            assertEquals(List.of("mods/old.jar", "config/old.json"), dc.getFileOps().getDel());
            DlcUpdateManifest.AddEntry add = dc.getFileOps().getAdd().get("mods/new.jar");
            assertEquals("mods/", add.getAppliedTarget());
            // The string "none" maps to OverrideMode.NONE.
            assertEquals(DlcUpdateManifest.OverrideMode.NONE, add.getOverrideMode());
            assertEquals(Map.of("config/a.json", "config/b.json"), dc.getFileOps().getMove());
            DlcUpdateManifest.ModifyEntry modify = dc.getFileOps().getModify().get(0);
            // A single number for which becomes the index list [0].
            assertEquals("config/c.toml|x = 1|x = 2|[0]", modify.getTargetPath() + "|" + modify.getFind() + "|"
                    + modify.getReplace() + "|" + modify.getWhich().getIndexes());
            DlcUpdateManifest.UpdateEntry foo = dc.getUpdateOps().getRemote().get("foo");
            assertEquals("abc", foo.getModrinth());
            // Nested fields of an update entry are reached by a dotted key, so download.directUrl
            // gives the URL.
            assertEquals("https://example.org/foo.jar", foo.getFields().get("download.directUrl").getAsString());
            // zh_cn finds the zh-CN entry despite the different case and separator.
            assertEquals("Changes CN", dc.resolveChangelog("zh_cn"));
            // de_de has no entry of its own and gets the en_US text.
            assertEquals("# Changes", dc.resolveChangelog("de_de"));

            // In JSON the old dlc is dlc_old, a new base can be set with base_new, del may be a
            // single string, and the changelog sits under file.
            DlcUpdateManifest json = DlcUpdateManifest.load(game.write("DLC/update/u2/update.json", """
                    {"version": {"base": "1.10", "dlc_old": "3", "base_new": "1.11"},
                     "file": {"del": "mods/old.jar",
                              "modify": [{"path": "a.txt", "find": "x", "replace": ""}],
                              "changelog": {"en_us": "Fixed"}},
                     "update": {"info": {"a.dc": {"curseforge": "123"}}}}
                    """));
            assertEquals("3", json.getVersion().getDlcOld());
            assertEquals("1.11", json.getVersion().getBaseNew());
            assertEquals(List.of("mods/old.jar"), json.getFileOps().getDel());
            // An empty replace string is kept as "", not dropped.
            assertEquals("", json.getFileOps().getModify().get(0).getReplace());
            assertEquals("123", json.getUpdateOps().getInfo().get("a.dc").getCurseforge());
            assertEquals("Fixed", json.resolveChangelog("en_us"));
        }
    }

    @Test
    void loadTakesAnyDcTextAndANullModifyButNoBrokenJson() throws Exception {
        try (TestGame game = new TestGame(tmp)) {
            // A JSON file whose top level is an array loads as null.
            assertNull(DlcUpdateManifest.load(game.write("update.json", "[1, 2]")));
            // broken.dc holds truncated JSON and loads as null.
            assertNull(DlcUpdateManifest.load(game.write("broken.dc", "{\"version\": ")));
            // Unlike that file, junk text with an unclosed section header still loads, with empty
            // file operations.
            DlcUpdateManifest junk = DlcUpdateManifest.load(game.write("update.dc", "not a manifest\n[open\n"));
            assertEquals(List.of(), junk.getFileOps().getDel());
            DlcUpdateManifest nullModify = DlcUpdateManifest.fromJsonObject(
                    JsonParser.parseString("{\"file\": {\"modify\": null}}").getAsJsonObject());
            // A null modify reads as an empty list.
            assertEquals(List.of(), nullModify.getFileOps().getModify());
        }
    }
}
