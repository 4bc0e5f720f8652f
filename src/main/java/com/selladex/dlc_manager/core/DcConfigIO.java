package com.selladex.dlc_manager.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;

/**
 * Reads and writes .dc files: "key = value" lines (top level before the first header), "[section]"
 * headers ("[a.b]" nests), "#" comments. A value starting with a quote, "[" or "{" is a lenient
 * JSON literal and may run over several lines; true and false are booleans; any other text stays
 * a string, so "1.10" is not turned into a number. A file whose first character is "{" is JSON.
 */
public final class DcConfigIO {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    public enum Layout {
        GENERIC,
        /** GENERIC, plus the keys of [basic] copied to the root where the root lacks them. */
        DLC_STRUCTURED
    }

    private DcConfigIO() {
    }

    public static boolean isDc(Path path) {
        return path != null && path.getFileName() != null
                && path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".dc");
    }

    /**
     * Null when the file cannot be read or its JSON is invalid.
     */
    public static JsonObject read(Path file, Layout layout) {
        JsonObject root;
        try {
            root = parse(Files.readString(file));
        } catch (IOException | RuntimeException e) {
            return null;
        }
        JsonObject basic = JsonCaseUtil.getObjectIgnoreCase(root, "basic");
        if (root != null && basic != null && layout == Layout.DLC_STRUCTURED) {
            for (Map.Entry<String, JsonElement> entry : basic.entrySet()) {
                // A root key, matched case-insensitively, wins over the same key in [basic].
                if (!JsonCaseUtil.hasIgnoreCase(root, entry.getKey())) {
                    // Copied so the root and [basic] do not share one element.
                    root.add(entry.getKey(), entry.getValue().deepCopy());
                }
            }
        }
        return root;
    }

    /**
     * Never throws. Lines that are neither blank, comment, header nor "key = value" are ignored;
     * only a JSON file that does not parse gives null.
     */
    public static JsonObject parse(String text) {
        // Every BOM is removed, so a leading one neither hides a "{" nor sticks to the first key.
        String source = text == null ? "" : text.replace("\uFEFF", "");
        if (source.stripLeading().startsWith("{")) {
            JsonElement element = parseJson(source);
            return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
        }
        JsonObject root = new JsonObject();
        JsonObject section = root;
        // The limit -1 keeps trailing empty lines.
        String[] lines = source.split("\\R", -1);
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("[") && line.endsWith("]")) {
                // Each header starts again from the root, so "[a.b]" after "[a]" gives a.b, not
                // a.a.b.
                section = root;
                for (String name : line.substring(1, line.length() - 1).split("\\.")) {
                    JsonObject child = JsonCaseUtil.getObjectIgnoreCase(section, name.trim());
                    if (child == null) {
                        child = new JsonObject();
                        section.add(name.trim(), child);
                    }
                    section = child;
                }
                continue;
            }
            int eq = line.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            String key = line.substring(0, eq).trim();
            // A quoted key is read as a JSON string, so its escapes are decoded.
            JsonElement quoted = key.startsWith("\"") ? parseJson(key) : null;
            if (quoted != null && quoted.isJsonPrimitive()) {
                key = quoted.getAsString();
            }
            String value = line.substring(eq + 1).trim();
            JsonElement parsed = null;
            if (value.startsWith("\"") || value.startsWith("[") || value.startsWith("{")) {
                // A literal that does not close on its line takes the following lines too.
                StringBuilder literal = new StringBuilder(value);
                // Tried first on its own line; if no joined text ever parses, the value stays a
                // plain string and later lines are read normally.
                for (int j = i; parsed == null && j < lines.length; j++) {
                    if (j > i) {
                        literal.append('\n').append(lines[j]);
                    }
                    parsed = parseJson(literal.toString());
                    if (parsed != null) {
                        i = j;
                    }
                }
            }
            if (parsed == null) {
                // Only lowercase true and false; "True" stays a string.
                parsed = value.equals("true") || value.equals("false")
                        ? new JsonPrimitive(Boolean.parseBoolean(value)) : new JsonPrimitive(value);
            }
            section.add(key, parsed);
        }
        return root;
    }

    /**
     * Writes the same format back: top-level values first, then one [section] per object, nested
     * objects under dotted headers. Values are JSON literals. Failures are silent.
     */
    public static void write(Path file, JsonObject root) {
        StringBuilder out = new StringBuilder();
        writeSection(out, null, root == null ? new JsonObject() : root);
        try {
            if (file.getParent() != null) {
                Files.createDirectories(file.getParent());
            }
            Files.writeString(file, out.toString());
        } catch (IOException ignored) {
        }
    }

    private static void writeSection(StringBuilder out, String name, JsonObject obj) {
        if (name != null) {
            out.append(out.length() > 0 ? "\n[" : "[").append(name).append("]\n");
        }
        for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
            // Plain values go before any child header; written after it, they would be read back
            // into the child section.
            if (!entry.getValue().isJsonObject()) {
                // Other keys are quoted, so one starting with "#" or "[" is not read back as a
                // comment or header.
                String key = entry.getKey().matches("[\\w./-]+") ? entry.getKey() : GSON.toJson(entry.getKey());
                // Strings are always quoted, so a string "true" reads back as a string, not a
                // boolean.
                out.append(key).append(" = ").append(GSON.toJson(entry.getValue())).append('\n');
            }
        }
        for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
            if (entry.getValue().isJsonObject()) {
                writeSection(out, name == null ? entry.getKey() : name + "." + entry.getKey(), entry.getValue().getAsJsonObject());
            }
        }
    }

    /**
     * Lenient JSON that must use up the whole text (comments aside); null otherwise.
     */
    private static JsonElement parseJson(String text) {
        try {
            JsonReader reader = new JsonReader(new StringReader(text));
            reader.setLenient(true);
            JsonElement element = JsonParser.parseReader(reader);
            // Text left over, as in "a" b, gives null rather than "a".
            return reader.peek() == JsonToken.END_DOCUMENT ? element : null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
