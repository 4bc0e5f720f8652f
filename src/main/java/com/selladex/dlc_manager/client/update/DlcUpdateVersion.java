package com.selladex.dlc_manager.client.update;

import com.google.gson.JsonObject;
import com.selladex.dlc_manager.core.DcConfigIO;
import com.selladex.dlc_manager.core.JsonCaseUtil;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The installed pack version, <dlcRoot>/info/version.dc: base, dlc, rollback_from,
 * changelog_shown and skip_prompt. A missing or blank base or dlc counts as 1.0.0.
 * DlcUpdateService writes it.
 */
public class DlcUpdateVersion {
    static final String DEFAULT = "1.0.0";

    private final String base;
    private final String dlc;
    private final String rollbackFrom;
    private final String changelogShown;
    private final String skipPrompt;

    private DlcUpdateVersion(JsonObject obj) {
        // Trimmed, and blank becomes DEFAULT: " 1.2.0 " gives "1.2.0", "" gives "1.0.0".
        base = orDefault(JsonCaseUtil.getStringIgnoreCase(obj, "base"));
        dlc = orDefault(JsonCaseUtil.getStringIgnoreCase(obj, "dlc"));
        // These three are neither trimmed nor defaulted and stay null when absent.
        rollbackFrom = JsonCaseUtil.getStringIgnoreCase(obj, "rollback_from");
        changelogShown = JsonCaseUtil.getStringIgnoreCase(obj, "changelog_shown");
        skipPrompt = JsonCaseUtil.getStringIgnoreCase(obj, "skip_prompt");
    }

    /**
     * Null for a null root or a missing or unreadable file.
     */
    public static DlcUpdateVersion load(Path dlcRoot) {
        Path file = file(dlcRoot);
        // A directory or absent file gives null without a read; a file that does not parse also
        // gives null.
        JsonObject obj = file == null || !Files.isRegularFile(file) ? null : DcConfigIO.read(file, DcConfigIO.Layout.GENERIC);
        return obj == null ? null : new DlcUpdateVersion(obj);
    }

    static Path file(Path dlcRoot) {
        return dlcRoot == null ? null : dlcRoot.resolve("info").resolve("version.dc");
    }

    static String orDefault(String version) {
        return version == null || version.isBlank() ? DEFAULT : version.trim();
    }

    public String getBase() {
        return base;
    }

    public String getDlc() {
        return dlc;
    }

    public String getRollbackFrom() {
        return rollbackFrom;
    }

    public String getChangelogShown() {
        return changelogShown;
    }

    /** The final version of the update chain the player chose to skip at the start. */
    public String getSkipPrompt() {
        return skipPrompt;
    }
}
