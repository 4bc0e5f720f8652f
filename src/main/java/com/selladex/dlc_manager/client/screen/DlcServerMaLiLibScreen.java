/*
 * Keeps three views of the server's DLC, the items in list order, the state each had when loaded,
 * and a lookup by normalized identifier, all rebuilt together by load. Toggles from list entries
 * go through handleToggle, which either cascades a disable to dependents or reuses a folder
 * entry's group toggle listener for its prompts. Every render recomputes whether Apply has
 * anything to send by comparing items with the loaded state. Apply posts the differences and
 * reloads, so the server's new state becomes the baseline.
 */
package com.selladex.dlc_manager.client.screen;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.selladex.dlc_manager.client.preset.DlcPresetRuntimeState;
import com.selladex.dlc_manager.client.remote.DlcRedirectEntry;
import com.selladex.dlc_manager.client.server.DlcServerEntry;
import com.selladex.dlc_manager.client.server.DlcServerItem;
import com.selladex.dlc_manager.client.text.DlcTextFormatter;
import com.selladex.dlc_manager.core.DlcType;
import com.selladex.dlc_manager.core.JsonCaseUtil;

import fi.dy.masa.malilib.gui.button.ButtonGeneric;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * The DLC of the server the client is on, through its DLC API: a header per type, then the items.
 * It loads the list when built (prompts re-init it, and the edits must stay); toggles change the
 * items here, and Apply sends the changed ones to /api/dlc/disable and /api/dlc/enable, then
 * /api/dlc/apply, and loads the list again.
 */
public class DlcServerMaLiLibScreen extends DlcListScreen<DlcServerListRow, DlcServerListEntry> {
    /**
     * Builds DlcServerItem objects straight from each JSON item of the list response.
     */
    private static final Gson GSON = new Gson();
    private final DlcServerEntry entry;
    private final List<DlcServerItem> items = new ArrayList<>();
    /** The state the server reported for each item, the baseline of the pending marks. */
    private final Map<DlcServerItem, Boolean> baseline = new IdentityHashMap<>();
    /**
     * Keys are trimmed and lower case; for a repeated identifier the first item loaded wins.
     */
    private final Map<String, DlcServerItem> byIdentifier = new LinkedHashMap<>();
    private Button applyButton;

    public DlcServerMaLiLibScreen(Screen parent, DlcServerEntry entry) {
        super(Component.translatable("dlc_manager.server.title"), parent);
        this.entry = entry;
        load();
    }

