package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.notice.DlcNoticeRuntime;
import com.selladex.dlc_manager.client.preset.DlcPresetRuntimeState;
import com.selladex.dlc_manager.client.remote.DlcRedirectEntry;
import com.selladex.dlc_manager.client.remote.DlcRedirectLoader;
import com.selladex.dlc_manager.client.server.DlcServerEntry;
import com.selladex.dlc_manager.client.text.DlcTextFormatter;
import com.selladex.dlc_manager.core.ApplyMode;
import com.selladex.dlc_manager.core.DlcApplier;
import com.selladex.dlc_manager.core.DlcItem;
import com.selladex.dlc_manager.core.DlcNoticeConfig;
import com.selladex.dlc_manager.core.DlcPathConfig;
import com.selladex.dlc_manager.core.DlcRuntimeState;
import com.selladex.dlc_manager.core.DlcType;
import com.selladex.dlc_manager.server.DlcApiService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.repository.PackRepository;

/**
 * The DLC manager: every listed item grouped by type and folder, then the redirects, in DlcListEntry
 * rows. It scans once, when built; toggles change the items and the runtime overrides, and Apply
 * writes them to the game directory. The rows scroll by whole rows.
 */
public class DlcMaLiLibScreen extends DlcListScreen<DlcListRow, DlcListEntry> {
    /** Every scanned item, hidden ones included: the index and Apply work on all of them. */
    private final List<DlcItem> allItems = new ArrayList<>();
    /**
     * The map is keyed by type, and its lists hold the same item objects as allItems.
     */
    private final Map<DlcType, List<DlcItem>> grouped;
    private final List<DlcRedirectEntry> redirects;
    private boolean noticeChecked;
    private Button applyButton;

    public DlcMaLiLibScreen(Screen parent) {
        super(Component.translatable("dlc_manager.title"), parent);
        // Seeded as the API's scan is: the first baseline per id stays, and pending overrides from
        // an earlier visit are put back.
        grouped = DlcApiService.scanDlcItemsForApi();
        grouped.values().forEach(allItems::addAll);
        // Preset state is reloaded each time the screen is built, so enable-all checks the blocked
        // items as they are now.
        DlcPresetRuntimeState.reload();
        String lang = Minecraft.getInstance().options.languageCode;
        // Redirects are filtered once, by the client language at the time the screen is built.
        redirects = DlcRedirectLoader.load(DlcPathConfig.getDlcRoot()).stream()
                .filter(entry -> entry.isAvailableFor(lang))
                .toList();
        rebuildRows();
    }

    /** Prompts put this screen back with setScreen, which comes here again; the items stay. */
    @Override
    protected void init() {
        int y = height - 26;
        applyButton = addRenderableWidget(Button.builder(Component.translatable("dlc_manager.apply"), b -> apply())
                .bounds(10, y, 80, 20).build());
        // The button stays off until some item's wanted state differs from its applied one.
        applyButton.active = hasPendingChanges();
        if (DlcPathConfig.isEnableAllButtonShown()) {
            addRenderableWidget(Button.builder(Component.translatable("dlc_manager.enable_all"), b -> enableAll())
                    .bounds(94, y, 80, 20).build());
        }
        addRenderableWidget(Button.builder(Component.translatable("dlc_manager.settings"),
                b -> Minecraft.getInstance().setScreen(new DlcConfigScreen(this))).bounds(178, y, 80, 20).build());
        if (DlcPathConfig.isUpdateManagerOn()) {
            addRenderableWidget(Button.builder(Component.translatable("dlc_manager.updates"),
                    b -> Minecraft.getInstance().setScreen(new DlcUpdateManagerScreen(this))).bounds(262, y, 72, 20).build());
        }
        addRenderableWidget(Button.builder(Component.translatable("gui.back"), b -> onClose())
                .bounds(width - 90, y, 80, 20).build());
        DlcServerEntry server = DlcServerEntry.forCurrentServer();
        // The server button needs both a current server entry and server support switched on.
        if (server != null && DlcPathConfig.isServerSupportOn()) {
            addRenderableWidget(Button.builder(Component.translatable("dlc_manager.server.button"),
                    b -> Minecraft.getInstance().setScreen(new DlcServerMaLiLibScreen(this, server))).bounds(width - 90, 2, 80, 20).build());
        }
        layoutEntries();
        // Init runs again on every return to this screen, so the flag keeps the notice check to
        // one per screen.
        if (!noticeChecked) {
            noticeChecked = true;
            DlcNoticeConfig notice = DlcNoticeRuntime.consumeManagerNoticeConfig();
            if (notice != null) {
                Minecraft.getInstance().setScreen(new DlcNoticeScreen(this, notice));
            }
        }
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Toggles without a prompt change items without telling the screen, so this is redone
        // every frame.
        applyButton.active = hasPendingChanges();
        super.render(guiGraphics, mouseX, mouseY, partialTick);
    }

