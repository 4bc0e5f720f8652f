/*
 * Collects redirect entries from every JSON-like file under the DLC root's remote/redirect folder,
 * subfolders included. Each file passes Json5Util's legacy skip check and migration before
 * DcConfigIO reads it. readEntry then turns the object into a DlcRedirectEntry and drops files
 * without a usable RedirectUrl. Keys are matched case-insensitively through JsonCaseUtil, and
 * localized sections become maps keyed by normalized language.
 */
package com.selladex.dlc_manager.client.remote;

import com.selladex.dlc_manager.core.DcConfigIO;
import com.selladex.dlc_manager.core.Json5Util;
import com.selladex.dlc_manager.core.JsonCaseUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public final class DlcRedirectLoader {
    private static final Gson PRETTY_GSON = new GsonBuilder().setPrettyPrinting().create();

    private DlcRedirectLoader() {
    }

    public static List<DlcRedirectEntry> load(Path dlcRoot) {
        if (dlcRoot == null) {
            return List.of();
        }
        Path redirectRoot = dlcRoot.resolve("remote").resolve("redirect");
        if (!Files.isDirectory(redirectRoot)) {
            return List.of();
        }

        List<DlcRedirectEntry> entries = new ArrayList<>();
        // Entries keep the order in which Files.walk visits paths; an IOException from opening the
        // walk returns the list as it stands, still empty at that point.
        try (Stream<Path> stream = Files.walk(redirectRoot)) {
            stream.filter(path -> Json5Util.isJsonLikeName(path.getFileName().toString()))
                    .filter(path -> !Json5Util.shouldSkipLegacy(path))
                    .forEach(path -> {
                        // The entry is built from the path migrateLegacy returns, so its config
                        // path and fallback name come from that path, not necessarily from the
                        // walked one.
                        Path migrated = Json5Util.migrateLegacy(path, PRETTY_GSON);
                        DlcRedirectEntry entry = readEntry(migrated);
                        if (entry != null) {
                            entries.add(entry);
                        }
                    });
        } catch (IOException ignored) {
            return entries;
        }
        return entries;
    }

    private static DlcRedirectEntry readEntry(Path path) {
        JsonObject obj = DcConfigIO.read(path, DcConfigIO.Layout.GENERIC);
        if (obj == null) return null;

        // A RedirectUrl that is null or blank makes the whole file yield no entry.
        String redirectUrl = JsonCaseUtil.getStringIgnoreCase(obj, "RedirectUrl");
        if (redirectUrl == null || redirectUrl.isBlank()) {
            return null;
        }

        DlcRedirectEntry entry = new DlcRedirectEntry();
        entry.setConfigPath(path);
        entry.setRedirectUrl(redirectUrl);
        entry.setAvailable(JsonCaseUtil.getIgnoreCase(obj, "available"));
        String filename = path.getFileName() == null ? "" : path.getFileName().toString();
        // The file name without its JSON extension, used by resolveDisplayName when DisplayName
        // has no entries.
        entry.setFallbackName(Json5Util.stripJsonExtension(filename));

        entry.getDisplayNames().putAll(readLocalized(JsonCaseUtil.getObjectIgnoreCase(obj, "DisplayName")));
        entry.getNotices().putAll(readLocalized(JsonCaseUtil.getObjectIgnoreCase(obj, "notice")));
        entry.getTips().putAll(readLocalized(JsonCaseUtil.getObjectIgnoreCase(obj, "tip")));
        return entry;
    }

    /**
     * Keeps only primitive values, stored as strings, under normalized language keys;
     * non-primitive values and keys that normalize to null are dropped. When two keys normalize to
     * the same language, the later one in the object replaces the earlier. A null object gives an
     * empty map.
     */
    public static Map<String, String> readLocalized(JsonObject obj) {
        Map<String, String> values = new HashMap<>();
        if (obj == null) return values;

        for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
            if (!entry.getValue().isJsonPrimitive()) continue;
            String key = JsonCaseUtil.normalizeLangKey(entry.getKey());
            if (key == null) continue;
            values.put(key, entry.getValue().getAsString());
        }
        return values;
    }
}
