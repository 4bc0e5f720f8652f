/*
 * Holds one redirect configuration: its target URL, the languages it is available in or whether it
 * is hidden, and per-language display names, notices and tips. The loader fills the localized maps
 * through the live maps returned by the getters and sets availability from the raw JSON element.
 * setAvailable both keeps a comma-joined string of that element and parses it into a language set.
 * isAvailableFor and the resolve methods then answer per-language queries. resolveLocalized falls
 * back from the requested language to en_us, then to any stored value.
 */
package com.selladex.dlc_manager.client.remote;

import com.selladex.dlc_manager.core.JsonCaseUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DlcRedirectEntry {
    private Path configPath;
    private String available;
    /**
     * Normalized language keys in insertion order; an empty set means no language restriction.
     */
    private final Set<String> availableLangs = new LinkedHashSet<>();
    private boolean hidden;
    private String redirectUrl;
    private String fallbackName;
    private final Map<String, String> displayNames = new HashMap<>();
    private final Map<String, String> notices = new HashMap<>();
    private final Map<String, String> tips = new HashMap<>();

    public Path getConfigPath() {
        return configPath;
    }

    public void setConfigPath(Path configPath) {
        this.configPath = configPath;
    }

    public String getAvailable() {
        return available;
    }

    /**
     * Clears earlier results first, so a second call replaces the previous availability. A string
     * such as "en_us, zh_cn" and an array ["en_us", "zh_cn"] both add each comma-separated token.
     * An object leaves the set empty and available null.
     */
    public void setAvailable(JsonElement availableElement) {
        availableLangs.clear();
        hidden = false;
        available = stringifyAvailable(availableElement);
        if (availableElement == null || availableElement.isJsonNull()) {
            return;
        }
        if (availableElement.isJsonArray()) {
            readAvailableArray(availableElement.getAsJsonArray());
        } else if (availableElement.isJsonPrimitive()) {
            readAvailableString(availableElement.getAsString());
        }
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }

    public void setFallbackName(String fallbackName) {
        this.fallbackName = fallbackName;
    }

    public Map<String, String> getDisplayNames() {
        return displayNames;
    }

    public Map<String, String> getNotices() {
        return notices;
    }

    public Map<String, String> getTips() {
        return tips;
    }

    public boolean isHidden() {
        return hidden;
    }

    /**
     * An absent or blank value makes the entry visible for every language, and a hidden entry for
     * none. If available was set but no token normalized to a key, the set is empty and the entry
     * is again available everywhere. Otherwise the requested language must normalize to a listed
     * key.
     */
    public boolean isAvailableFor(String lang) {
        if ((available == null || available.isBlank()) && availableLangs.isEmpty()) {
            return true;
        }
        if (isHidden()) {
            return false;
        }
        if (availableLangs.isEmpty()) {
            return true;
        }
        String selected = JsonCaseUtil.normalizeLangKey(lang);
        return selected != null && availableLangs.contains(selected);
    }

    public String resolveDisplayName(String lang) {
        return resolveLocalized(displayNames, lang, fallbackName);
    }

    public String resolveNotice(String lang) {
        return resolveLocalized(notices, lang, "");
    }

    public String resolveTip(String lang) {
        return resolveLocalized(tips, lang, "");
    }

    /**
     * Tries the normalized requested language, then en_us, then whatever value the HashMap yields
     * first, which has no defined order. A null or empty map returns the fallback, with a null
     * fallback turned into an empty string.
     */
    public static String resolveLocalized(Map<String, String> values, String lang, String fallback) {
        if (values == null || values.isEmpty()) {
            return fallback == null ? "" : fallback;
        }
        String normalized = JsonCaseUtil.normalizeLangKey(lang);
        if (normalized != null && values.containsKey(normalized)) {
            return values.get(normalized);
        }
        if (values.containsKey("en_us")) {
            return values.get("en_us");
        }
        return values.values().iterator().next();
    }

    private void readAvailableArray(JsonArray array) {
        for (JsonElement entry : array) {
            if (entry != null && entry.isJsonPrimitive()) {
                readAvailableString(entry.getAsString());
            }
        }
    }

    /**
     * A hidden token marks the entry hidden, drops the languages gathered so far and stops reading
     * this string. Later array elements are still read, but hidden stays true, so isAvailableFor
     * keeps returning false. Tokens that normalize to null are dropped.
     */
    private void readAvailableString(String value) {
        if (value == null) return;
        for (String token : value.split(",")) {
            String lang = token == null ? "" : token.trim();
            if (lang.isEmpty()) continue;
            if ("hidden".equalsIgnoreCase(lang)) {
                hidden = true;
                availableLangs.clear();
                return;
            }
            String normalized = JsonCaseUtil.normalizeLangKey(lang);
            if (normalized != null) {
                availableLangs.add(normalized);
            }
        }
    }

    /**
     * Gives the text kept in available: a primitive as its string, an array as its primitive
     * elements joined with commas (["en_us", "zh_cn"] gives "en_us,zh_cn"), and anything else
     * null.
     */
    private static String stringifyAvailable(JsonElement available) {
        if (available == null || available.isJsonNull()) {
            return null;
        }
        if (available.isJsonPrimitive()) {
            return available.getAsString();
        }
        if (!available.isJsonArray()) {
            return null;
        }
        List<String> values = new ArrayList<>();
        for (JsonElement element : available.getAsJsonArray()) {
            if (element != null && element.isJsonPrimitive()) {
                values.add(element.getAsString());
            }
        }
        return String.join(",", values);
    }
}
