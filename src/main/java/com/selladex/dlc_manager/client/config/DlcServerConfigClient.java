/*
 * Holds the mod's editable settings as malilib config options and hands them out in four immutable
 * lists through the getters. loadFromJson copies values from a JSON tree into the options, and
 * toJson builds a fresh tree from them. Both use the same five sections (server, api, ui, paths,
 * downloads) and the same key names, so a tree written by toJson reads back to the same values.
 * The options are static and shared, so every caller sees whatever was last loaded or set. Three
 * small subclasses give each option a translated label and comment text taken from language keys.
 */
package com.selladex.dlc_manager.client.config;

import com.selladex.dlc_manager.core.JsonCaseUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import fi.dy.masa.malilib.config.IConfigBase;
import fi.dy.masa.malilib.config.options.ConfigBoolean;
import fi.dy.masa.malilib.config.options.ConfigInteger;
import fi.dy.masa.malilib.config.options.ConfigString;
import fi.dy.masa.malilib.util.StringUtils;

import java.util.List;

public final class DlcServerConfigClient {
    /**
     * Arguments are option name, default, optional min and max, comment key and label key. The
     * JSON keys in loadFromJson and toJson are separate string literals spelled like the name, so
     * renaming an option means editing all three places.
     */
    private static final ConfigBoolean SERVER_SUPPORT = new DlcConfigBoolean(
            "serverSupport",
            true,
            "dlc_manager.config.comment.ui.serverSupport",
            "dlc_manager.config.ui.serverSupport"
    );
    /**
     * Integer options carry a minimum and maximum, here 1 to 65535, the range of TCP port numbers;
     * loadFromJson hands JSON numbers to setIntegerValue without checking them against these
     * bounds itself.
     */
    private static final ConfigInteger SERVER_PORT = new DlcConfigInteger(
            "serverPort",
            29690,
            1,
            65535,
            "dlc_manager.config.comment.ui.serverPort",
            "dlc_manager.config.ui.serverPort"
    );
    private static final ConfigString SERVER_PASSWORD = new DlcConfigString(
            "serverPassword",
            "",
            "dlc_manager.config.comment.ui.serverPassword",
            "dlc_manager.config.ui.serverPassword"
    );
    private static final ConfigBoolean API_ENABLED = new DlcConfigBoolean(
            "apiEnabled",
            false,
            "dlc_manager.config.comment.ui.apiEnabled",
            "dlc_manager.config.ui.apiEnabled"
    );
    private static final ConfigInteger API_PORT = new DlcConfigInteger(
            "apiPort",
            10086,
            1,
            65535,
            "dlc_manager.config.comment.ui.apiPort",
            "dlc_manager.config.ui.apiPort"
    );
    private static final ConfigString API_TOKEN = new DlcConfigString(
            "apiToken",
            "",
            "dlc_manager.config.comment.ui.apiToken",
            "dlc_manager.config.ui.apiToken"
    );
    private static final ConfigString MODPACK_URL = new DlcConfigString(
            "modpackUrl",
            "",
            "dlc_manager.config.comment.ui.modpackUrl",
            "dlc_manager.config.ui.modpackUrl"
    );
    private static final ConfigString UPDATE_GITHUB_REPO = new DlcConfigString(
            "updateGithubRepo",
            "",
            "dlc_manager.config.comment.ui.updateGithubRepo",
            "dlc_manager.config.ui.updateGithubRepo"
    );

    private static final ConfigBoolean UI_ENABLE_ALL = new DlcConfigBoolean(
            "isEnableAllButtonShown",
            true,
            "dlc_manager.config.comment.ui.isEnableAllButtonShown",
            "dlc_manager.config.ui.isEnableAllButtonShown"
    );
    private static final ConfigBoolean UI_UPDATE_MANAGER = new DlcConfigBoolean(
            "isUpdateManagerOn",
            true,
            "dlc_manager.config.comment.ui.isUpdateManagerOn",
            "dlc_manager.config.ui.isUpdateManagerOn"
    );
    private static final ConfigBoolean UI_SELF_UPDATE = new DlcConfigBoolean(
            "isSelfUpdateAutoCheckOn",
            true,
            "dlc_manager.config.comment.ui.isSelfUpdateAutoCheckOn",
            "dlc_manager.config.ui.isSelfUpdateAutoCheckOn"
    );
    private static final ConfigBoolean UI_PRESET = new DlcConfigBoolean(
            "isPresetFuncOn",
            true,
            "dlc_manager.config.comment.ui.isPresetFuncOn",
            "dlc_manager.config.ui.isPresetFuncOn"
    );
    /**
     * This is the only key that starts with a capital letter and the only integer option whose
     * minimum is 0; both JSON methods use this exact spelling.
     */
    private static final ConfigInteger UI_WAITING_TIME = new DlcConfigInteger(
            "WaitingTime",
            0,
            0,
            10,
            "dlc_manager.config.comment.ui.WaitingTime",
            "dlc_manager.config.ui.WaitingTime"
    );

