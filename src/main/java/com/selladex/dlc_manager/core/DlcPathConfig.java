package com.selladex.dlc_manager.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The one place the settings are read, on both sides: config/dlc_manager.json in the game
 * directory, grouped in sections as DlcServerConfigClient.toJson writes it. Keys are matched
 * ignoring case, and a missing key gives DlcServerConfigClient's default. The file is read again
 * when its path or modification time changes, so a saved file takes effect at once.
 */
public final class DlcPathConfig {
    private static Path loadedPath;
    private static FileTime loadedTime;
    private static JsonObject settings = new JsonObject();

    private DlcPathConfig() {
    }

    /**
     * Each comma-separated entry of paths.dlcRoot, against the game directory. Never null.
     */
    public static List<Path> getDlcRoots() {
        // "DLC" is used only when the key is absent. A present but blank value gives an empty
        // list.
        return paths(string("paths", "dlcRoot", "DLC"), DlcPaths.gameDir());
    }

    public static Path getDlcRoot() {
        List<Path> roots = getDlcRoots();
        // Null when paths.dlcRoot gives no usable entry, for example "" or " , ".
        return roots.isEmpty() ? null : roots.get(0);
    }

    /**
     * Where TACZ packs come from: paths.taczRoot inside each DLC root (never the game's own tacz
     * folder, which is the install target).
     */
    public static List<Path> getTaczDlcRoots() {
        List<Path> roots = new ArrayList<>();
        String taczRoot = string("paths", "taczRoot", "tacz");
        // taczRoot resolves against each DLC root. "DLC,extra" with "tacz" gives gameDir/DLC/tacz
        // and gameDir/extra/tacz.
        for (Path dlcRoot : getDlcRoots()) {
            roots.addAll(paths(taczRoot, dlcRoot));
        }
        return roots;
    }

    public static List<Path> getResourcepackRoots() {
        return paths(string("paths", "resourcepackRoot", "resourcepacks"), DlcPaths.gameDir());
    }

    public static List<Path> getDatapackRoots() {
        return paths(string("paths", "datapackRoot", "datapacks"), DlcPaths.gameDir());
    }

    public static boolean isApiEnabled() {
        return JsonCaseUtil.getBooleanIgnoreCase(section("api"), "apiEnabled", false);
    }

    public static int getApiPort() {
        // Zero, negative, above 65535 or non-numeric values all give 10086.
        return integer("api", "apiPort", 10086, 65535);
    }

    public static String getApiToken() {
        return string("api", "apiToken", "");
    }

    public static boolean isServerSupportOn() {
        return JsonCaseUtil.getBooleanIgnoreCase(section("server"), "serverSupport", true);
    }

    /** The DLC API port of the server the client is on. */
    public static int getServerPort() {
        return integer("server", "serverPort", 29690, 65535);
    }

    /** The token the client sends to that server's DLC API. */
    public static String getServerPassword() {
        return string("server", "serverPassword", "");
    }

    public static String getModpackUrl() {
        return string("server", "modpackUrl", "");
    }

    /** owner/repo of the GitHub repository whose releases carry modpack updates. */
    public static String getUpdateGithubRepo() {
        return string("server", "updateGithubRepo", "");
    }

    public static int getMaxConcurrentDownloads() {
        return integer("downloads", "maxConcurrentDownloads", 5, 64);
    }

    public static int getMaxSegmentsPerFile() {
        return integer("downloads", "maxSegmentsPerFile", 4, 64);
    }

    public static int getMinSegmentMB() {
        return integer("downloads", "minSegmentMB", 20, Integer.MAX_VALUE);
    }

    /** How many times one request is tried before the download fails. */
    public static int getMaxRetryCount() {
        return integer("downloads", "maxRetryCount", 5, 100);
    }

    public static int getConnectTimeoutSeconds() {
        return integer("downloads", "connectTimeoutSeconds", 10, 36000);
    }

    /** The longest one file's download may take. */
    public static int getTaskTimeoutSeconds() {
        return integer("downloads", "taskTimeoutSeconds", 60, 36000);
    }

    public static boolean isEnableAllButtonShown() {
        return JsonCaseUtil.getBooleanIgnoreCase(section("ui"), "isEnableAllButtonShown", true);
    }

    public static boolean isUpdateManagerOn() {
        return JsonCaseUtil.getBooleanIgnoreCase(section("ui"), "isUpdateManagerOn", true);
    }

    public static boolean isSelfUpdateAutoCheckOn() {
        return JsonCaseUtil.getBooleanIgnoreCase(section("ui"), "isSelfUpdateAutoCheckOn", true);
    }

    public static boolean isPresetFuncOn() {
        return JsonCaseUtil.getBooleanIgnoreCase(section("ui"), "isPresetFuncOn", true);
    }

    private static List<Path> paths(String csv, Path base) {
        List<Path> result = new ArrayList<>();
        // Blank entries, as in "DLC,,extra", give null from parsePathLenient and are skipped. An
        // absolute entry stays as it is, because resolve returns an absolute argument unchanged.
        for (String entry : csv.split(",")) {
            Path path = DlcPaths.parsePathLenient(entry);
            if (path != null) {
                // Made absolute and normalised so they compare with other normalised paths such as
                // the game directory.
                result.add(base.resolve(path).toAbsolutePath().normalize());
            }
        }
        return result;
    }

    private static String string(String section, String key, String fallback) {
        String value = JsonCaseUtil.getStringIgnoreCase(section(section), key);
        return value == null ? fallback : value;
    }

    /**
     * Outside 1 to max (the settings screen's range) gives the default.
     */
    private static int integer(String section, String key, int fallback, int max) {
        try {
            String value = JsonCaseUtil.getStringIgnoreCase(section(section), key);
            // Trimmed, so " 8 " reads as 8. "8.5" or "eight" throws and falls back.
            int number = value == null ? fallback : Integer.parseInt(value.trim());
            // Out-of-range values fall back to the default instead of being clamped.
            // maxSegmentsPerFile 100 gives 4, not 64.
            return number >= 1 && number <= max ? number : fallback;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Synchronized so the path, time and settings change together when several threads read
     * settings.
     */
    private static synchronized JsonObject section(String name) {
        Path file = DlcPaths.gameDir().resolve("config").resolve("dlc_manager.json");
        FileTime time;
        try {
            time = Files.getLastModifiedTime(file);
        } catch (Exception e) {
            time = null;
        }
        // A missing file has a null time. It is noted once and read again when the file appears or
        // its time changes.
        if (!file.equals(loadedPath) || !Objects.equals(time, loadedTime)) {
            loadedPath = file;
            loadedTime = time;
            // Reset before reading, so a broken or non-object file leaves every setting at its
            // default rather than at the previous values.
            settings = new JsonObject();
            try (Reader reader = Files.newBufferedReader(file)) {
                JsonElement element = JsonParser.parseReader(reader);
                if (element.isJsonObject()) {
                    settings = element.getAsJsonObject();
                }
            } catch (Exception ignored) {
                // A missing or broken file leaves every setting at its default.
            }
        }
        return JsonCaseUtil.getObjectIgnoreCase(settings, name);
    }
}
