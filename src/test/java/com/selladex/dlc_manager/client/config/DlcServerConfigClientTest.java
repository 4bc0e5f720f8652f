/*
 * Checks that the client-side settings round-trip through config/dlc_manager.json, the same file
 * DlcPathConfig reads. Settings are loaded from a written file and then saved back with toJson.
 * DlcPathConfig must then report the same API values and DLC root. The settings are static, so the
 * values from before the test are put back at the end.
 */
package com.selladex.dlc_manager.client.config;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selladex.dlc_manager.TestGame;
import com.selladex.dlc_manager.core.DlcPathConfig;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DlcServerConfigClientTest {
    @TempDir
    Path tmp;

    @Test
    void settingsRoundTripThroughTheFileThatDlcPathConfigReads() throws Exception {
        try (TestGame game = new TestGame(tmp)) {
            // The settings live in static state, so a snapshot is taken here and reloaded in the
            // finally block, leaving later tests unaffected.
            JsonObject defaults = DlcServerConfigClient.toJson();
            try {
                // The file uses the key "API" while toJson writes "api", so loadFromJson has to
                // match the section name regardless of case. The port 70000 is out of range on
                // purpose.
                game.settings("{\"API\": {\"apiEnabled\": true, \"apiPort\": 70000, \"apiToken\": \"t\"},"
                        + " \"paths\": {\"DLCROOT\": \"Packs\"}}");
                DlcServerConfigClient.loadFromJson(JsonParser.parseString(game.read("config/dlc_manager.json")).getAsJsonObject());
                JsonObject saved = DlcServerConfigClient.toJson();
                // The port is clamped to its range, and keys missing from the file keep their values.
                assertEquals(65535, saved.getAsJsonObject("api").get("apiPort").getAsInt());
                assertEquals(29690, saved.getAsJsonObject("server").get("serverPort").getAsInt());
                // Writing the saved JSON back to the file is what DlcPathConfig reads, which tests
                // the toJson layout and not just the in-memory values.
                game.settings(saved.toString());

                assertTrue(DlcPathConfig.isApiEnabled());
                assertEquals(65535, DlcPathConfig.getApiPort());
                assertEquals("t", DlcPathConfig.getApiToken());
                // The relative DLCROOT "Packs" resolves against the game directory.
                assertEquals(game.dir.resolve("Packs"), DlcPathConfig.getDlcRoot());
            } finally {
                DlcServerConfigClient.loadFromJson(defaults);
            }
        }
    }
}