    private static final ConfigString DLC_ROOT = new DlcConfigString(
            "dlcRoot",
            "DLC",
            "dlc_manager.config.comment.paths.dlcRoot",
            "dlc_manager.config.paths.dlcRoot"
    );
    private static final ConfigString TACZ_ROOT = new DlcConfigString(
            "taczRoot",
            "tacz",
            "dlc_manager.config.comment.paths.taczRoot",
            "dlc_manager.config.paths.taczRoot"
    );
    private static final ConfigString RESOURCEPACK_ROOT = new DlcConfigString(
            "resourcepackRoot",
            "resourcepacks",
            "dlc_manager.config.comment.paths.resourcepackRoot",
            "dlc_manager.config.paths.resourcepackRoot"
    );
    private static final ConfigString DATAPACK_ROOT = new DlcConfigString(
            "datapackRoot",
            "datapacks",
            "dlc_manager.config.comment.paths.datapackRoot",
            "dlc_manager.config.paths.datapackRoot"
    );

    private static final ConfigInteger MAX_CONCURRENT = new DlcConfigInteger(
            "maxConcurrentDownloads",
            5,
            1,
            64,
            "dlc_manager.config.comment.download.maxConcurrentDownloads",
            "dlc_manager.config.download.maxConcurrentDownloads"
    );
    private static final ConfigInteger MAX_SEGMENTS = new DlcConfigInteger(
            "maxSegmentsPerFile",
            4,
            1,
            64,
            "dlc_manager.config.comment.download.maxSegmentsPerFile",
            "dlc_manager.config.download.maxSegmentsPerFile"
    );
    /**
     * The maximum is Integer.MAX_VALUE, so only the minimum of 1 limits this option in practice.
     */
    private static final ConfigInteger MIN_SEGMENT_MB = new DlcConfigInteger(
            "minSegmentMB",
            20,
            1,
            Integer.MAX_VALUE,
            "dlc_manager.config.comment.download.minSegmentMB",
            "dlc_manager.config.download.minSegmentMB"
    );
    private static final ConfigInteger MAX_RETRY = new DlcConfigInteger(
            "maxRetryCount",
            5,
            1,
            100,
            "dlc_manager.config.comment.download.maxRetryCount",
            "dlc_manager.config.download.maxRetryCount"
    );
    /**
     * Both timeouts allow 1 to 36000 seconds, which is up to ten hours.
     */
    private static final ConfigInteger CONNECT_TIMEOUT = new DlcConfigInteger(
            "connectTimeoutSeconds",
            10,
            1,
            36000,
            "dlc_manager.config.comment.download.connectTimeoutSeconds",
            "dlc_manager.config.download.connectTimeoutSeconds"
    );
    private static final ConfigInteger TASK_TIMEOUT = new DlcConfigInteger(
            "taskTimeoutSeconds",
            60,
            1,
            36000,
            "dlc_manager.config.comment.download.taskTimeoutSeconds",
            "dlc_manager.config.download.taskTimeoutSeconds"
    );

    /**
     * This list holds both the server and the api options, while the JSON keeps them in separate
     * "server" and "api" sections, so list grouping and file layout are independent of each other.
     */
    private static final List<IConfigBase> SERVER_CONFIGS = List.of(
            SERVER_SUPPORT,
            SERVER_PORT,
            SERVER_PASSWORD,
            API_ENABLED,
            API_PORT,
            API_TOKEN,
            MODPACK_URL,
            UPDATE_GITHUB_REPO
    );