    /**
     * Rebuilds the rows from the same items and lays them out again. It never changes the screen,
     * so a prompt opened just before stays open.
     */
    public void refreshAfterStateChange() {
        // The runtime state is the truth: toggles set the override with the flag, and an apply
        // through the API moves the baseline and may have swapped the index to its own scan.
        for (DlcItem item : allItems) {
            Boolean override = DlcRuntimeState.getOverride(item.getId());
            Boolean baseline = DlcRuntimeState.getBaselineEnabled(item.getId());
            // The override wins, then the baseline, then the item's own flag when neither is
            // recorded.
            item.setEnabled(override != null ? override : baseline != null ? baseline : item.isEnabled());
        }
        // The index is rebuilt from this screen's items, hidden ones included.
        DlcRuntimeState.updateItemIndex(allItems);
        rebuildRows();
        layoutEntries();
    }

    /** The scroll position is kept on the screen across init, so returning from a prompt keeps it. */
    public void rememberListScroll() {
    }

    /** The badge of a row whose wanted state differs from the applied one. */
    public static String getPendingSuffix(DlcItem item) {
        String key = item.isEnabled() ? "dlc_manager.pending.enable" : "dlc_manager.pending.disable";
        return Component.translatable(key).getString();
    }

    private boolean hasPendingChanges() {
        // Hidden items count toward pending changes too.
        return allItems.stream().anyMatch(item -> DlcRuntimeState.isBaselineDifferent(item.getId(), item.isEnabled()));
    }

    /**
     * Per type with listed items: its header, then per folder (sorted, the root first) a path
     * header and the items by name as shown; then the redirects under their header.
     */
    private void rebuildRows() {
        rows.clear();
        for (DlcType type : DlcType.values()) {
            // A TreeMap sorts folders by path. A root such as "packs" sorts before "packs/sub"
            // because a prefix comes first.
            Map<String, List<DlcItem>> folders = new TreeMap<>();
            for (DlcItem item : grouped.get(type)) {
                // Hidden items get no row but stay in allItems.
                if (!item.isHidden()) {
                    folders.computeIfAbsent(folderOf(item), folder -> new ArrayList<>()).add(item);
                }
            }
            if (folders.isEmpty()) {
                continue;
            }
            rows.add(DlcListRow.groupHeader(type));
            boolean first = true;
            for (Map.Entry<String, List<DlcItem>> folder : folders.entrySet()) {
                List<DlcItem> items = folder.getValue();
                // Items are sorted by their plain text after the markup is parsed, ignoring case,
                // so format codes do not change the order.
                items.sort(Comparator.comparing(item -> DlcTextFormatter.parse(DlcDisplayNameUtil.resolveDisplayName(item)).getString(),
                        String.CASE_INSENSITIVE_ORDER));
                String id = items.get(0).getId();
                // All items in a folder share it, so the first one decides. "x:packs|a.zip" has no
                // '/' after the '|' and is in the root; "x:packs|sub/a.zip" is not.
                boolean rootPath = !id.substring(id.indexOf('|') + 1).contains("/");
                // Only the first folder under each group header hides its top separator.
                rows.add(DlcListRow.pathHeader(folder.getKey(), items, rootPath, first));
                first = false;
                items.forEach(item -> rows.add(DlcListRow.item(item)));
            }
        }
        if (!redirects.isEmpty()) {
            rows.add(DlcListRow.redirectHeader(Component.translatable("dlc_manager.redirect.header").getString()));
            redirects.forEach(entry -> rows.add(DlcListRow.redirectItem(entry)));
        }
    }

