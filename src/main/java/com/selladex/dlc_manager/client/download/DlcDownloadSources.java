/*
 * Turns a project id into a download URL for DlcDownloadEntry. modrinth and curseforge each build
 * a listing address, fetch it through get, pick the latest matching item with newest, and read a
 * URL or file id from that item. A blank id gives null, so the entry moves on to its next source.
 * A failed request or an empty result throws IOException.
 */
package com.selladex.dlc_manager.client.download;

import architectury_inject_DLCManagerArchitectury1211_common_a2bf1e5cc7f94da4ab1315bfc91c4d70_d6c09e403c83a4da5cc5c874e2040602ea8e179c4a62ad2d9146fe6066948d01common370devjar.PlatformMethods;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selladex.dlc_manager.core.JsonCaseUtil;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Locale;
import java.util.function.Predicate;

/**
 * Finds the file of a Modrinth or CurseForge project for this loader and game version 1.21.1.
 * Each service's public address can be replaced with a system property (dlc_manager.modrinthApi,
 * dlc_manager.curseforgeApi). CurseForge's documented API needs a key, so its website's keyless
 * file listing is used.
 */
public final class DlcDownloadSources {
    private static final String GAME_VERSION = "1.21.1";

    private DlcDownloadSources() {
    }

    /** The primary file of the newest version; null for a blank id. */
    public static String modrinth(String projectId) throws IOException {
        if (projectId == null || projectId.isBlank()) {
            return null;
        }
        String base = System.getProperty("dlc_manager.modrinthApi", "https://api.modrinth.com");
        // Both filters are JSON arrays that are URL-encoded. For example, ["1.21.1"] becomes
        // %5B%221.21.1%22%5D, so Modrinth itself filters the versions.
        String query = "?loaders=" + encode("[\"" + loader() + "\"]") + "&game_versions=" + encode("[\"" + GAME_VERSION + "\"]");
        // The filter accepts every item because the query has already narrowed the list.
        JsonObject newest = newest(get(base + "/v2/project/" + encode(projectId.trim()) + "/version" + query),
                "date_published", version -> true);
        JsonArray files = JsonCaseUtil.getArrayIgnoreCase(newest, "files");
        if (files == null || files.isEmpty()) {
            throw new IOException("No Modrinth file for " + projectId + " (" + loader() + " " + GAME_VERSION + ")");
        }
        // Starting from the first file still gives a URL when no file is flagged primary. When
        // several files are flagged, the last one wins.
        JsonObject chosen = files.get(0).getAsJsonObject();
        for (JsonElement file : files) {
            if (JsonCaseUtil.getBooleanIgnoreCase(file.getAsJsonObject(), "primary", false)) {
                chosen = file.getAsJsonObject();
            }
        }
        return JsonCaseUtil.getStringIgnoreCase(chosen, "url");
    }

    /** The newest file whose game versions name this loader and 1.21.1; null for a blank id. */
    public static String curseforge(String projectId) throws IOException {
        if (projectId == null || projectId.isBlank()) {
            return null;
        }
        String files = System.getProperty("dlc_manager.curseforgeApi", "https://www.curseforge.com")
                + "/api/v1/mods/" + encode(projectId.trim()) + "/files";
        // Only the 50 newest files are asked for, so a matching file older than those is never
        // found.
        JsonElement page = get(files + "?pageIndex=0&pageSize=50&sort=dateCreated&sortDescending=true");
        JsonObject newest = newest(page.isJsonObject() ? page.getAsJsonObject().get("data") : null, "dateCreated", file -> {
            JsonArray versions = JsonCaseUtil.getArrayIgnoreCase(file, "gameVersions");
            // The quotes make this an exact name match within the lower-cased JSON text. For
            // example, "1.21.10" does not match "1.21.1".
            String names = versions == null ? "" : versions.toString().toLowerCase(Locale.ROOT);
            return names.contains("\"" + GAME_VERSION + "\"") && names.contains("\"" + loader() + "\"");
        });
        String id = JsonCaseUtil.getStringIgnoreCase(newest, "id");
        if (id == null) {
            throw new IOException("No CurseForge file for " + projectId + " (" + loader() + " " + GAME_VERSION + ")");
        }
        // The result is the website's download path for that file id, not a link taken from the
        // listing.
        return files + "/" + id + "/download";
    }

    private static String loader() {
        return PlatformMethods.getCurrentTarget().toLowerCase(Locale.ROOT);
    }

    private static JsonObject newest(JsonElement list, String dateKey, Predicate<JsonObject> filter) {
        JsonObject newest = null;
        // A null or non-array list loops over an empty array, so the result is null.
        for (JsonElement element : list != null && list.isJsonArray() ? list.getAsJsonArray() : new JsonArray()) {
            JsonObject item = element.getAsJsonObject();
            // isAfter is strict, so on equal dates the earlier item in the list is kept.
            if (filter.test(item) && (newest == null || date(item, dateKey).isAfter(date(newest, dateKey)))) {
                newest = item;
            }
        }
        return newest;
    }

    private static Instant date(JsonObject item, String key) {
        String value = JsonCaseUtil.getStringIgnoreCase(item, key);
        // A missing date counts as the epoch, which loses to any dated item. A malformed date
        // throws DateTimeParseException, which DlcDownloadEntry.download turns into an IOException
        // before trying the next source.
        return value == null ? Instant.EPOCH : Instant.parse(value);
    }

    private static JsonElement get(String url) throws IOException {
        // The request goes through DlcDownloadService.open, so the same timeouts, User-Agent and
        // non-2xx rule apply to API calls.
        HttpURLConnection conn = DlcDownloadService.open(url, null);
        try (Reader reader = new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader);
        } catch (RuntimeException e) {
            throw new IOException("Bad answer from " + url, e);
        } finally {
            conn.disconnect();
        }
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }
}