    private static final List<IConfigBase> UI_CONFIGS = List.of(
            UI_ENABLE_ALL,
            UI_UPDATE_MANAGER,
            UI_SELF_UPDATE,
            UI_PRESET,
            UI_WAITING_TIME
    );

    private static final List<IConfigBase> PATH_CONFIGS = List.of(
            DLC_ROOT,
            TACZ_ROOT,
            RESOURCEPACK_ROOT,
            DATAPACK_ROOT
    );

    private static final List<IConfigBase> DOWNLOAD_CONFIGS = List.of(
            MAX_CONCURRENT,
            MAX_SEGMENTS,
            MIN_SEGMENT_MB,
            MAX_RETRY,
            CONNECT_TIMEOUT,
            TASK_TIMEOUT
    );

    private DlcServerConfigClient() {
    }

    public static List<IConfigBase> getServerConfigs() {
        return SERVER_CONFIGS;
    }

    public static List<IConfigBase> getUiConfigs() {
        return UI_CONFIGS;
    }

    public static List<IConfigBase> getPathConfigs() {
        return PATH_CONFIGS;
    }

    public static List<IConfigBase> getDownloadConfigs() {
        return DOWNLOAD_CONFIGS;
    }

    /**
     * Reads each option's key from its section and falls back to the option's current value, so a
     * partial tree changes only the keys it contains and leaves every other option as it was. A
     * null root changes nothing.
     */
    public static void loadFromJson(JsonObject root) {
        if (root == null) {
            return;
        }

        // A section that is missing or not an object becomes an empty object, so every getter
        // below falls back and all options in that section keep their values.
        JsonObject server = asObject(root, "server");
        SERVER_SUPPORT.setBooleanValue(getBoolean(server, "serverSupport", SERVER_SUPPORT.getBooleanValue()));
        SERVER_PORT.setIntegerValue(getInt(server, "serverPort", SERVER_PORT.getIntegerValue()));
        // Strings go through setValueFromString; a JSON number or boolean in this place is taken
        // as its text, so 5 becomes "5".
        SERVER_PASSWORD.setValueFromString(getString(server, "serverPassword", SERVER_PASSWORD.getStringValue()));
        MODPACK_URL.setValueFromString(getString(server, "modpackUrl", MODPACK_URL.getStringValue()));
        UPDATE_GITHUB_REPO.setValueFromString(getString(server, "updateGithubRepo", UPDATE_GITHUB_REPO.getStringValue()));

        // The api keys are read only from the "api" section; an "apiPort" placed under "server" is
        // ignored.
        JsonObject api = asObject(root, "api");
        API_ENABLED.setBooleanValue(getBoolean(api, "apiEnabled", API_ENABLED.getBooleanValue()));
        API_PORT.setIntegerValue(getInt(api, "apiPort", API_PORT.getIntegerValue()));
        API_TOKEN.setValueFromString(getString(api, "apiToken", API_TOKEN.getStringValue()));

        JsonObject ui = asObject(root, "ui");
        UI_ENABLE_ALL.setBooleanValue(getBoolean(ui, "isEnableAllButtonShown", UI_ENABLE_ALL.getBooleanValue()));
        UI_UPDATE_MANAGER.setBooleanValue(getBoolean(ui, "isUpdateManagerOn", UI_UPDATE_MANAGER.getBooleanValue()));
        UI_SELF_UPDATE.setBooleanValue(getBoolean(ui, "isSelfUpdateAutoCheckOn", UI_SELF_UPDATE.getBooleanValue()));
        UI_PRESET.setBooleanValue(getBoolean(ui, "isPresetFuncOn", UI_PRESET.getBooleanValue()));
        UI_WAITING_TIME.setIntegerValue(getInt(ui, "WaitingTime", UI_WAITING_TIME.getIntegerValue()));

        JsonObject paths = asObject(root, "paths");
        DLC_ROOT.setValueFromString(getString(paths, "dlcRoot", DLC_ROOT.getStringValue()));
        TACZ_ROOT.setValueFromString(getString(paths, "taczRoot", TACZ_ROOT.getStringValue()));
        RESOURCEPACK_ROOT.setValueFromString(getString(paths, "resourcepackRoot", RESOURCEPACK_ROOT.getStringValue()));
        DATAPACK_ROOT.setValueFromString(getString(paths, "datapackRoot", DATAPACK_ROOT.getStringValue()));

        // Integer keys that are present but cannot be read as ints, such as "abc", leave the
        // option unchanged instead of failing the whole load.
        JsonObject downloads = asObject(root, "downloads");
        MAX_CONCURRENT.setIntegerValue(getInt(downloads, "maxConcurrentDownloads", MAX_CONCURRENT.getIntegerValue()));
        MAX_SEGMENTS.setIntegerValue(getInt(downloads, "maxSegmentsPerFile", MAX_SEGMENTS.getIntegerValue()));
        MIN_SEGMENT_MB.setIntegerValue(getInt(downloads, "minSegmentMB", MIN_SEGMENT_MB.getIntegerValue()));
        MAX_RETRY.setIntegerValue(getInt(downloads, "maxRetryCount", MAX_RETRY.getIntegerValue()));
        CONNECT_TIMEOUT.setIntegerValue(getInt(downloads, "connectTimeoutSeconds", CONNECT_TIMEOUT.getIntegerValue()));
        TASK_TIMEOUT.setIntegerValue(getInt(downloads, "taskTimeoutSeconds", TASK_TIMEOUT.getIntegerValue()));
    }

