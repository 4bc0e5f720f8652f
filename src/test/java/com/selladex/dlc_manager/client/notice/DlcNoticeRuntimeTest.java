/*
 * Checks how the notice in DLC/notice.dc is handed out according to its enabled flag and
 * showFrequency. The file is rewritten between steps, and the consume calls return the config or
 * null depending on whether the notice should show now. The ONCE frequency writes neverShow back
 * into the file and keeps the rest of its content.
 */
package com.selladex.dlc_manager.client.notice;

import com.selladex.dlc_manager.TestGame;
import com.selladex.dlc_manager.core.DcConfigIO;
import com.selladex.dlc_manager.core.JsonCaseUtil;
import com.google.gson.JsonObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

class DlcNoticeRuntimeTest {
    @TempDir
    Path tmp;

    @Test
    void noticeFollowsItsFrequencyAndOnceIsSaved() throws Exception {
        try (TestGame game = new TestGame(tmp)) {
            // A disabled notice yields nothing, even from the force call.
            game.write("DLC/notice.dc", "isNoticeEnabled = false\n");
            assertNull(DlcNoticeRuntime.forceNoticeConfig());

            game.write("DLC/notice.dc", "isNoticeEnabled = true\n");
            // With no showFrequency set, the title screen gets the notice once and the manager
            // gets none.
            assertNotNull(DlcNoticeRuntime.consumeTitleNoticeConfig());
            assertNull(DlcNoticeRuntime.consumeTitleNoticeConfig());
            assertNull(DlcNoticeRuntime.consumeManagerNoticeConfig());

            game.write("DLC/notice.dc", "isNoticeEnabled = true\nshowFrequency = PER_LAUNCH_MANAGER\n");
            // PER_LAUNCH_MANAGER returns the notice on every manager consume, not just the first.
            assertNotNull(DlcNoticeRuntime.consumeManagerNoticeConfig());
            assertNotNull(DlcNoticeRuntime.consumeManagerNoticeConfig());

            // The frequency name is matched regardless of case. Per game session gives the manager
            // one notice, then null.
            game.write("DLC/notice.dc", "isNoticeEnabled = true\nshowFrequency = per_game_session\n");
            assertNotNull(DlcNoticeRuntime.consumeManagerNoticeConfig());
            assertNull(DlcNoticeRuntime.consumeManagerNoticeConfig());

            Path notice = game.write("DLC/notice.dc",
                    "isNoticeEnabled = true\nshowFrequency = ONCE\n[Contents]\nen_us = \"# Hello\"\n");
            assertNotNull(DlcNoticeRuntime.consumeManagerNoticeConfig());
            assertNull(DlcNoticeRuntime.consumeManagerNoticeConfig());
            // After the one ONCE showing, the file is saved with neverShow set to true, and its
            // Contents section survives the rewrite.
            JsonObject saved = DcConfigIO.read(notice, DcConfigIO.Layout.GENERIC);
            assertEquals("true", JsonCaseUtil.getStringIgnoreCase(saved, "neverShow"));
            assertEquals("# Hello", JsonCaseUtil.getObjectIgnoreCase(saved, "Contents").get("en_us").getAsString());
        }
    }
}
