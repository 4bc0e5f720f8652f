package com.selladex.dlc_manager.client.update;

import com.selladex.dlc_manager.client.screen.DlcPackReleaseUpdateScreen;
import com.selladex.dlc_manager.client.screen.DlcUpdateChangelogScreen;
import com.selladex.dlc_manager.client.screen.DlcUpdatePromptScreen;
import com.selladex.dlc_manager.core.DlcPathConfig;
import com.selladex.dlc_manager.platform.CrossPlatformRuntime;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/**
 * The client side of DLC updates: the screens, which DlcUpdateService (run by the server too) must
 * not load.
 */
public final class DlcUpdateClient {
    private DlcUpdateClient() {
    }

    public static void showPrompt(Screen parent, DlcUpdateService.UpdateCheckResult check) {
        Minecraft.getInstance().setScreen(new DlcUpdatePromptScreen(parent, check));
    }

    /**
     * The prompt offered at the start, with "skip this update"; null when the check is off, nothing
     * is pending or the player skipped this chain (its final version is skip_prompt).
     */
    public static Screen startupPrompt(Screen parent) {
        // The setting is read on every call, so turning it off takes effect at the next start.
        if (!DlcPathConfig.isSelfUpdateAutoCheckOn()) {
            return null;
        }
        DlcUpdateService.UpdateCheckResult check = DlcUpdateService.checkForUpdates();
        List<DlcUpdatePackage> updates = check.getUpdates();
        // && binds tighter than ||, so the skip test applies only when version.dc exists. Skipping
        // a chain holds only while its final version is unchanged.
        if (updates.isEmpty() || check.getCurrent() != null
                && DlcUpdateService.versions(updates.get(updates.size() - 1))[1].equals(check.getCurrent().getSkipPrompt())) {
            return null;
        }
        return new DlcUpdatePromptScreen(parent, check, true);
    }

    /**
     * The newer modpack release offered at the start, with "skip this update"; null when the check
     * is off, nothing is pending, the player skipped it, or the releases cannot be read.
     */
    public static Screen startupReleasePrompt(Screen parent) {
        if (!DlcPathConfig.isSelfUpdateAutoCheckOn()) {
            return null;
        }
        try {
            DlcPackReleaseUpdateService.CheckResult release = DlcPackReleaseUpdateService.checkForClient();
            // isSkipped is consulted only when something is pending.
            return !release.hasUpdate() || DlcPackReleaseUpdateService.isSkipped(release, DlcPackReleaseUpdateService.Side.CLIENT)
                    ? null : new DlcPackReleaseUpdateScreen(parent, release, true);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The changelogs of the updates applied since changelog_shown (or since the first one in the
     * history), each under its version; closing it records the installed version as
     * changelog_shown. Null when there is nothing to show.
     */
    public static Screen changelogScreen(Screen parent) {
        Path root = DlcPathConfig.getDlcRoot();
        DlcUpdateVersion current = DlcUpdateVersion.load(root);
        List<DlcUpdateMeta> history = DlcUpdateService.listUpdateHistory();
        // The same "base+dlc" form as the history labels, so it can be compared with
        // changelog_shown.
        String installed = current == null ? null : current.getBase() + "+" + current.getDlc();
        // A changelog already shown for this exact version is not shown again.
        if (installed == null || history.isEmpty() || installed.equals(current.getChangelogShown())) {
            return null;
        }
        String shown = current.getChangelogShown();
        // The first time, it starts at the oldest history entry's from label, so every applied
        // update is covered.
        String[] from = DlcUpdateService.split(shown == null || shown.isBlank() ? history.get(0).from : shown.trim());
        String lang = CrossPlatformRuntime.languageCode();
        StringBuilder text = new StringBuilder();
        // Strict: if the packages no longer lead from there to the installed version, the chain is
        // empty and the shown mark is set below. For example, shown 1.0.0+1 with +1→+2 and +2→+3
        // present lists both.
        for (DlcUpdatePackage pkg : DlcUpdateService.resolveUpdateChainTo(from[0], from[1], current.getBase(), current.getDlc(), true)) {
            String changelog = pkg.getManifest().resolveChangelog(lang);
            if (!changelog.isBlank()) {
                // The separator goes only between entries, not before the first.
                text.append(text.isEmpty() ? "" : "\n\n---\n\n").append("## ")
                        .append(DlcUpdateService.versions(pkg)[1]).append("\n\n").append(changelog);
            }
        }
        // Recorded only when the screen closes, or at once when there is nothing to show, so a
        // changelog never seen comes back at the next start.
        Runnable shownNow = () -> DlcUpdateService.writeVersion(root, "changelog_shown", installed);
        if (text.isEmpty()) {
            // A rollback or a package without a changelog: nothing to show for these versions.
            shownNow.run();
            return null;
        }
        return new DlcUpdateChangelogScreen(parent, text.toString(), shownNow);
    }
}