    /**
     * Builds a new tree on every call from the current option values, with the same sections and
     * keys that loadFromJson reads, so the two methods must be changed together. Every option is
     * written, including the ones that still hold their defaults.
     */
    public static JsonObject toJson() {
        JsonObject root = new JsonObject();

        JsonObject server = new JsonObject();
        server.addProperty("serverSupport", SERVER_SUPPORT.getBooleanValue());
        server.addProperty("serverPort", SERVER_PORT.getIntegerValue());
        server.addProperty("serverPassword", SERVER_PASSWORD.getStringValue());
        server.addProperty("modpackUrl", MODPACK_URL.getStringValue());
        server.addProperty("updateGithubRepo", UPDATE_GITHUB_REPO.getStringValue());
        root.add("server", server);

        JsonObject api = new JsonObject();
        api.addProperty("apiEnabled", API_ENABLED.getBooleanValue());
        api.addProperty("apiPort", API_PORT.getIntegerValue());
        api.addProperty("apiToken", API_TOKEN.getStringValue());
        root.add("api", api);

        JsonObject ui = new JsonObject();
        ui.addProperty("isEnableAllButtonShown", UI_ENABLE_ALL.getBooleanValue());
        ui.addProperty("isUpdateManagerOn", UI_UPDATE_MANAGER.getBooleanValue());
        ui.addProperty("isSelfUpdateAutoCheckOn", UI_SELF_UPDATE.getBooleanValue());
        ui.addProperty("isPresetFuncOn", UI_PRESET.getBooleanValue());
        ui.addProperty("WaitingTime", UI_WAITING_TIME.getIntegerValue());
        root.add("ui", ui);

        JsonObject paths = new JsonObject();
        paths.addProperty("dlcRoot", DLC_ROOT.getStringValue());
        paths.addProperty("taczRoot", TACZ_ROOT.getStringValue());
        paths.addProperty("resourcepackRoot", RESOURCEPACK_ROOT.getStringValue());
        paths.addProperty("datapackRoot", DATAPACK_ROOT.getStringValue());
        root.add("paths", paths);

        JsonObject downloads = new JsonObject();
        downloads.addProperty("maxConcurrentDownloads", MAX_CONCURRENT.getIntegerValue());
        downloads.addProperty("maxSegmentsPerFile", MAX_SEGMENTS.getIntegerValue());
        downloads.addProperty("minSegmentMB", MIN_SEGMENT_MB.getIntegerValue());
        downloads.addProperty("maxRetryCount", MAX_RETRY.getIntegerValue());
        downloads.addProperty("connectTimeoutSeconds", CONNECT_TIMEOUT.getIntegerValue());
        downloads.addProperty("taskTimeoutSeconds", TASK_TIMEOUT.getIntegerValue());
        root.add("downloads", downloads);
        return root;
    }

    /**
     * Returns the named child object, or a new empty object when the root is null or the value is
     * absent or not an object, so callers never receive null.
     */
    private static JsonObject asObject(JsonObject root, String key) {
        if (root == null) {
            return new JsonObject();
        }
        // The lookup goes through JsonCaseUtil.getIgnoreCase for every section and key read in
        // this class.
        JsonElement element = JsonCaseUtil.getIgnoreCase(root, key);
        if (element != null && element.isJsonObject()) {
            return element.getAsJsonObject();
        }
        return new JsonObject();
    }

