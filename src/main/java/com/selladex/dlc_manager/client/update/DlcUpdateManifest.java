/*
 * Turns a DLC update manifest file into a tree of plain value objects. load reads the file, using
 * the text parser for non-JSON ".dc" files and lenient Gson for everything else. fromJsonObject
 * then hands each top-level section to its own private static parser. Those parsers build the
 * version info, the file operations (delete, add, move, text modify), the per-mod update sources,
 * the localized changelog and the self-update flag. Entries with the wrong shape, blank keys or
 * missing required values are mostly dropped or given a default instead of failing the whole
 * manifest. Only an unreadable or unparsable file, or a null root, yields null.
 */
package com.selladex.dlc_manager.client.update;

import com.selladex.dlc_manager.core.JsonCaseUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parsed manifest. Instances come from load or fromJsonObject, which fill every field. A bare new
 * instance leaves version and fileOps null.
 */
public class DlcUpdateManifest {
    private static final Gson GSON = new GsonBuilder().create();
    /**
     * Non-greedy match of one quoted "key": "value" pair on a single line. normalizeFind keeps
     * only the last such pair in a find string.
     */
    private static final Pattern LAST_JSON_PAIR =
        Pattern.compile("\".*?\"\\s*:\\s*\".*?\"");

    private VersionInfo version;
    private FileOps fileOps;
    private boolean hidden;
    private boolean updateDLCM;
    private String updateDLCMVersion;
    /**
     * Keys are language keys as normalized by JsonCaseUtil.normalizeLangKey. Insertion order is
     * kept so resolveChangelog can fall back to the first entry.
     */
    private Map<String, String> changelog = new LinkedHashMap<>();
    private UpdateOps updateOps = new UpdateOps();

    /**
     * Returns null for a null or missing path and for any IO or JSON parse failure, so callers
     * must null-check rather than catch.
     */
    public static DlcUpdateManifest load(Path manifestFile) {
        if (manifestFile == null || !Files.exists(manifestFile)) return null;
        JsonObject obj = null;
        String fileName = manifestFile.getFileName() == null
            ? ""
            : manifestFile.getFileName().toString().toLowerCase(Locale.ROOT);
        // A ".dc" file holding a JSON object (its first non-blank character is "{") is read as
        // strict JSON. Any other ".dc" text goes to DlcUpdateDcParser. If that parser returns
        // null, the lenient JSON read below still gets a try.
        if (fileName.endsWith(".dc")) {
            try {
                String text = Files.readString(manifestFile);
                String trimmed = text == null ? "" : text.stripLeading();
                if (trimmed.startsWith("{")) {
                    obj = GSON.fromJson(trimmed, JsonObject.class);
                } else {
                    obj = DlcUpdateDcParser.parse(text);
                }
            } catch (IOException | JsonParseException ignored) {
                return null;
            }
        }
        // Reached for every non-".dc" file and for ".dc" files that produced no object. Lenient
        // mode lets Gson accept relaxed syntax such as comments and unquoted names.
        if (obj == null) {
            try (Reader reader = Files.newBufferedReader(manifestFile)) {
                JsonReader jsonReader = new JsonReader(reader);
                jsonReader.setLenient(true);
                obj = GSON.fromJson(jsonReader, JsonObject.class);
            } catch (IOException | JsonParseException ignored) {
                return null;
            }
        }
        return fromJsonObject(obj);
    }

