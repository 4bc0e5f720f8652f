/*
 * Shows the pending DLC updates from an update check, with each package's version change and its
 * changelog in a scrollable list, and lets the user apply, skip or cancel. Apply first opens a
 * confirmation screen. On yes, startApply runs DlcUpdateService.applyUpdates on a worker thread,
 * which reports status and progress back through Minecraft.execute. handleApplyResult then moves
 * on to a missing-files screen, a follow-up download screen or a result screen. If any package's
 * manifest is hidden, the screen is forced: init builds only the apply button and Esc cannot close
 * it. render, drawUpdateList and mouseScrolled share scrollIndex and rebuild the line list each
 * time they need it.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.core.DlcMarkdownRenderer;
import com.selladex.dlc_manager.client.remote.DlcRemoteEntry;
import com.selladex.dlc_manager.client.remote.DlcRemoteManager;
import com.selladex.dlc_manager.client.required.DlcRequiredEntry;
import com.selladex.dlc_manager.client.required.DlcRequiredManager;
import com.selladex.dlc_manager.client.update.DlcUpdateManifest;
import com.selladex.dlc_manager.client.update.DlcUpdatePackage;
import com.selladex.dlc_manager.client.update.DlcUpdateService;
import com.selladex.dlc_manager.platform.CrossPlatformRuntime;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class DlcUpdatePromptScreen extends Screen {
    private final Screen parent;
    private final DlcUpdateService.UpdateCheckResult result;
    /**
     * Computed once in the constructor by hasHiddenUpdates. When true, init lays out only the
     * apply button and shouldCloseOnEsc returns false.
     */
    private final boolean forceUpdate;
    private final boolean allowSkipThisUpdate;
    private Button applyButton;
    private Button skipThisUpdateButton;
    private Button cancelButton;
    /**
     * Index of the first visible line in buildUpdateLines. drawUpdateList clamps it to the current
     * maximum scroll, and mouseScrolled clamps it between 0 and that maximum.
     */
    private int scrollIndex;
    /**
     * Only startApply sets this, and it only sets it to true. The screen is left through
     * handleApplyResult rather than by clearing the flag.
     */
    private boolean applying;
    /**
     * statusText and progress are written on the client thread by tasks the worker queues. A
     * negative progress means no known fraction, and render then hides the bar and percentage.
     */
    private String statusText;
    private float progress = -1f;

    public DlcUpdatePromptScreen(Screen parent, DlcUpdateService.UpdateCheckResult result) {
        this(parent, result, false);
    }

    public DlcUpdatePromptScreen(Screen parent, DlcUpdateService.UpdateCheckResult result, boolean allowSkipThisUpdate) {
        super(Component.translatable("dlc_manager.update.title"));
        this.parent = parent;
        this.result = result;
        this.forceUpdate = hasHiddenUpdates(result);
        this.allowSkipThisUpdate = allowSkipThisUpdate;
    }

    @Override
    protected void init() {
        int w = 120;
        int h = 20;
        int y = this.height - 40;
        if (forceUpdate) {
            applyButton = Button.builder(Component.translatable("dlc_manager.update.apply"), b -> confirmApply())
                    .bounds(this.width / 2 - w / 2, y, w, h)
                    .build();
            this.addRenderableWidget(applyButton);
            skipThisUpdateButton = null;
            cancelButton = null;
            return;
        }

        if (allowSkipThisUpdate) {
            int gap = 6;
            int skipWidth = 108;
            // Three buttons with two gaps, centred. For example, a width of 480 gives a total of
            // 120+108+120+12 = 360 and startX = 60. Apply covers 60–180, skip 186–294 and cancel
            // 300–420.
            int total = w + skipWidth + w + gap * 2;
            int startX = this.width / 2 - total / 2;
            applyButton = Button.builder(Component.translatable("dlc_manager.update.apply"), b -> confirmApply())
                    .bounds(startX, y, w, h)
                    .build();
            skipThisUpdateButton = Button.builder(Component.translatable("dlc_manager.self_update.skip_this_update"), b -> skipThisUpdate())
                    .bounds(startX + w + gap, y, skipWidth, h)
                    .build();
            cancelButton = Button.builder(Component.translatable("dlc_manager.update.cancel"), b -> Minecraft.getInstance().setScreen(parent))
                    .bounds(startX + w + gap + skipWidth + gap, y, w, h)
                    .build();
            this.addRenderableWidget(applyButton);
            this.addRenderableWidget(skipThisUpdateButton);
            this.addRenderableWidget(cancelButton);
            return;
        }

        // Apply ends 6 px left of centre and cancel starts 6 px right of it, leaving a 12 px gap.
        applyButton = Button.builder(Component.translatable("dlc_manager.update.apply"), b -> confirmApply())
                .bounds(this.width / 2 - w - 6, y, w, h)
                .build();
        cancelButton = Button.builder(Component.translatable("dlc_manager.update.cancel"), b -> Minecraft.getInstance().setScreen(parent))
                .bounds(this.width / 2 + 6, y, w, h)
                .build();
        skipThisUpdateButton = null;
        this.addRenderableWidget(applyButton);
        this.addRenderableWidget(cancelButton);
    }

    private void skipThisUpdate() {
        // The skip is recorded only when the result has updates. The screen returns to the parent
        // either way.
        if (result != null && result.hasUpdates()) {
            DlcUpdateService.skipPromptForUpdate(result);
        }
        Minecraft.getInstance().setScreen(parent);
    }

    private void confirmApply() {
        Component title = Component.translatable("dlc_manager.update.title");
        Component message = Component.translatable("dlc_manager.update.confirm_apply");
        // The ConfirmScreen replaces this screen. Both answers restore this same instance, so the
        // list and fields keep their state.
        Minecraft.getInstance().setScreen(new ConfirmScreen(
                yes -> {
                    if (yes) {
                        // Restoring this screen before startApply lets init rebuild the buttons
                        // first, so startApply disables the new instances rather than discarded
                        // ones.
                        Minecraft.getInstance().setScreen(this);
                        startApply(false);
                    } else {
                        Minecraft.getInstance().setScreen(this);
                    }
                },
                title,
                message,
                Component.translatable("dlc_manager.confirm_yes"),
                Component.translatable("dlc_manager.confirm_no")
        ));
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        // The active state is set again every frame, because init may have replaced the button
        // objects since startApply disabled them.
        if (applyButton != null) {
            applyButton.active = !applying;
        }
        if (cancelButton != null) {
            cancelButton.active = !applying;
        }
        if (skipThisUpdateButton != null) {
            skipThisUpdateButton.active = !applying;
        }
        int cx = this.width / 2;
        int y = 20;
        int titleX = (this.width - this.font.width(this.getTitle())) / 2;
        guiGraphics.drawString(this.font, this.getTitle(), titleX, y, 0xFFFFFF, false);
        y += 16;
        // A null current version still renders, because normalizeVersion turns both parts into
        // "1.0.0" and gives "1.0.0+1.0.0".
        String currentVersion = result.getCurrent() == null ? formatVersionPair("", "") : formatVersionPair(result.getCurrent().getBase(), result.getCurrent().getDlc());
        guiGraphics.drawCenteredString(this.font, Component.translatable("dlc_manager.update.current_full", currentVersion), cx, y, 0xC8C8C8);
        y += 14;
        if (applying) {
            String text = statusText == null ? "" : statusText;
            guiGraphics.drawCenteredString(this.font, text, cx, y, 0xE6E6E6);
            y += 12;
            if (progress >= 0f) {
                drawProgressBar(guiGraphics, cx - 120, y, 240, 8, progress);
                // The percentage is clamped before rounding. For example, 0.374 gives 37.4 and is
                // shown as 37%.
                int percent = Math.round(Math.max(0f, Math.min(1f, progress)) * 100f);
                guiGraphics.drawCenteredString(this.font, percent + "%", cx, y + 12, 0xC8C8C8);
                y += 24;
            }
        } else {
            guiGraphics.drawCenteredString(this.font, Component.translatable("dlc_manager.update.desc"), cx, y, 0xE6E6E6);
            y += 12;
        }
        // The list starts below the header. That is y = 20+16+14+12 = 62 when idle or applying
        // without a bar, and 86 when the progress bar is shown.
        drawUpdateList(guiGraphics, y);
    }

    private void drawUpdateList(GuiGraphics guiGraphics, int startY) {
        List<FormattedCharSequence> lines = buildUpdateLines();
        int listTop = startY;
        int listBottom = this.height - 70;
        int lineHeight = 12;
        // At least one line is always treated as visible. For example, a height of 240 puts
        // listBottom at 170, and with listTop 62 that gives 108/12 = 9 visible lines. With 20
        // lines, maxScroll is 11.
        int maxVisible = Math.max(1, (listBottom - listTop) / lineHeight);
        int total = lines.size();
        int maxScroll = Math.max(0, total - maxVisible);
        // The lines are rebuilt each frame, so a smaller window or shorter list can leave
        // scrollIndex past the end. Clamping here keeps the loop window valid.
        if (scrollIndex > maxScroll) {
            scrollIndex = maxScroll;
        }

        int y = listTop;
        for (int i = scrollIndex; i < Math.min(total, scrollIndex + maxVisible); i++) {
            guiGraphics.drawString(this.font, lines.get(i), 24, y, 0xE6E6E6, false);
            y += lineHeight;
        }

        drawScrollBar(guiGraphics, listTop, listBottom, total, maxVisible, maxScroll);
    }

    /**
     * Each package yields its wrapped "- " header, then a translated title and the markdown
     * changelog if the changelog is non-blank, then an empty separator line. A null or empty
     * update list returns no lines.
     */
    private List<FormattedCharSequence> buildUpdateLines() {
        List<FormattedCharSequence> lines = new ArrayList<>();
        List<DlcUpdatePackage> updates = result == null ? List.of() : result.getUpdates();
        if (updates == null || updates.isEmpty()) {
            return lines;
        }
        String lang = CrossPlatformRuntime.languageCode();
        // Wrapping is at least 120 px wide even on very narrow screens.
        int wrapWidth = Math.max(120, this.width - 56);
        for (DlcUpdatePackage pkg : updates) {
            String updateLine = "- " + formatUpdateLine(pkg);
            lines.addAll(this.font.split(Component.literal(updateLine), wrapWidth));

            String changelog = "";
            if (pkg != null && pkg.getManifest() != null) {
                // The changelog is resolved for the client's current language code.
                changelog = pkg.getManifest().resolveChangelog(lang);
            }
            if (changelog != null && !changelog.isBlank()) {
                lines.addAll(this.font.split(Component.translatable("dlc_manager.update.changelog_tooltip_title"), wrapWidth));
                lines.addAll(DlcMarkdownRenderer.wrapMarkdown(this.font, changelog, wrapWidth));
            }

            lines.add(FormattedCharSequence.EMPTY);
        }
        return lines;
    }

    /**
     * A missing manifest or version gives an empty header, so that entry shows just "- ".
     */
    private String formatUpdateLine(DlcUpdatePackage pkg) {
        if (pkg == null || pkg.getManifest() == null || pkg.getManifest().getVersion() == null) {
            return "";
        }
        DlcUpdateManifest.VersionInfo v = pkg.getManifest().getVersion();
        String oldBase = normalizeVersion(v.getBase());
        String oldDlc = normalizeVersion(v.getDlcOld());
        String newBase = normalizeVersion(v.getBaseNew());
        String newDlc = normalizeVersion(v.getDlcNew());
        // A blank new value falls back to the old one, so compactTransition sees that part as
        // unchanged.
        if (newBase == null || newBase.isBlank()) {
            newBase = oldBase;
        }
        if (newDlc == null || newDlc.isBlank()) {
            newDlc = oldDlc;
        }
        // Only the parts that changed are shown. For example, base 1.2.0→1.2.0 with DLC 2.0→2.1
        // gives "2.0 -> 2.1". If both change, the result is "1.2.0+2.0 -> 1.3.0+2.1". If neither
        // changes, both sides are equal and formatUpdateLine returns just "1.2.0+2.0".
        String[] compact = compactTransition(oldBase, oldDlc, newBase, newDlc);
        String left = compact[0];
        String right = compact[1];
        if (left.equals(right)) {
            return left;
        }
        return left + " -> " + right;
    }

    private String formatVersionPair(String base, String dlc) {
        return normalizeVersion(base) + "+" + normalizeVersion(dlc);
    }

    private String[] compactTransition(String oldBase, String oldDlc, String newBase, String newDlc) {
        String ob = normalizeVersion(oldBase);
        String od = normalizeVersion(oldDlc);
        String nb = normalizeVersion(newBase);
        String nd = normalizeVersion(newDlc);
        boolean baseChanged = !ob.equals(nb);
        boolean dlcChanged = !od.equals(nd);

        if (baseChanged && dlcChanged) {
            return new String[] {formatVersionPair(ob, od), formatVersionPair(nb, nd)};
        }
        if (baseChanged) {
            return new String[] {ob, nb};
        }
        if (dlcChanged) {
            return new String[] {od, nd};
        }
        // Nothing changed, so both sides are the same pair. The caller detects this through
        // equals.
        return new String[] {formatVersionPair(ob, od), formatVersionPair(nb, nd)};
    }

    private String normalizeVersion(String value) {
        // A null or blank value becomes "1.0.0", and any other value is trimmed. Callers can
        // therefore compare the results with equals without null checks.
        return value == null || value.isBlank() ? "1.0.0" : value.trim();
    }

    private void drawScrollBar(GuiGraphics guiGraphics, int top, int bottom, int total, int maxVisible, int maxScroll) {
        // The early return also guarantees maxScroll > 0, which the division in thumbY relies on.
        if (maxScroll <= 0 || total <= maxVisible) {
            return;
        }
        int barX = this.width - 12;
        int barWidth = 4;
        // The thumb height is proportional to the visible fraction, with a 12 px minimum. For
        // example, a track of 108 with 9 of 20 lines visible gives 108*9/20 = 48, so maxThumb is
        // 60. At scrollIndex 11 of 11 the thumb sits at top+60 and ends at the track bottom.
        int barHeight = Math.max(12, (bottom - top) * maxVisible / total);
        int trackHeight = bottom - top;
        int maxThumb = Math.max(1, trackHeight - barHeight);
        int thumbY = top + (int) ((float) scrollIndex / maxScroll * maxThumb);
        guiGraphics.fill(barX, top, barX + barWidth, bottom, 0xFF2B2B2B);
        guiGraphics.fill(barX, thumbY, barX + barWidth, thumbY + barHeight, 0xFF6B6B6B);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        // The fixed 62 equals drawUpdateList's start y when no progress bar is drawn
        // (20+16+14+12). The remaining values match drawUpdateList's layout.
        int listTop = 62;
        int listBottom = this.height - 70;
        int lineHeight = 12;
        int total = buildUpdateLines().size();
        int maxVisible = Math.max(1, (listBottom - listTop) / lineHeight);
        int maxScroll = Math.max(0, total - maxVisible);
        // The event is consumed only when the list can scroll. Otherwise it goes to the default
        // Screen handling.
        if (maxScroll > 0) {
            // A positive deltaY (wheel up) moves toward the start of the list, one line per notch.
            int step = deltaY > 0 ? -1 : deltaY < 0 ? 1 : 0;
            scrollIndex = Math.max(0, Math.min(maxScroll, scrollIndex + step));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
    }

    @Override
    public boolean shouldCloseOnEsc() {
        // Esc cannot close a forced prompt, or any prompt while an apply is running.
        return !forceUpdate && !applying;
    }

    @Override
    public void onClose() {
        // Close requests are ignored while applying, so the worker's callbacks still land on this
        // screen.
        if (!applying) {
            super.onClose();
        }
    }

    /**
     * The screen counts as forced if any non-null package has a non-null manifest marked hidden. A
     * null result or update list counts as not forced.
     */
    private boolean hasHiddenUpdates(DlcUpdateService.UpdateCheckResult result) {
        if (result == null || result.getUpdates() == null) {
            return false;
        }
        for (DlcUpdatePackage update : result.getUpdates()) {
            if (update != null && update.getManifest() != null && update.getManifest().isHidden()) {
                return true;
            }
        }
        return false;
    }

    /**
     * forceMissing is passed straight through to applyUpdates. The guard and flag ensure that a
     * second confirmation cannot start another worker.
     */
    private void startApply(boolean forceMissing) {
        if (applying) {
            return;
        }
        applying = true;
        statusText = Component.translatable("dlc_manager.update.applying").getString();
        progress = -1f;
        if (applyButton != null) {
            applyButton.active = false;
        }
        if (cancelButton != null) {
            cancelButton.active = false;
        }
        if (skipThisUpdateButton != null) {
            skipThisUpdateButton.active = false;
        }
        // The download and apply work runs off the client thread. Every field write and screen
        // change is queued back with Minecraft.execute, so render only sees them on the client
        // thread. Inside, the local result shadows the field, so the package list is read through
        // this.result.
        new Thread(() -> {
            DlcUpdateService.UpdateApplyResult result = DlcUpdateService.applyUpdates(
                    this.result.getUpdates(),
                    forceMissing,
                    (text, value) -> Minecraft.getInstance().execute(() -> {
                        statusText = text;
                        progress = value;
                    })
            );
            Minecraft.getInstance().execute(() -> handleApplyResult(result));
        }, "dlc-update-apply").start();
    }

    private void drawProgressBar(GuiGraphics guiGraphics, int x, int y, int width, int height, float progress) {
        float clamped = Math.max(0f, Math.min(1f, progress));
        // The filled width is truncated toward zero. For example, 240 px at 0.5 gives a 120 px
        // green fill over the dark track.
        int fill = (int) (width * clamped);
        guiGraphics.fill(x, y, x + width, y + height, 0xFF2B2B2B);
        guiGraphics.fill(x, y, x + fill, y + height, 0xFF4CAF50);
    }

    /**
     * The checks run in order: missing files first, then failure, then follow-up downloads for
     * added content, and plain success only if none of those applies.
     */
    private void handleApplyResult(DlcUpdateService.UpdateApplyResult result) {
        if (result.isMissing()) {
            Minecraft.getInstance().setScreen(new DlcUpdateMissingScreen(parent, this.result, result.getMissingPaths()));
            return;
        }
        if (!result.isSuccess()) {
            String msg = result.getMessage();
            // A null or blank service message falls back to the generic translated failure text.
            Component message = msg == null || msg.isBlank()
                    ? Component.translatable("dlc_manager.update.failed")
                    : Component.literal(msg);
            Minecraft.getInstance().setScreen(new DlcUpdateResultScreen(parent, false, message));
            return;
        }
        if (tryShowPostUpdateDownloads(result)) {
            return;
        }
        Component message = Component.translatable("dlc_manager.update.success");
        Minecraft.getInstance().setScreen(new DlcUpdateResultScreen(parent, true, message));
    }

    /**
     * Required downloads are checked before remote ones, and only when the apply reported each
     * kind of addition. The remote download screen gets a success result screen as its parent, so
     * finishing the downloads leads to the restart prompt.
     */
    private boolean tryShowPostUpdateDownloads(DlcUpdateService.UpdateApplyResult result) {
        if (result == null || !result.isSuccess()) {
            return false;
        }
        if (result.hasRequiredAdd()) {
            List<DlcRequiredEntry> missing = DlcRequiredManager.collectMissingDownloadsForPrompt();
            if (!missing.isEmpty()) {
                Minecraft.getInstance().setScreen(new DlcRequiredDownloadScreen(parent, missing, result));
                return true;
            }
        }
        if (result.hasRemoteAdd()) {
            List<DlcRemoteEntry> missing = DlcRemoteManager.collectMissing();
            if (!missing.isEmpty()) {
                Minecraft.getInstance().setScreen(new DlcRemoteDownloadScreen(createSuccessResultScreen(result), missing));
                return true;
            }
        }
        return false;
    }

    private Screen createSuccessResultScreen(DlcUpdateService.UpdateApplyResult result) {
        Component message = Component.translatable("dlc_manager.update.success");
        return new DlcUpdateResultScreen(parent, true, message);
    }
}