    @Override
    protected void init() {
        int y = height - 26;
        applyButton = addRenderableWidget(Button.builder(Component.translatable("dlc_manager.apply"), b -> apply())
                .bounds(10, y, 80, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("dlc_manager.server.updates"),
                b -> Minecraft.getInstance().setScreen(new DlcServerUpdateManagerScreen(this, entry))).bounds(94, y, 80, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.back"), b -> onClose())
                .bounds(width - 90, y, 80, 20).build());
        // The button is new at every init, so it takes its active state from the current items
        // right away.
        updateApplyState();
        layoutEntries();
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Items can change from list entries and their prompts, so the Apply state is recomputed
        // every frame before drawing.
        updateApplyState();
        super.render(guiGraphics, mouseX, mouseY, partialTick);
    }

    public boolean isDirty(DlcServerItem item) {
        // Compares the loaded state with the current one: baseline false and now enabled is dirty,
        // and an item not from the last load is never dirty.
        return item != null && baseline.containsKey(item) && baseline.get(item) != item.enabled;
    }

    /**
     * The display name for the client language, then en_us, then any; then the name, then the
     * identifier. "" for no item.
     */
    public String resolveDisplayName(DlcServerItem item) {
        if (item == null) {
            return "";
        }
        // localized falls back to "", so a missing translation falls through to the blank check
        // below.
        String name = localized(item.displayNames);
        if (name == null || name.isBlank()) {
            name = item.name == null || item.name.isBlank() ? item.identifier : item.name;
        }
        return name == null ? "" : name;
    }

    public String getPendingSuffix(DlcServerItem item) {
        // Names the state the item will take on Apply, so it only reads right for a dirty item:
        // enabled now means a pending enable.
        return Component.translatable(item.enabled ? "dlc_manager.pending.enable" : "dlc_manager.pending.disable").getString();
    }

    /** The tips, the presets fixing the item, then its missing and listed dependencies and conflicts. */
    public List<FormattedCharSequence> buildTooltipLines(Font font, DlcServerItem item, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        String tip = localized(item.tips);
        if (tip != null && !tip.isBlank()) {
            lines.addAll(DlcTextFormatter.splitMultiline(font, tip, maxWidth));
        }
        List<String> blockers = DlcPresetRuntimeState.getDlcBlockerNames(item.identifier, Minecraft.getInstance().options.languageCode);
        // A blank spacer separates the tips from the preset lines only when both are present.
        if (!blockers.isEmpty() && !lines.isEmpty()) {
            lines.add(FormattedCharSequence.EMPTY);
        }
        for (String blocker : blockers) {
            lines.addAll(font.split(Component.translatable("dlc_manager.preset.conflict", blocker).withStyle(ChatFormatting.DARK_RED), maxWidth));
        }
        // A null dependency list counts as empty.
        List<String> deps = item.dependencies == null ? List.of() : item.dependencies;
        // Dependencies with no item on this server appear here and again in the full dependency
        // list below.
        section(lines, font, maxWidth, "dlc_manager.tooltip.missing_dependencies", ChatFormatting.RED,
                deps.stream().filter(id -> getItemByIdentifier(id) == null).toList());
        section(lines, font, maxWidth, "dlc_manager.tooltip.dependencies", ChatFormatting.GOLD, deps);
        section(lines, font, maxWidth, "dlc_manager.tooltip.conflicts", ChatFormatting.DARK_RED, item.conflicts);
        return lines;
    }

    private void section(List<FormattedCharSequence> lines, Font font, int maxWidth, String key, ChatFormatting color, List<String> ids) {
        // Null or empty lists add nothing, not even a header.
        if (ids == null || ids.isEmpty()) {
            return;
        }
        // Each section that follows earlier content gets one blank line above it.
        if (!lines.isEmpty()) {
            lines.add(FormattedCharSequence.EMPTY);
        }
        lines.addAll(font.split(Component.empty().append(Component.translatable(key).withStyle(color)).append(":"), maxWidth));
        for (String id : ids) {
            // An unknown identifier resolves to "", so the raw identifier is shown instead.
            String name = resolveDisplayName(getItemByIdentifier(id));
            lines.addAll(font.split(DlcTextFormatter.parse(name.isBlank() ? id : name), maxWidth));
        }
    }

    /**
     * Off: the item and what depends on it go off. On (unless a preset fixes it): the same
     * conflict and dependency prompts as a folder's group button, through a group of this one item.
     */
    public void handleToggle(DlcServerItem item, ButtonGeneric button) {
        if (item.enabled) {
            // Turning off never prompts; everything enabled that needs this item goes off with it.
            disableItemsWithDependents(List.of(item));
        } else if (!DlcPresetRuntimeState.isDlcBlocked(item.identifier)) {
            // A throwaway path header and entry, never added to the list, exist only to run the
            // group listener with this single item, called with no button.
            DlcServerListRow row = DlcServerListRow.pathHeader("", List.of(item), false, false);
            new DlcServerListEntry(0, 0, width, 22, false, row, 0, this).new GroupToggleListener(List.of(item)).actionPerformedWithButton(null, 0);
        }
        updateApplyState();
    }

    /** Null for an unknown identifier; matched trimmed and ignoring case. */
    public DlcServerItem getItemByIdentifier(String identifier) {
        return identifier == null ? null : byIdentifier.get(key(identifier));
    }

    public List<DlcServerItem> getItemsSnapshot() {
        // A copy, so callers can read the items without changing this screen's list.
        return List.copyOf(items);
    }

    /** Turns the items off, and every enabled item that depends on them, directly or not. */
    public void disableItemsWithDependents(List<DlcServerItem> targets) {
        // Breadth-first: with B depending on A and C on B, disabling A queues B, then B queues C.
        // Only items still enabled are queued, so dependency cycles end once every member is off;
        // identifiers match after trimming and lowercasing.
        ArrayDeque<DlcServerItem> queue = new ArrayDeque<>(targets);
        while (!queue.isEmpty()) {
            DlcServerItem item = queue.poll();
            item.enabled = false;
            for (DlcServerItem other : items) {
                if (other.enabled && other.dependencies != null
                        && other.dependencies.stream().anyMatch(dep -> key(dep).equals(key(item.identifier)))) {
                    queue.add(other);
                }
            }
        }
    }

    /** Acts on the Apply button of the latest init, as prompts re-init the screen. */
    public void updateApplyState() {
        if (applyButton != null) {
            applyButton.active = items.stream().anyMatch(this::isDirty);
        }
    }

    private void load() {
        // All four collections are cleared together, so a reload never mixes old and new items.
        items.clear();
        baseline.clear();
        byIdentifier.clear();
        rows.clear();
        try {
            // Items are read group by group; a missing groups array or a non-object group throws
            // and is caught below.
            for (JsonElement group : entry.call("/api/dlc/list", null).getAsJsonArray("groups")) {
                // The API names types as DlcType does, in lower case.
                String type = JsonCaseUtil.getStringIgnoreCase(group.getAsJsonObject(), "type");
                // A null or unmatched type stays UNKNOWN; the loop keeps the last matching
                // constant.
                DlcType groupType = DlcType.UNKNOWN;
                for (DlcType value : DlcType.values()) {
                    groupType = value.name().equalsIgnoreCase(type) ? value : groupType;
                }
                JsonArray groupItems = JsonCaseUtil.getArrayIgnoreCase(group.getAsJsonObject(), "items");
                // Groups without items get no header row.
                if (groupItems == null || groupItems.isEmpty()) {
                    continue;
                }
                rows.add(DlcServerListRow.groupHeader(groupType));
                for (JsonElement json : groupItems) {
                    DlcServerItem item = GSON.fromJson(json, DlcServerItem.class);
                    items.add(item);
                    // This loaded state is what isDirty compares with until the next load.
                    baseline.put(item, item.enabled);
                    byIdentifier.putIfAbsent(key(item.identifier), item);
                    rows.add(DlcServerListRow.item(item));
                }
            }
        } catch (IOException | RuntimeException e) {
            status = Component.translatable("dlc_manager.server.failed", e.getMessage());
        }
    }

    private void apply() {
        // Dirty items go into on or off by their current state, sent by their id, not their
        // identifier.
        JsonArray on = new JsonArray();
        JsonArray off = new JsonArray();
        items.stream().filter(this::isDirty).forEach(item -> (item.enabled ? on : off).add(item.id));
        try {
            // Off first, so that nothing turned on still meets a conflict the list turned off.
            send("/api/dlc/disable", off);
            send("/api/dlc/enable", on);
            // requiresRestart counts as false when the reply lacks it.
            boolean restart = JsonCaseUtil.getBooleanIgnoreCase(entry.call("/api/dlc/apply", new JsonObject()), "requiresRestart", false);
            // Reloading makes the server's new state the baseline, so nothing stays dirty after a
            // success; on an IOException the edits remain for another try.
            load();
            status = Component.translatable(restart ? "dlc_manager.server.apply.restart" : "dlc_manager.apply.done");
        } catch (IOException e) {
            status = Component.translatable("dlc_manager.server.failed", e.getMessage());
        }
        updateApplyState();
        layoutEntries();
    }

    private void send(String path, JsonArray ids) throws IOException {
        // An empty list sends no request at all.
        if (!ids.isEmpty()) {
            JsonObject body = new JsonObject();
            body.add("ids", ids);
            entry.call(path, body);
        }
    }

    private String localized(Map<String, String> texts) {
        return DlcRedirectEntry.resolveLocalized(texts, Minecraft.getInstance().options.languageCode, "");
    }

    private static String key(String identifier) {
        // For example " Foo_Bar " becomes "foo_bar", and null becomes "".
        return identifier == null ? "" : identifier.trim().toLowerCase(Locale.ROOT);
    }

    @Override
    protected int heightOf(DlcServerListRow row) {
        // Group headers are 16 pixels high, every other row 22.
        return row.getType() == DlcServerListRow.RowType.GROUP_HEADER ? 16 : 22;
    }

    @Override
    protected DlcServerListEntry createEntry(int x, int y, int width, int height, DlcServerListRow row, int listIndex) {
        return new DlcServerListEntry(x, y, width, height, listIndex % 2 == 1, row, listIndex, this);
    }
}