    /**
     * Only a JSON primitive is read; null, arrays and objects return the fallback. Gson reads a
     * string primitive with Boolean.parseBoolean, so "TRUE" gives true and "1" gives false. Any
     * exception also returns the fallback.
     */
    private static boolean getBoolean(JsonObject obj, String key, boolean fallback) {
        JsonElement element = JsonCaseUtil.getIgnoreCase(obj, key);
        if (element == null || !element.isJsonPrimitive()) {
            return fallback;
        }
        try {
            return element.getAsBoolean();
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Only a JSON primitive is read. A numeric string such as "42" gives 42, while "abc" throws
     * NumberFormatException inside Gson and the fallback is returned.
     */
    private static int getInt(JsonObject obj, String key, int fallback) {
        JsonElement element = JsonCaseUtil.getIgnoreCase(obj, key);
        if (element == null || !element.isJsonPrimitive()) {
            return fallback;
        }
        try {
            return element.getAsInt();
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Any primitive is turned into its text, so true becomes "true"; null, arrays and objects
     * return the fallback.
     */
    private static String getString(JsonObject obj, String key, String fallback) {
        JsonElement element = JsonCaseUtil.getIgnoreCase(obj, key);
        if (element == null || !element.isJsonPrimitive()) {
            return fallback;
        }
        try {
            return element.getAsString();
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Adds translated text to a string option: the label comes from translationKey and the comment
     * from commentKey. The constructor takes the comment key before the label key, matching the
     * order the fields above pass them.
     */
    private static class DlcConfigString extends ConfigString {
        private final String translationKey;
        private final String commentKey;

        private DlcConfigString(String name, String defaultValue, String commentKey, String translationKey) {
            // The library comment is passed as "" because getComment below produces the text from
            // commentKey.
            super(name, defaultValue, "");
            this.translationKey = translationKey;
            this.commentKey = commentKey;
        }

        @Override
        public String getConfigGuiDisplayName() {
            return StringUtils.translate(translationKey);
        }

        /**
         * Returns "" for a null or blank key instead of translating it; otherwise the key is
         * translated through malilib's StringUtils.translate each time the method is called.
         */
        public String getComment() {
            if (commentKey == null || commentKey.isBlank()) {
                return "";
            }
            return StringUtils.translate(commentKey);
        }
    }

    /**
     * The boolean counterpart of DlcConfigString, with the same label and comment handling.
     */
    private static class DlcConfigBoolean extends ConfigBoolean {
        private final String translationKey;
        private final String commentKey;

        private DlcConfigBoolean(String name, boolean defaultValue, String commentKey, String translationKey) {
            // The option name is passed again as the fourth constructor argument, alongside the
            // empty comment.
            super(name, defaultValue, "", name);
            this.translationKey = translationKey;
            this.commentKey = commentKey;
        }

        @Override
        public String getConfigGuiDisplayName() {
            return StringUtils.translate(translationKey);
        }

        /**
         * Same rule as the string option: a null or blank key yields "", any other key is
         * translated on each call.
         */
        public String getComment() {
            if (commentKey == null || commentKey.isBlank()) {
                return "";
            }
            return StringUtils.translate(commentKey);
        }
    }

    /**
     * The integer counterpart; min and max go straight to the malilib ConfigInteger constructor.
     */
    private static class DlcConfigInteger extends ConfigInteger {
        private final String translationKey;
        private final String commentKey;

        private DlcConfigInteger(String name, int defaultValue, int min, int max, String commentKey, String translationKey) {
            // Again an empty library comment, since getComment supplies the translated text.
            super(name, defaultValue, min, max, "");
            this.translationKey = translationKey;
            this.commentKey = commentKey;
        }

        @Override
        public String getConfigGuiDisplayName() {
            return StringUtils.translate(translationKey);
        }

        /**
         * A null or blank key yields ""; any other key is translated on each call.
         */
        public String getComment() {
            if (commentKey == null || commentKey.isBlank()) {
                return "";
            }
            return StringUtils.translate(commentKey);
        }
    }
}
