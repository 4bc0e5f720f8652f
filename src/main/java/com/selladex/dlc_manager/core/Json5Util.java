package com.selladex.dlc_manager.core;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

/**
 * Helpers for config files that moved from legacy .json/.json5 to .dc: a legacy file is migrated
 * once to a .dc beside it, which is read from then on.
 */
public final class Json5Util {
    private Json5Util() {
    }

    public static boolean isJsonLikeName(String fileName) {
        // A null name is neither legacy nor .dc, so it gives false.
        return isLegacyName(fileName) || fileName != null && fileName.toLowerCase(Locale.ROOT).endsWith(".dc");
    }

    /**
     * True for a legacy file whose migrated .dc already exists.
     */
    public static boolean shouldSkipLegacy(Path path) {
        // "a.json" and "a.json5" both count as migrated once "a.dc" exists, so the two are not
        // read side by side.
        return path != null && isLegacyName(path.getFileName().toString()) && Files.exists(migratedPath(path));
    }

    /**
     * Writes a legacy file's content (read leniently: comments, unquoted keys, single quotes) as
     * JSON to the .dc beside it and returns that path; the legacy file stays. Anything else, or
     * any failure, gives the path unchanged.
     */
    public static Path migrateLegacy(Path path, Gson gson) {
        if (path == null || !isLegacyName(path.getFileName().toString())) {
            return path;
        }
        try (Reader reader = Files.newBufferedReader(path)) {
            // A top-level array or primitive is not migrated; the legacy path is returned.
            JsonElement element = JsonParser.parseReader(reader);
            if (!element.isJsonObject()) {
                return path;
            }
            Path target = migratedPath(path);
            // Overwrites any .dc of the same stem, so of a.json and a.json5 the one migrated last
            // decides a.dc.
            Files.writeString(target, gson.toJson(element));
            return target;
        } catch (Exception e) {
            return path;
        }
    }

    /**
     * Strips .dc, .json or .json5, ignoring case: "site.JSON" gives "site".
     */
    public static String stripJsonExtension(String fileName) {
        if (fileName == null) {
            return null;
        }
        String lower = fileName.toLowerCase(Locale.ROOT);
        for (String ext : new String[] {".json5", ".json", ".dc"}) {
            if (lower.endsWith(ext)) {
                // Cuts the original string, so "Site.JSON5" keeps its case and gives "Site".
                return fileName.substring(0, fileName.length() - ext.length());
            }
        }
        return fileName;
    }

    private static boolean isLegacyName(String fileName) {
        // A null name counts as not legacy instead of throwing.
        String lower = fileName == null ? "" : fileName.toLowerCase(Locale.ROOT);
        return lower.endsWith(".json") || lower.endsWith(".json5");
    }

    private static Path migratedPath(Path path) {
        // The new name keeps the stem's case: "Mods.JSON" gives "Mods.dc".
        return path.resolveSibling(stripJsonExtension(path.getFileName().toString()) + ".dc");
    }
}
