package com.selladex.dlc_manager.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.selladex.dlc_manager.client.remote.DlcRedirectLoader;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Reads the item .dc files under a DLC root's info folder. Each describes one package:
 * [basic] identifier, file_name, type; and, at the top level or in [basic], appliedTarget,
 * AllowEnableByAll, isHidden, inList, alarm, dependencies, conflicts, files, RedirectUrl; sections
 * [DisplayName] and [tips] (or [tip]) map language keys to text.
 */
public class DlcTooltipLoader {
    /**
     * Keyed by the bare file_name; when two files name the same file, the last one read wins.
     * Files without a file_name, such as info/version.dc, are not items.
     */
    public Map<String, TooltipData> loadTooltips(Path dlcRoot) {
        // A missing info folder gives an empty map rather than an error.
        Map<String, TooltipData> tooltips = new HashMap<>();
        Path infoDir = dlcRoot.resolve("info");
        if (!Files.isDirectory(infoDir)) {
            return tooltips;
        }
        // An IOException ends the loop; entries already put stay in the returned map.
        try (Stream<Path> stream = Files.walk(infoDir)) {
            // Sorted so that, when several files name the same file_name, the last in path order
            // wins the same way on every run.
            for (Path file : stream.filter(DcConfigIO::isDc).sorted().toList()) {
                JsonObject obj = DcConfigIO.read(file, DcConfigIO.Layout.DLC_STRUCTURED);
                String fileName = JsonCaseUtil.getStringIgnoreCase(obj, "file_name");
                // The key is trimmed, so " a.jar " and "a.jar" are the same item and the later one
                // replaces the earlier.
                if (fileName != null && !fileName.isBlank()) {
                    tooltips.put(fileName.trim(), new TooltipData(obj));
                }
            }
        } catch (IOException ignored) {
        }
        return tooltips;
    }

    public static class TooltipData {
        private final JsonObject obj;
        private final String typeRaw;
        private final DlcType type;

        TooltipData(JsonObject obj) {
            this.obj = obj;
            this.typeRaw = JsonCaseUtil.getStringIgnoreCase(obj, "type");
            // Matched trimmed and case-blind, so " Data_Pack " gives DATA_PACK. Any other word
            // leaves type null, which isTypeValid reports.
            this.type = typeRaw == null ? null : switch (typeRaw.trim().toLowerCase(Locale.ROOT)) {
                case "mod" -> DlcType.MOD;
                case "resourcepack", "resource_pack" -> DlcType.RESOURCE_PACK;
                case "datapack", "data_pack" -> DlcType.DATA_PACK;
                case "tacz", "tacz_pack" -> DlcType.TACZ_PACK;
                // "config" also maps to UNKNOWN; only isConfigType tells it apart.
                case "others", "other", "unknown", "config" -> DlcType.UNKNOWN;
                default -> null;
            };
        }

        /** Extra files of a multi-file package, relative to the DLC root. */
        public List<String> getFileNames() {
            return list(JsonCaseUtil.getIgnoreCase(obj, "files"));
        }

        public boolean isTypeValid() {
            return type != null;
        }

        public DlcType getType() {
            return type;
        }

        /** "config" is UNKNOWN with this flag. */
        public boolean isConfigType() {
            return typeRaw != null && typeRaw.trim().equalsIgnoreCase("config");
        }

        public String getIdentifier() {
            return JsonCaseUtil.getStringIgnoreCase(obj, "identifier");
        }

        /** As written: a trailing slash marks a folder target. */
        public String getAppliedTargetRaw() {
            return JsonCaseUtil.getStringIgnoreCase(obj, "appliedTarget");
        }

        public Map<String, String> getTips() {
            JsonObject tips = JsonCaseUtil.getObjectIgnoreCase(obj, "tips");
            // [tips] wins only when it is an object. A [tips] holding a string or array falls back
            // to [tip].
            return DlcRedirectLoader.readLocalized(tips != null ? tips : JsonCaseUtil.getObjectIgnoreCase(obj, "tip"));
        }

        public Map<String, String> getDisplayName() {
            return DlcRedirectLoader.readLocalized(JsonCaseUtil.getObjectIgnoreCase(obj, "DisplayName"));
        }

        public boolean isInList() {
            // A missing value, or one that is neither true nor false, such as "yes", counts as
            // true.
            return JsonCaseUtil.getBooleanIgnoreCase(obj, "inList", true);
        }

        public boolean isHidden() {
            return JsonCaseUtil.getBooleanIgnoreCase(obj, "isHidden", false);
        }

        public boolean isAlarm() {
            return JsonCaseUtil.getBooleanIgnoreCase(obj, "alarm", false);
        }

        public boolean AllowEnableByAll() {
            // Defaults to true, like inList; isHidden and alarm default to false.
            return JsonCaseUtil.getBooleanIgnoreCase(obj, "AllowEnableByAll", true);
        }

        public List<String> getDependencies() {
            return list(JsonCaseUtil.getIgnoreCase(obj, "dependencies"));
        }

        public List<String> getConflicts() {
            return list(JsonCaseUtil.getIgnoreCase(obj, "conflicts"));
        }

        public String getRedirectUrl() {
            return JsonCaseUtil.getStringIgnoreCase(obj, "RedirectUrl");
        }

        /** An array or a comma-separated string, trimmed; blank entries are dropped. */
        public static List<String> list(JsonElement element) {
            // A string "a, b,,c" gives [a, b, c]. It is split on commas here, then trimmed and
            // cleared of blanks below.
            JsonArray array = element != null && element.isJsonArray() ? element.getAsJsonArray() : new JsonArray();
            if (element != null && element.isJsonPrimitive()) {
                for (String part : element.getAsString().split(",")) {
                    array.add(part);
                }
            }
            List<String> values = new ArrayList<>();
            for (JsonElement entry : array) {
                // Objects, arrays and JSON nulls inside the array are skipped; a number entry such
                // as 3 gives "3".
                if (entry.isJsonPrimitive() && !entry.getAsString().isBlank()) {
                    values.add(entry.getAsString().trim());
                }
            }
            return values;
        }
    }
}
