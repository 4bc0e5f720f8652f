package com.selladex.dlc_manager.client;

import com.google.gson.JsonParser;
import com.selladex.dlc_manager.client.config.DlcServerConfigClient;
import com.selladex.dlc_manager.client.notice.DlcNoticeRuntime;
import com.selladex.dlc_manager.client.screen.DlcMaLiLibScreen;
import com.selladex.dlc_manager.client.screen.DlcNoticeScreen;
import com.selladex.dlc_manager.client.update.DlcUpdateClient;
import com.selladex.dlc_manager.core.DlcNoticeConfig;
import com.selladex.dlc_manager.core.DlcPaths;
import com.selladex.dlc_manager.server.DlcApiService;

import java.io.Reader;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.UnaryOperator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The client part of the mod's start, kept apart so a dedicated server never loads it: the
 * settings, a DLC button on the title screen and, at the first title screen, the startup steps.
 */
public final class DlcManagerClient {
    /**
     * Each step gives the screen to open over the title screen, or null to go on to the next; the
     * next step runs when the title screen is back.
     */
    private static final Deque<UnaryOperator<Screen>> START_STEPS = new ArrayDeque<>();
    /**
     * Set at the first title screen, so the startup sync runs and the steps are queued only once
     * per game run.
     */
    private static boolean started;

    private DlcManagerClient() {
    }

    public static void init() {
        // The settings screen shows and saves these options, so they start as the file has them.
        try (Reader reader = Files.newBufferedReader(DlcPaths.gameDir().resolve("config").resolve("dlc_manager.json"))) {
            DlcServerConfigClient.loadFromJson(JsonParser.parseReader(reader).getAsJsonObject());
        } catch (Exception ignored) {
            // A missing or broken file leaves the defaults.
        }
        NeoForge.EVENT_BUS.addListener(ScreenEvent.Init.Post.class, DlcManagerClient::onScreenInit);
        // An apply through the API (integrated server) comes from its own thread.
        DlcApiService.setClientStateChangedListener(() -> Minecraft.getInstance().execute(() -> {
            // Runs on the client thread through execute. Only an open manager screen is refreshed,
            // and any other screen is left as it is.
            if (Minecraft.getInstance().screen instanceof DlcMaLiLibScreen manager) {
                manager.refreshAfterStateChange();
            }
        }));
    }

    private static void onScreenInit(ScreenEvent.Init.Post event) {
        if (!(event.getScreen() instanceof TitleScreen title)) {
            return;
        }
        // Each init rebuilds the title screen's widgets, so the button is added again every time
        // the screen opens or resizes.
        event.addListener(Button.builder(Component.translatable("dlc_manager.title_button"),
                b -> Minecraft.getInstance().setScreen(new DlcMaLiLibScreen(title)))
                .bounds(title.width / 2 + 104, title.height / 4 + 48, 40, 20).build());
        if (!started) {
            started = true;
            // Runs once, before any startup screen can be shown.
            DlcStartupStateSync.syncOnStartup();
            // Queue order is the display order: notice, changelog, update prompt, then release
            // prompt.
            START_STEPS.add(parent -> {
                DlcNoticeConfig notice = DlcNoticeRuntime.consumeTitleNoticeConfig();
                return notice == null ? null : new DlcNoticeScreen(parent, notice);
            });
            START_STEPS.add(DlcUpdateClient::changelogScreen);
            START_STEPS.add(DlcUpdateClient::startupPrompt);
            START_STEPS.add(DlcUpdateClient::startupReleasePrompt);
        }
        // A null step is dropped and the next is tried at once. A step that opens a screen ends
        // this pass, and the queue resumes at the next title screen Init, when that screen closes
        // back to it.
        while (!START_STEPS.isEmpty()) {
            // poll removes the step before it runs, so each step is asked only once, whether or
            // not it shows a screen.
            Screen next = START_STEPS.poll().apply(title);
            if (next != null) {
                Minecraft.getInstance().setScreen(next);
                return;
            }
        }
    }
}
