/*
 * Reads the server's version, pending updates and applied history into plain display strings, and
 * derives the rollback target from the history. refreshData is the one path that rebuilds this
 * state, and once the screen has a font it also runs init again, so the buttons' active flags and
 * the captured rollback body follow the new data. Apply and Roll back go through send, which
 * reports the server's answer in status and then refreshes; the release check opens
 * DlcPackReleaseUpdateScreen only when something newer exists.
 */
package com.selladex.dlc_manager.client.screen;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.selladex.dlc_manager.client.server.DlcServerEntry;
import com.selladex.dlc_manager.client.update.DlcPackReleaseUpdateService;
import com.selladex.dlc_manager.core.JsonCaseUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The update packages of the server the client is on, through its DLC API: its version, the
 * pending packages (Apply applies them all), the applied ones (Roll back undoes the newest), and a
 * check for a newer modpack release for the server.
 */
public class DlcServerUpdateManagerScreen extends Screen {
    private final Screen parent;
    private final DlcServerEntry entry;
    /**
     * The server's version label for the top line; a failed call leaves the previous value.
     */
    private String version = "";
    private final List<String> pending = new ArrayList<>();
    private final List<String> history = new ArrayList<>();
    /** The version before the newest applied update; null when there is none to roll back. */
    private String rollbackTarget;
    /**
     * Outcome of the last action or load failure, drawn above the buttons; refreshData sets it on
     * failure but never clears it.
     */
    private Component status;

    public DlcServerUpdateManagerScreen(Screen parent, DlcServerEntry entry) {
        super(Component.translatable("dlc_manager.server.update_title"));
        this.parent = parent;
        this.entry = entry;
        // Loads before the first init; font is still null then, so refreshData does not call init
        // itself.
        refreshData();
    }

    @Override
    protected void init() {
        int y = height - 26;
        // Apply asks the server to apply every pending update and is only active when some are
        // listed.
        addRenderableWidget(Button.builder(Component.translatable("dlc_manager.update.apply"), b -> send("/api/update/apply", new JsonObject()))
                .bounds(10, y, 80, 20).build()).active = !pending.isEmpty();
        // The body is built with the target from the last refresh; refreshData runs init again
        // after every change, so it matches the shown history.
        JsonObject rollback = new JsonObject();
        rollback.addProperty("target", rollbackTarget);
        addRenderableWidget(Button.builder(Component.translatable("dlc_manager.server.rollback"), b -> send("/api/update/rollback", rollback))
                .bounds(94, y, 80, 20).build()).active = rollbackTarget != null;
        addRenderableWidget(Button.builder(Component.translatable("dlc_manager.server.check_release"), b -> checkRelease())
                .bounds(178, y, 100, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.back"), b -> onClose())
                .bounds(width - 90, y, 80, 20).build());
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.drawCenteredString(font, title, width / 2, 8, 0xFFFFFF);
        guiGraphics.drawString(font, Component.translatable("dlc_manager.server.version", version), 10, 24, 0xDCDCDC, false);
        // Both lists stack from y 40: a 12-pixel header, 10 pixels per line and 6 pixels after
        // each list.
        int y = 40;
        for (String key : List.of("dlc_manager.server.pending", "dlc_manager.server.history")) {
            guiGraphics.drawString(font, Component.translatable(key), 10, y, 0xBFD7FF, false);
            y += 12;
            for (String line : key.endsWith("pending") ? pending : history) {
                guiGraphics.drawString(font, line, 16, y, 0xE6E6E6, false);
                y += 10;
            }
            y += 6;
        }
        if (status != null) {
            guiGraphics.drawCenteredString(font, status, width / 2, height - 40, 0xFFFFA0);
        }
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().setScreen(parent);
    }

    /** Asks the server again and rebuilds the buttons; it never changes the screen. */
    public void refreshData() {
        // Lists and target are cleared first, so a failed call leaves only what was read before
        // it.
        pending.clear();
        history.clear();
        rollbackTarget = null;
        try {
            version = JsonCaseUtil.getStringIgnoreCase(entry.call("/api/version", null), "label");
            // For name u1, base 1.0.0, dlc 2.0.0, base_new 1.1.0 and a blank dlc_new, the line
            // reads u1: 1.0.0+2.0.0 -> 1.1.0+2.0.0.
            for (JsonElement element : entry.call("/api/update/list", null).getAsJsonArray("updates")) {
                JsonObject update = element.getAsJsonObject();
                String base = text(update, "base");
                String dlc = text(update, "dlc");
                // A blank new part keeps the old one.
                pending.add(text(update, "name") + ": " + base + "+" + dlc + " -> "
                        + (text(update, "base_new").isBlank() ? base : text(update, "base_new")) + "+"
                        + (text(update, "dlc_new").isBlank() ? dlc : text(update, "dlc_new")));
            }
            for (JsonElement element : entry.call("/api/update/state", null).getAsJsonArray("history")) {
                JsonObject applied = element.getAsJsonObject();
                // rolledBack counts as false when absent; a rolled-back entry gets the translated
                // marker appended.
                boolean rolledBack = JsonCaseUtil.getBooleanIgnoreCase(applied, "rolledBack", false);
                history.add(text(applied, "name") + ": " + text(applied, "from") + " -> " + text(applied, "to")
                        + (rolledBack ? " " + Component.translatable("dlc_manager.server.rolled_back").getString() : ""));
                // Ends as the from version of the last entry, in the server's order, that is not
                // rolled back; if all are rolled back it stays null and Roll back is disabled.
                rollbackTarget = rolledBack ? rollbackTarget : text(applied, "from");
            }
        } catch (IOException | RuntimeException e) {
            status = Component.translatable("dlc_manager.server.failed", e.getMessage());
        }
        // font is null until the screen has been initialized once; after that, init at the current
        // size rebuilds the buttons.
        if (font != null) {
            init(Minecraft.getInstance(), width, height);
        }
    }

    private void send(String path, JsonObject body) {
        try {
            JsonObject data = entry.call(path, body);
            // A reply without success counts as a failure.
            boolean success = JsonCaseUtil.getBooleanIgnoreCase(data, "success", false);
            // Roll back reports the version reached or the server's message; Apply only reports
            // success or failure.
            if (path.endsWith("rollback")) {
                status = success ? Component.translatable("dlc_manager.update.rolled_back", text(data, "version"))
                        : Component.translatable("dlc_manager.update.rollback_failed", text(data, "message"));
            } else {
                status = Component.translatable(success ? "dlc_manager.update.success" : "dlc_manager.update.failed");
            }
        } catch (IOException e) {
            status = Component.translatable("dlc_manager.server.failed", e.getMessage());
        }
        // refreshData may set its own failure status, so the action's result is saved and put back
        // over it.
        Component result = status;
        refreshData();
        status = result;
    }

    private void checkRelease() {
        try {
            // Only a newer release opens a screen; otherwise the result stays here as a status,
            // and IO failures show their message.
            DlcPackReleaseUpdateService.CheckResult result = DlcPackReleaseUpdateService.checkForServer(entry);
            if (result.hasUpdate()) {
                Minecraft.getInstance().setScreen(new DlcPackReleaseUpdateScreen(this, result, entry));
            } else {
                status = Component.translatable("dlc_manager.server.no_release");
            }
        } catch (IOException e) {
            status = Component.translatable("dlc_manager.server.failed", e.getMessage());
        }
    }

    private static String text(JsonObject object, String key) {
        // Absent keys become "", which the pending line relies on to spot a blank new part.
        String value = JsonCaseUtil.getStringIgnoreCase(object, key);
        return value == null ? "" : value;
    }
}
