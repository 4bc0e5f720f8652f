/*
 * Drives one client launch end to end in a temporary game directory. The settings file's server
 * port is loaded when DlcManager is built. Opening the title screen then syncs DLC states and
 * shows, in order, the notice, the applied update's changelog and the prompt for the next pending
 * update. After the skip, the test checks when the startup prompt returns, then opens the DLC
 * screen from the title button. Global state it changes (config, once-per-launch flags, screen,
 * listener) is saved or reset in finally.
 */
package com.selladex.dlc_manager.client;

import com.google.gson.JsonObject;
import com.selladex.dlc_manager.DlcManager;
import com.selladex.dlc_manager.TestGame;
import com.selladex.dlc_manager.client.config.DlcServerConfigClient;
import com.selladex.dlc_manager.client.notice.DlcNoticeRuntime;
import com.selladex.dlc_manager.client.screen.DlcMaLiLibScreen;
import com.selladex.dlc_manager.client.update.DlcUpdateClient;
import com.selladex.dlc_manager.client.update.DlcUpdateService;
import com.selladex.dlc_manager.client.update.DlcUpdateVersion;
import com.selladex.dlc_manager.core.DlcConfig;
import com.selladex.dlc_manager.server.DlcApiService;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.TitleScreen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.EventBus;
import net.neoforged.fml.loading.FMLEnvironment;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DlcManagerClientTest {
    private static final Minecraft MC = Minecraft.getInstance();

    @TempDir
    Path tmp;

    /**
     * Renders the current screen once and returns every text it drew, one per line, so assertions
     * can search for substrings.
     */
    static String shown() {
        GuiGraphics graphics = new GuiGraphics();
        MC.screen.render(graphics, 0, 0, 0);
        return String.join("\n", graphics.drawnText());
    }

    /**
     * Clicks one pixel inside the top-left corner of the first widget whose label matches exactly,
     * with button 0; if no widget matches, orElseThrow fails the test.
     */
    static void press(String label) {
        AbstractWidget button = MC.screen.children().stream()
                .filter(widget -> widget.getMessage().getString().equals(label)).findFirst().orElseThrow();
        MC.screen.mouseClicked(button.getX() + 1, button.getY() + 1, 0);
    }

    /** Other tests in this JVM may have used the once-per-launch sync and notice, and may again. */
    private static void resetOncePerLaunch() throws Exception {
        // Both static flags are set back to false before the test so startup behaves as a first
        // launch, and again in finally so later tests start clean.
        for (Field flag : List.of(DlcStartupStateSync.class.getDeclaredField("syncedThisLaunch"),
                DlcNoticeRuntime.class.getDeclaredField("shownOnGameLaunch"))) {
            flag.setAccessible(true);
            flag.set(null, false);
        }
    }

    @Test
    void titleScreenSyncsShowsNoticeAndChangelogAndOffersTheUpdate() throws Exception {
        // Snapshot of the client config, restored at the end, because the settings file written
        // below changes it for the whole JVM.
        JsonObject before = DlcServerConfigClient.toJson();
        resetOncePerLaunch();
        try (TestGame game = new TestGame(tmp)) {
            game.settings("{\"server\": {\"serverPort\": 4321}}");
            game.write("DLC/ta.jar", "a");
            game.write("mods/ta.jar", "a");
            game.write("DLC/notice.dc", "isNoticeEnabled = true\n[Contents]\nen_us = \"Welcome aboard\"\n");
            game.write("DLC/update/a.dc", "changelog = \"New maps\"\n[version]\nbase = 1.0.0\ndlc = 1.0.0\ndlc_new = 1.1.0\n");
            // Applying a.dc first moves the installed version to 1.1.0, so b.dc (1.1.0 to 1.2.0)
            // becomes the pending update and a.dc's changelog is the one not yet shown.
            assertTrue(DlcUpdateService.applyUpdates(DlcUpdateService.checkForUpdates().getUpdates(), false).isSuccess());
            game.write("DLC/update/b.dc", "changelog = \"More maps\"\n[version]\nbase = 1.0.0\ndlc = 1.1.0\ndlc_new = 1.2.0\n");

            FMLEnvironment.dist = Dist.CLIENT;
            new DlcManager(new EventBus());
            assertEquals(4321, DlcServerConfigClient.toJson().getAsJsonObject("server").get("serverPort").getAsInt());
            MC.setScreen(new TitleScreen());
            // mods/ holds a file with the same name and content, so after the title screen opens,
            // the DLC copy's state reads enabled.
            assertTrue(DlcConfig.getState("mod:DLC|ta.jar").enabled);
            assertTrue(shown().contains("Welcome aboard"));
            press("OK");
            assertTrue(shown().contains("New maps") && !shown().contains("More maps"));
            press("OK");
            // Confirming the changelog records the installed version as base+dlc, so it is not
            // shown again.
            assertEquals("1.0.0+1.1.0", DlcUpdateVersion.load(game.dir.resolve("DLC")).getChangelogShown());
            assertTrue(shown().contains("More maps"));
            press("Skip this update");
            assertInstanceOf(TitleScreen.class, MC.screen);
            // The skipped update no longer prompts; a further update file, c.dc (1.2.0 to 1.3.0),
            // brings the prompt back, and turning the auto-check setting off removes it again.
            assertNull(DlcUpdateClient.startupPrompt(MC.screen));
            game.write("DLC/update/c.dc", "[version]\nbase = 1.0.0\ndlc = 1.2.0\ndlc_new = 1.3.0\n");
            assertNotNull(DlcUpdateClient.startupPrompt(MC.screen));
            game.settings("{\"ui\": {\"isSelfUpdateAutoCheckOn\": false}}");
            assertNull(DlcUpdateClient.startupPrompt(MC.screen));

            press("DLC");
            assertInstanceOf(DlcMaLiLibScreen.class, MC.screen);
        } finally {
            // Clearing the screen and the client-state listener leaves neither set for later tests
            // in this JVM.
            MC.setScreen(null);
            DlcApiService.setClientStateChangedListener(null);
            DlcServerConfigClient.loadFromJson(before);
            resetOncePerLaunch();
        }
    }
}