    /**
     * Builds the manifest in a fixed order. The top-level changelog is read first, and the one
     * nested under "file" is used only when the top-level one gives no entries.
     */
    public static DlcUpdateManifest fromJsonObject(JsonObject obj) {
        if (obj == null) return null;
        DlcUpdateManifest manifest = new DlcUpdateManifest();
        manifest.version = parseVersion(JsonCaseUtil.getObjectIgnoreCase(obj, "version"));
        manifest.hidden = getBoolean(obj, "isHidden", false);
        UpdateDLCMConfig updateDLCMConfig = parseUpdateDLCM(JsonCaseUtil.getIgnoreCase(obj, "UpdateDLCM"));
        manifest.updateDLCM = updateDLCMConfig.enabled;
        manifest.updateDLCMVersion = updateDLCMConfig.version;
        JsonObject fileObj = JsonCaseUtil.getObjectIgnoreCase(obj, "file");
        manifest.fileOps = parseFileOps(fileObj);
        manifest.updateOps = parseUpdateOps(JsonCaseUtil.getIgnoreCase(obj, "update"));
        manifest.changelog = parseChangelog(JsonCaseUtil.getIgnoreCase(obj, "changelog"));
        if ((manifest.changelog == null || manifest.changelog.isEmpty()) && fileObj != null) {
            if (JsonCaseUtil.hasIgnoreCase(fileObj, "changelog")) {
                manifest.changelog = parseChangelog(JsonCaseUtil.getIgnoreCase(fileObj, "changelog"));
            }
        }
        return manifest;
    }

    public VersionInfo getVersion() { return version; }
    public FileOps getFileOps() { return fileOps; }
    public boolean isHidden() { return hidden; }
    public boolean isUpdateDLCM() { return updateDLCM; }
    public String getUpdateDLCMVersion() { return updateDLCMVersion; }
    public Map<String, String> getChangelog() { return changelog == null ? Map.of() : changelog; }
    public UpdateOps getUpdateOps() { return updateOps; }

    /**
     * Lookup order is: the normalized requested language, then "en_us", then the first entry
     * inserted. For example, with entries {de_de, fr_fr} and a request for ja_jp, neither of the
     * first two keys is present, so the de_de text is returned. An empty or null map gives "".
     */
    public String resolveChangelog(String lang) {
        if (changelog == null || changelog.isEmpty()) return "";
        String key = JsonCaseUtil.normalizeLangKey(lang);
        if (key != null && changelog.containsKey(key)) return changelog.get(key);
        if (changelog.containsKey("en_us")) return changelog.get("en_us");
        return changelog.values().stream().findFirst().orElse("");
    }

    /**
     * A missing version object still yields a VersionInfo whose platform is "universal" and whose
     * other fields are null.
     */
    private static VersionInfo parseVersion(JsonObject obj) {
        VersionInfo info = new VersionInfo();
        if (obj == null) return info;
        info.platform = normalizePlatform(getString(obj, "platform"));
        info.base = getString(obj, "base");
        info.baseNew = getString(obj, "base_new");
        String dlc = getString(obj, "dlc");
        // "dlc" wins over "dlc_old". The older key is read only when "dlc" is absent or blank.
        if (dlc == null || dlc.isBlank()) dlc = getString(obj, "dlc_old");
        info.dlcOld = dlc;
        info.dlcNew = getString(obj, "dlc_new");
        return info;
    }

