package com.selladex.dlc_manager.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.Map;

/**
 * Gson lookups that ignore the case of the key. An exact match wins, then the first key that
 * differs only in case. A null object or key gives null (or the fallback).
 */
public final class JsonCaseUtil {
    private JsonCaseUtil() {
    }

    /**
     * A key that is present with a JSON null gives JsonNull, never Java null, so this agrees with
     * hasIgnoreCase.
     */
    public static JsonElement getIgnoreCase(JsonObject obj, String key) {
        if (obj == null || key == null) {
            return null;
        }
        // The exact lookup runs first. When both "Type" and "type" exist, asking for "type" never
        // gets "Type".
        JsonElement exact = obj.get(key);
        if (exact != null) {
            return exact;
        }
        // With several case variants and no exact match, the first in Gson's insertion order wins,
        // which is the order keys were read.
        for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(key)) {
                return entry.getValue();
            }
        }
        return null;
    }

    public static boolean hasIgnoreCase(JsonObject obj, String key) {
        return getIgnoreCase(obj, key) != null;
    }

    public static JsonObject getObjectIgnoreCase(JsonObject obj, String key) {
        JsonElement element = getIgnoreCase(obj, key);
        // A key holding a string or array gives null here, the same as a missing key.
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    public static JsonArray getArrayIgnoreCase(JsonObject obj, String key) {
        JsonElement element = getIgnoreCase(obj, key);
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : null;
    }

    /**
     * Numbers and booleans come back as text; a missing key, JSON null, object or array gives null.
     */
    public static String getStringIgnoreCase(JsonObject obj, String key) {
        JsonElement element = getIgnoreCase(obj, key);
        return element != null && element.isJsonPrimitive() ? element.getAsString() : null;
    }

    /**
     * Accepts JSON booleans and the strings "true" and "false" in any case.
     */
    public static boolean getBooleanIgnoreCase(JsonObject obj, String key, boolean fallback) {
        String value = getStringIgnoreCase(obj, key);
        // A value such as "yes", 1 or a missing key is neither, so the fallback is used.
        if ("true".equalsIgnoreCase(value)) {
            return true;
        }
        return "false".equalsIgnoreCase(value) ? false : fallback;
    }

    /**
     * "en_US" and "zh-CN" give "en_us" and "zh_cn". A token that does not look like a language key
     * (letters or digits, one underscore, letters or digits), such as "all", gives null.
     */
    public static String normalizeLangKey(String raw) {
        if (raw == null) {
            return null;
        }
        // Hyphens become underscores before the check, so " EN-us " gives "en_us".
        String key = raw.trim().toLowerCase(Locale.ROOT).replace('-', '_');
        // Exactly one underscore is needed: "zh_hans_cn" and "en" both give null.
        return key.matches("[a-z0-9]+_[a-z0-9]+") ? key : null;
    }
}
