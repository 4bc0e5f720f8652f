package com.selladex.dlc_manager.core;

import com.google.gson.JsonObject;
import com.selladex.dlc_manager.client.remote.DlcRedirectEntry;
import com.selladex.dlc_manager.client.remote.DlcRedirectLoader;

import java.nio.file.Path;

/**
 * The notice of the first DLC root, notice.dc: isNoticeEnabled, showFrequency, neverShow, and
 * [Contents] mapping language keys to markdown text. Without the file the notice is off.
 */
public class DlcNoticeConfig {
    public enum ShowFrequency {
        /** Once per game process, at the title screen. */
        PER_LAUNCH_GAME,
        /** Each time the DLC manager opens. */
        PER_LAUNCH_MANAGER,
        /** Once per game process, when the DLC manager first opens. */
        PER_GAME_SESSION,
        /** Once ever; neverShow is saved after it is shown. */
        ONCE
    }

    private final Path file;
    private final JsonObject data;

    private DlcNoticeConfig(Path file, JsonObject data) {
        this.file = file;
        this.data = data;
    }

    /**
     * Read afresh on each call; never null.
     */
    public static DlcNoticeConfig load() {
        Path root = DlcPathConfig.getDlcRoot();
        // Without a DLC root the file is null and nothing is read or saved.
        Path file = root == null ? null : root.resolve("notice.dc");
        JsonObject data = file == null ? null : DcConfigIO.read(file, DcConfigIO.Layout.GENERIC);
        // A null read becomes an empty object, so every getter gives its default and setNeverShow
        // still has an object to write into.
        return new DlcNoticeConfig(file, data == null ? new JsonObject() : data);
    }

    public boolean isNoticeEnabled() {
        return JsonCaseUtil.getBooleanIgnoreCase(data, "isNoticeEnabled", false);
    }

    public boolean isNeverShow() {
        return JsonCaseUtil.getBooleanIgnoreCase(data, "neverShow", false);
    }

    /**
     * A missing or unknown value gives PER_LAUNCH_GAME.
     */
    public ShowFrequency getShowFrequency() {
        String raw = JsonCaseUtil.getStringIgnoreCase(data, "showFrequency");
        for (ShowFrequency frequency : ShowFrequency.values()) {
            // Trimmed and case-insensitive, so " once " gives ONCE. A missing value compares as
            // "", which matches no name.
            if (frequency.name().equalsIgnoreCase(raw == null ? "" : raw.trim())) {
                return frequency;
            }
        }
        return ShowFrequency.PER_LAUNCH_GAME;
    }

    /**
     * The [Contents] markdown for the language (then en_us, then the first); "" without any.
     */
    public String getContents(String lang) {
        return DlcRedirectEntry.resolveLocalized(DlcRedirectLoader.readLocalized(JsonCaseUtil.getObjectIgnoreCase(data, "Contents")), lang, "");
    }

    public void setNeverShow(boolean neverShow) {
        // Every case variant is removed first so only one key is left. A stale "NeverShow" could
        // otherwise be the one read back instead of the new value.
        data.keySet().removeIf(key -> key.equalsIgnoreCase("neverShow"));
        data.addProperty("neverShow", neverShow);
    }

    /**
     * Writes the notice back into notice.dc, with neverShow as now set.
     */
    public void save() {
        // A notice loaded without a DLC root is never written.
        if (file != null) {
            DcConfigIO.write(file, data);
        }
    }
}