    /** Ids read "type:root|path/in/root"; the folder is the root and the path's parent. */
    private static String folderOf(DlcItem item) {
        // For example, "x:packs|sub/a.zip" becomes "packs/sub/a.zip", and its folder is
        // "packs/sub". The id needs a '|' or '/' after the type, or substring throws.
        String path = item.getId().substring(item.getId().indexOf(':') + 1).replace('|', '/');
        return path.substring(0, path.lastIndexOf('/'));
    }

    @Override
    protected int heightOf(DlcListRow row) {
        DlcListRow.RowType type = row.getType();
        // Headers are 16 high and other rows 22; layoutEntries relies on these fixed heights.
        return type == DlcListRow.RowType.GROUP_HEADER || type == DlcListRow.RowType.REDIRECT_HEADER ? 16 : 22;
    }

    @Override
    protected DlcListEntry createEntry(int x, int y, int width, int height, DlcListRow row, int listIndex) {
        // The flag is true on odd list indices, so the alternation follows the full list and stays
        // the same while scrolling.
        return new DlcListEntry(x, y, width, height, listIndex % 2 == 1, row, listIndex);
    }

    /**
     * Enables every listed item that enable-all may switch on, through a group toggle over them, so
     * that the same conflict, dependency and alarm prompts run as for a folder's group button.
     */
    private void enableAll() {
        // Targets are taken from the rows, so hidden items are never enabled here.
        List<DlcItem> targets = rows.stream()
                .filter(row -> row.getType() == DlcListRow.RowType.ITEM)
                .map(DlcListRow::getItem)
                .filter(item -> item.AllowEnableByAll() && !item.isEnabled()
                        && !DlcRuntimeState.hasMissingDependencies(item)
                        && !DlcPresetRuntimeState.isDlcBlocked(item.getIdentifier()))
                .toList();
        // With nothing to switch on, the group toggle would switch the items off instead.
        if (targets.isEmpty()) {
            return;
        }
        // The group toggle is run directly, with no button and mouse button 0.
        new DlcListEntry.GroupToggleListener(targets).actionPerformedWithButton(null, 0);
    }

    /**
     * Applies every item's wanted state, as the API's apply does, then makes the game load the
     * enabled resource packs (the scanner reads that selection back at the next start).
     */
    private void apply() {
        // The result of the RESTART_ONLY apply says whether a restart is needed.
        DlcApplier.ApplyResult result = DlcApplier.apply(allItems, ApplyMode.RESTART_ONLY);
        for (DlcItem item : allItems) {
            // The applied state now equals the wanted state, so nothing is pending afterwards.
            DlcRuntimeState.updateBaseline(item.getId(), item.isEnabled());
            DlcRuntimeState.clearOverride(item.getId());
        }
        PackRepository repository = Minecraft.getInstance().getResourcePackRepository();
        // The repository is reloaded first, so packs written by the apply are known when their ids
        // are resolved.
        repository.reload();
        // A LinkedHashSet keeps the current order, puts new ids at the end and never holds an id
        // twice.
        Set<String> selected = new LinkedHashSet<>(repository.getSelectedIds());
        for (DlcItem item : allItems) {
            // Only resource packs whose id resolves change the selection; every other pack is left
            // as it was.
            String packId = item.getType() == DlcType.RESOURCE_PACK
                    ? DlcListEntry.resolvePackId(repository, item.getName()) : null;
            if (packId != null && item.isEnabled()) {
                selected.add(packId);
            } else if (packId != null) {
                selected.remove(packId);
            }
        }
        repository.setSelected(selected);
        // This stores the new selection in the game options.
        Minecraft.getInstance().options.updateResourcePacks(repository);
        status = Component.translatable(result.requiresRestart() ? "dlc_manager.apply.restart" : "dlc_manager.apply.done");
        // The rows are rebuilt so the pending badges clear.
        refreshAfterStateChange();
    }
}