    /**
     * A bare string becomes the single "en_us" entry. In object form, values that are not
     * primitives or are blank are skipped. Two keys that normalize to the same language keep the
     * later value.
     */
    private static Map<String, String> parseChangelog(JsonElement element) {
        Map<String, String> values = new LinkedHashMap<>();
        if (element == null || element.isJsonNull()) return values;
        if (element.isJsonPrimitive()) {
            String raw = element.getAsString();
            if (raw != null && !raw.isBlank()) {
                values.put("en_us", raw);
            }
            return values;
        }
        if (!element.isJsonObject()) return values;
        JsonObject obj = element.getAsJsonObject();
        for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
            if (entry.getValue() == null || !entry.getValue().isJsonPrimitive()) continue;
            String raw = entry.getValue().getAsString();
            if (raw == null || raw.isBlank()) continue;
            values.put(JsonCaseUtil.normalizeLangKey(entry.getKey()), raw);
        }
        return values;
    }

    /**
     * Examples: true gives enabled with no version. "TRUE" gives the same. "false" or "" gives
     * disabled. "1.4.2" gives enabled with version "1.4.2". A number 2 is read as the string "2",
     * so it also enables with version "2". Objects and arrays leave it disabled.
     */
    private static UpdateDLCMConfig parseUpdateDLCM(JsonElement element) {
        UpdateDLCMConfig config = new UpdateDLCMConfig();
        if (element == null || element.isJsonNull()) return config;
        if (!element.isJsonPrimitive()) return config;
        if (element.getAsJsonPrimitive().isBoolean()) {
            config.enabled = element.getAsBoolean();
            return config;
        }
        String raw = element.getAsString();
        if (raw == null) return config;
        String value = raw.trim();
        if (value.isBlank() || "false".equalsIgnoreCase(value)) return config;
        if ("true".equalsIgnoreCase(value)) {
            config.enabled = true;
            return config;
        }
        config.enabled = true;
        config.version = value;
        return config;
    }

    /**
     * Always returns a FileOps, possibly with empty collections, so callers can iterate without
     * null checks.
     */
    private static FileOps parseFileOps(JsonObject obj) {
        FileOps ops = new FileOps();
        if (obj == null) return ops;

        if (JsonCaseUtil.hasIgnoreCase(obj, "del")) {
            // "del" may be a single string or an array; see readStringArray.
            ops.del.addAll(readStringArray(JsonCaseUtil.getIgnoreCase(obj, "del")));
        }
        if (JsonCaseUtil.hasIgnoreCase(obj, "add")) {
            JsonElement addEl = JsonCaseUtil.getIgnoreCase(obj, "add");
            if (addEl != null && addEl.isJsonObject()) {
                JsonObject addObj = addEl.getAsJsonObject();
                for (Map.Entry<String, JsonElement> entry : addObj.entrySet()) {
                    String key = entry.getKey();
                    // A key ending in "/" marks a directory source (see parseAddEntry). Values
                    // that are not objects are dropped.
                    if (key == null || key.isBlank()) continue;
                    AddEntry addEntry = parseAddEntry(key, entry.getValue());
                    if (addEntry != null) {
                        ops.add.put(key, addEntry);
                    }
                }
            }
        }
        if (JsonCaseUtil.hasIgnoreCase(obj, "move")) {
            JsonElement moveEl = JsonCaseUtil.getIgnoreCase(obj, "move");
            if (moveEl != null && moveEl.isJsonObject()) {
                JsonObject moveObj = moveEl.getAsJsonObject();
                for (Map.Entry<String, JsonElement> entry : moveObj.entrySet()) {
                    String from = entry.getKey();
                    if (from == null || from.isBlank()) continue;
                    JsonElement value = entry.getValue();
                    // A move needs a non-blank string target. Objects, arrays and blank targets
                    // drop the entry.
                    if (value == null || !value.isJsonPrimitive()) continue;
                    String to = value.getAsString();
                    if (to != null && !to.isBlank()) {
                        ops.move.put(from, to);
                    }
                }
            }
        }
        // Two shapes are accepted. The object form maps a target path to one find/replace object
        // or to an array of them. The array form lists objects that each carry their own "path".
        // In both forms the resulting entries are appended to one list in source order.
        if (JsonCaseUtil.hasIgnoreCase(obj, "modify")) {
            JsonElement modEl = JsonCaseUtil.getIgnoreCase(obj, "modify");
            if (modEl.isJsonObject()) {
                JsonObject modObj = modEl.getAsJsonObject();
                for (Map.Entry<String, JsonElement> entry : modObj.entrySet()) {
                    JsonElement value = entry.getValue();
                    if (value != null && value.isJsonArray()) {
                        JsonArray array = value.getAsJsonArray();
                        for (JsonElement el : array) {
                            ModifyEntry modifyEntry = parseModifyEntry(entry.getKey(), el);
                            if (modifyEntry != null) {
                                ops.modify.add(modifyEntry);
                            }
                        }
                    } else {
                        ModifyEntry modifyEntry = parseModifyEntry(entry.getKey(), value);
                        if (modifyEntry != null) {
                            ops.modify.add(modifyEntry);
                        }
                    }
                }
            } else if (modEl.isJsonArray()) {
                JsonArray modArr = modEl.getAsJsonArray();
                for (JsonElement el : modArr) {
                    // Non-object array items, and objects with no usable "path", are skipped.
                    if (!el.isJsonObject()) continue;
                    JsonObject modObj = el.getAsJsonObject();
                    String path = getString(modObj, "path");
                    if (path == null || path.isBlank()) continue;
                    ModifyEntry modifyEntry = parseModifyEntry(path, modObj);
                    if (modifyEntry != null) {
                        ops.modify.add(modifyEntry);
                    }
                }
            }
        }
        return ops;
    }

    /**
     * The "info", "remote" and "required" sections share one entry format. Sections that are
     * missing or are not objects leave their map empty.
     */
    private static UpdateOps parseUpdateOps(JsonElement element) {
        UpdateOps ops = new UpdateOps();
        if (element == null || element.isJsonNull() || !element.isJsonObject()) return ops;
        JsonObject obj = element.getAsJsonObject();
        JsonObject infoObj = JsonCaseUtil.getObjectIgnoreCase(obj, "info");
        if (infoObj != null) {
            for (Map.Entry<String, JsonElement> entry : infoObj.entrySet()) {
                String key = entry.getKey();
                if (key == null || key.isBlank()) continue;
                UpdateEntry updateEntry = parseUpdateEntry(entry.getValue());
                if (updateEntry != null) {
                    ops.info.put(key, updateEntry);
                }
            }
        }
        JsonObject remoteObj = JsonCaseUtil.getObjectIgnoreCase(obj, "remote");
        if (remoteObj != null) {
            for (Map.Entry<String, JsonElement> entry : remoteObj.entrySet()) {
                String key = entry.getKey();
                if (key == null || key.isBlank()) continue;
                UpdateEntry updateEntry = parseUpdateEntry(entry.getValue());
                if (updateEntry != null) {
                    ops.remote.put(key, updateEntry);
                }
            }
        }
        JsonObject requiredObj = JsonCaseUtil.getObjectIgnoreCase(obj, "required");
        if (requiredObj != null) {
            for (Map.Entry<String, JsonElement> entry : requiredObj.entrySet()) {
                String key = entry.getKey();
                if (key == null || key.isBlank()) continue;
                UpdateEntry updateEntry = parseUpdateEntry(entry.getValue());
                if (updateEntry != null) {
                    ops.required.put(key, updateEntry);
                }
            }
        }
        return ops;
    }

    /**
     * Example: {"modrinth":"abc","download":{"url":"u","size":3},"directUrl":"d"} gives modrinth
     * "abc" and the fields download.url, download.size and download.directUrl. Returns null when
     * there is no curseforge id, no modrinth id and no other field.
     */
    private static UpdateEntry parseUpdateEntry(JsonElement element) {
        if (element == null || element.isJsonNull() || !element.isJsonObject()) return null;
        JsonObject obj = element.getAsJsonObject();
        String curseforge = getString(obj, "curseforge");
        String modrinth = getString(obj, "modrinth");
        JsonElement directUrl = JsonCaseUtil.getIgnoreCase(obj, "directUrl");
        Map<String, JsonElement> extraFields = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
            String key = entry.getKey();
            if (key == null || key.isBlank()) continue;
            // These names are skipped in any letter case so they are not duplicated among the
            // flattened fields.
            if ("curseforge".equalsIgnoreCase(key) || "modrinth".equalsIgnoreCase(key) || "directUrl".equalsIgnoreCase(key)) {
                continue;
            }
            flattenUpdateField(key, entry.getValue(), extraFields);
        }
        // A nested download.directUrl already found wins over the top-level directUrl. deepCopy
        // keeps the stored value independent of the source tree.
        if (directUrl != null && !extraFields.containsKey("download.directUrl")) {
            extraFields.put("download.directUrl", directUrl.deepCopy());
        }
        if ((curseforge == null || curseforge.isBlank()) && (modrinth == null || modrinth.isBlank()) && extraFields.isEmpty()) {
            return null;
        }
        UpdateEntry entry = new UpdateEntry();
        entry.curseforge = curseforge;
        entry.modrinth = modrinth;
        entry.fields.putAll(extraFields);
        return entry;
    }

    /**
     * Nested objects become dot-joined keys, for example a.b.c. Arrays and primitives are stored
     * whole, an empty object is stored as an empty object, and null is stored as JsonNull.
     * putIfAbsent makes the first value written for a key win.
     */
    private static void flattenUpdateField(String key, JsonElement value, Map<String, JsonElement> out) {
        if (key == null || key.isBlank() || out == null) return;
        if (value == null || value.isJsonNull()) {
            out.putIfAbsent(key, JsonNull.INSTANCE);
            return;
        }
        if (!value.isJsonObject()) {
            out.putIfAbsent(key, value.deepCopy());
            return;
        }
        JsonObject obj = value.getAsJsonObject();
        if (obj.entrySet().isEmpty()) {
            out.putIfAbsent(key, new JsonObject());
            return;
        }
        for (Map.Entry<String, JsonElement> child : obj.entrySet()) {
            String childKey = child.getKey();
            if (childKey == null || childKey.isBlank()) continue;
            flattenUpdateField(key + "." + childKey, child.getValue(), out);
        }
    }

    /**
     * The JSON key is the source path. Override defaults to TRUE when the "override" field is
     * absent.
     */
    private static AddEntry parseAddEntry(String key, JsonElement element) {
        if (element == null || !element.isJsonObject()) return null;
        JsonObject obj = element.getAsJsonObject();
        AddEntry entry = new AddEntry();
        entry.sourcePath = key;
        entry.appliedTarget = getString(obj, "appliedTarget");
        entry.overrideMode = parseOverride(JsonCaseUtil.getIgnoreCase(obj, "override"));
        entry.sourceIsDir = key != null && key.endsWith("/");
        return entry;
    }

    /**
     * Needs both find and replace to come back non-null; an empty replace string is still kept.
     * "which" defaults to all occurrences.
     */
    private static ModifyEntry parseModifyEntry(String path, JsonElement element) {
        if (path == null || path.isBlank()) return null;
        if (element == null || !element.isJsonObject()) return null;
        JsonObject obj = element.getAsJsonObject();
        String find = getString(obj, "find");
        String replace = getString(obj, "replace");
        if (find == null || replace == null) return null;
        ModifyEntry entry = new ModifyEntry();
        entry.targetPath = path;
        entry.find = find;
        entry.replace = replace;
        entry.which = parseWhich(JsonCaseUtil.getIgnoreCase(obj, "which"));
        entry.normalizedFind = normalizeFind(find);
        return entry;
    }

    /**
     * Example: find = "a": "1", "b": "2" (with the quotes). The pattern matches "a": "1" and then
     * "b": "2", so the result is "b": "2". With no quoted pair at all, the whole find is returned
     * trimmed.
     */
    private static String normalizeFind(String find) {
        if (find == null) return null;
        Matcher matcher = LAST_JSON_PAIR.matcher(find);
        String last = null;
        while (matcher.find()) {
            last = matcher.group();
        }
        if (last == null || last.isBlank()) return find.trim();
        return last.trim();
    }

    /**
     * Only "all", "none" and "false" (any case, trimmed) or a boolean false change the mode.
     * Anything else, including "true", unknown words, objects and arrays, yields TRUE.
     */
    private static OverrideMode parseOverride(JsonElement element) {
        if (element == null || element.isJsonNull()) return OverrideMode.TRUE;
        if (element.isJsonPrimitive()) {
            if (element.getAsJsonPrimitive().isBoolean()) {
                return element.getAsBoolean() ? OverrideMode.TRUE : OverrideMode.FALSE;
            }
            String raw = element.getAsString();
            if (raw == null) return OverrideMode.TRUE;
            return switch (raw.trim().toLowerCase(Locale.ROOT)) {
                case "all" -> OverrideMode.ALL;
                case "none" -> OverrideMode.NONE;
                case "false" -> OverrideMode.FALSE;
                default -> OverrideMode.TRUE;
            };
        }
        return OverrideMode.TRUE;
    }

    /**
     * A number -1 means the last occurrence, and any other number is a single index. Strings go
     * through parseWhichString. Anything unparsable falls back to all.
     */
    private static WhichSpec parseWhich(JsonElement element) {
        if (element == null || element.isJsonNull()) return WhichSpec.all();
        if (element.isJsonPrimitive()) {
            if (element.getAsJsonPrimitive().isNumber()) {
                int value = element.getAsInt();
                return value == -1 ? WhichSpec.last() : WhichSpec.indexes(List.of(value));
            }
            String raw = element.getAsString();
            if (raw == null) return WhichSpec.all();
            return parseWhichString(raw);
        }
        if (element.isJsonArray()) {
            List<Integer> indexes = new ArrayList<>();
            boolean last = false;
            // Examples: [0, 2] gives indexes [0, 2]. ["1,3", 5] gives [1, 3, 5]. [0, -1] gives
            // last, because once -1 or "last" appears the collected indexes are dropped. Any item
            // that reads as "all" returns all at once.
            for (JsonElement child : element.getAsJsonArray()) {
                if (child == null || child.isJsonNull() || !child.isJsonPrimitive()) continue;
                if (child.getAsJsonPrimitive().isNumber()) {
                    int value = child.getAsInt();
                    if (value == -1) {
                        last = true;
                    } else {
                        indexes.add(value);
                    }
                } else {
                    WhichSpec spec = parseWhichString(child.getAsString());
                    if (spec.all) return WhichSpec.all();
                    if (spec.last) {
                        last = true;
                    }
                    indexes.addAll(spec.indexes);
                }
            }
            if (last) return WhichSpec.last();
            if (indexes.isEmpty()) return WhichSpec.all();
            return WhichSpec.indexes(indexes);
        }
        return WhichSpec.all();
    }

    /**
     * Case-insensitive and trimmed. Comma-separated numbers become indexes and non-numeric parts
     * are silently skipped, so "x,2" gives [2] and "abc" gives all. A -1 anywhere in the list, as
     * in "1,-1", returns last.
     */
    private static WhichSpec parseWhichString(String raw) {
        if (raw == null) return WhichSpec.all();
        String value = raw.trim().toLowerCase(Locale.ROOT);
        if (value.isBlank() || "all".equals(value)) return WhichSpec.all();
        if ("-1".equals(value) || "last".equals(value)) return WhichSpec.last();
        List<Integer> indexes = new ArrayList<>();
        for (String part : value.split(",")) {
            String trimmed = part.trim();
            if (trimmed.isEmpty()) continue;
            try {
                int num = Integer.parseInt(trimmed);
                if (num == -1) {
                    return WhichSpec.last();
                }
                indexes.add(num);
            } catch (NumberFormatException ignored) {
            }
        }
        if (indexes.isEmpty()) return WhichSpec.all();
        return WhichSpec.indexes(indexes);
    }

    /**
     * Number and boolean primitives are kept as their string text. Nested arrays, objects and
     * nulls inside an array are skipped.
     */
    private static List<String> readStringArray(JsonElement element) {
        List<String> values = new ArrayList<>();
        if (element == null || element.isJsonNull()) return values;
        if (element.isJsonPrimitive()) {
            values.add(element.getAsString());
            return values;
        }
        if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            for (JsonElement el : array) {
                if (el == null || el.isJsonNull()) continue;
                if (el.isJsonPrimitive()) {
                    values.add(el.getAsString());
                }
            }
        }
        return values;
    }

    private static String getString(JsonObject obj, String key) {
        return JsonCaseUtil.getStringIgnoreCase(obj, key);
    }

    private static boolean getBoolean(JsonObject obj, String key, boolean fallback) {
        return JsonCaseUtil.getBooleanIgnoreCase(obj, key, fallback);
    }

    /**
     * Carries the two results of parseUpdateDLCM back to fromJsonObject.
     */
    private static final class UpdateDLCMConfig {
        private boolean enabled;
        private String version;
    }

    /**
     * Trims and lowercases, so " Client " becomes "client". Any value other than client, server or
     * universal maps to "universal".
     */
    private static String normalizePlatform(String value) {
        if (value == null) return "universal";
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        return switch (normalized) {
            case "client", "server", "universal" -> normalized;
            default -> "universal";
        };
    }

    public static class VersionInfo {
        private String platform = "universal";
        private String base;
        private String baseNew;
        private String dlcOld;
        private String dlcNew;

        /**
         * Guards against a blank stored platform as well as null.
         */
        public String getPlatform() { return platform == null || platform.isBlank() ? "universal" : platform; }
        public String getBase() { return base; }
        public String getBaseNew() { return baseNew; }
        public String getDlcOld() { return dlcOld; }
        public String getDlcNew() { return dlcNew; }
    }

    /**
     * Getters hand out the live collections.
     */
    public static class FileOps {
        private final List<String> del = new ArrayList<>();
        private final Map<String, AddEntry> add = new LinkedHashMap<>();
        private final Map<String, String> move = new LinkedHashMap<>();
        private final List<ModifyEntry> modify = new ArrayList<>();

        public List<String> getDel() { return del; }
        public Map<String, AddEntry> getAdd() { return add; }
        public Map<String, String> getMove() { return move; }
        public List<ModifyEntry> getModify() { return modify; }
    }

    public static class UpdateOps {
        private final Map<String, UpdateEntry> info = new LinkedHashMap<>();
        private final Map<String, UpdateEntry> remote = new LinkedHashMap<>();
        private final Map<String, UpdateEntry> required = new LinkedHashMap<>();

        public Map<String, UpdateEntry> getInfo() { return info; }
        public Map<String, UpdateEntry> getRemote() { return remote; }
        public Map<String, UpdateEntry> getRequired() { return required; }
    }

    public static class UpdateEntry {
        private String curseforge;
        private String modrinth;
        /**
         * Extra update data keyed by dotted path, as produced by flattenUpdateField, in source
         * order.
         */
        private final Map<String, JsonElement> fields = new LinkedHashMap<>();

        public String getCurseforge() { return curseforge; }
        public String getModrinth() { return modrinth; }
        public Map<String, JsonElement> getFields() { return fields; }
    }

    public enum OverrideMode { TRUE, FALSE, ALL, NONE }

    public static class AddEntry {
        private String sourcePath;
        private String appliedTarget;
        private OverrideMode overrideMode = OverrideMode.TRUE;
        private boolean sourceIsDir;

        public String getSourcePath() { return sourcePath; }
        public String getAppliedTarget() { return appliedTarget; }
        public OverrideMode getOverrideMode() { return overrideMode; }
        public boolean isSourceDir() { return sourceIsDir; }
    }

    public static class ModifyEntry {
        private String targetPath;
        private String find;
        /**
         * The last quoted key/value pair of find, or the trimmed find when there is none; see
         * normalizeFind.
         */
        private String normalizedFind;
        private String replace;
        private WhichSpec which = WhichSpec.all();

        public String getTargetPath() { return targetPath; }
        public String getFind() { return find; }
        public String getNormalizedFind() { return normalizedFind; }
        public String getReplace() { return replace; }
        public WhichSpec getWhich() { return which; }
    }

    /**
     * Exactly one mode holds: all, last, or an explicit index list. The index list is empty in the
     * first two modes. Only the factories below can create instances.
     */
    public static class WhichSpec {
        private final boolean all;
        private final boolean last;
        private final List<Integer> indexes;

        private WhichSpec(boolean all, boolean last, List<Integer> indexes) {
            this.all = all;
            this.last = last;
            // A null list is stored as an empty list so getIndexes never returns null.
            this.indexes = indexes == null ? List.of() : indexes;
        }

        public static WhichSpec all() { return new WhichSpec(true, false, List.of()); }
        public static WhichSpec last() { return new WhichSpec(false, true, List.of()); }
        public static WhichSpec indexes(List<Integer> indexes) { return new WhichSpec(false, false, indexes); }

        public boolean isAll() { return all; }
        public boolean isLast() { return last; }
        public List<Integer> getIndexes() { return indexes; }
    }
}
