/*
 * Checks DcConfigIO, which turns .dc text into a Gson JsonObject and writes such objects back:
 * parse takes text, read takes a file under a chosen Layout, and write stores an object so that
 * read returns it unchanged.
 */
package com.selladex.dlc_manager.core;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static com.selladex.dlc_manager.core.DcConfigIO.Layout.DLC_STRUCTURED;
import static com.selladex.dlc_manager.core.DcConfigIO.Layout.GENERIC;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class DcConfigIOTest {
    @TempDir
    Path tmp;

    @Test
    void textFollowsTheDcRules() {
        // In the expected object, a # after a list entry is dropped and a list may span lines.
        // Section names match regardless of case, so [BASIC] adds to basic. A quoted key keeps its
        // space, and an = inside quotes stays text. An unquoted 1 comes back as the string "1",
        // while true stays a boolean.
        JsonObject parsed = DcConfigIO.parse("""
                on = true
                list = [
                  "a", # first
                  "b"
                ]
                [basic]
                "a key" = "x = y"
                [BASIC]
                more = 1
                """);
        assertEquals(JsonParser.parseString("""
                {"on": true, "list": ["a", "b"], "basic": {"a key": "x = y", "more": "1"}}
                """), parsed);
    }

    @Test
    void readTakesJsonFilesAndCopiesBasicKeysForTheStructuredLayout() throws Exception {
        // A leading byte-order mark and a space before the brace still let the file be read as
        // JSON.
        Path json = Files.writeString(tmp.resolve("a.dc"), "\uFEFF {\"RedirectUrl\": \"u\"}");
        assertEquals("u", DcConfigIO.read(json, GENERIC).get("RedirectUrl").getAsString());
        // Broken JSON and a missing file both give null rather than an exception.
        assertNull(DcConfigIO.read(Files.writeString(tmp.resolve("b.dc"), "{\"a\": "), GENERIC));
        assertNull(DcConfigIO.read(tmp.resolve("missing.dc"), GENERIC));

        Path info = Files.writeString(tmp.resolve("i.dc"), "type = mod\n[basic]\ntype = config\nfile_name = a.json\n");
        // Under DLC_STRUCTURED the [basic] keys are also copied to the top level, but a top-level
        // key already there wins: type stays mod, not config. GENERIC keeps file_name only inside
        // basic.
        JsonObject structured = DcConfigIO.read(info, DLC_STRUCTURED);
        assertEquals("mod", structured.get("type").getAsString());
        assertEquals("a.json", structured.get("file_name").getAsString());
        assertNull(DcConfigIO.read(info, GENERIC).get("file_name"));
    }

    @Test
    void writeGivesBackWhatReadGets() {
        // The source holds quotes, an = and a # inside a value, a number inside a list, two levels
        // of sections and a key with a space; all must survive, since the result of read is
        // compared with this object.
        JsonObject obj = JsonParser.parseString("""
                {"a": "x = \\"y\\" # not a comment", "on": false,
                 "s": {"k": [1, "b"], "t": {"my key": "<v>"}}}
                """).getAsJsonObject();
        Path file = tmp.resolve("w.dc");
        DcConfigIO.write(file, obj);
        assertEquals(obj, DcConfigIO.read(file, GENERIC));
    }
}
