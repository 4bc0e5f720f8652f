// Stand-in for the game's Language: en_us, read from every assets/<namespace>/lang/en_us.json in
// the class loader's folders, over the few vanilla keys the mod uses.
package net.minecraft.locale;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public final class Language {
    private static final Language INSTANCE = new Language();
    /**
     * Only these two vanilla keys are built in, so another vanilla key gives back the key itself
     * unless a file here has it; the game knows every vanilla text.
     */
    private final Map<String, String> table = new HashMap<>(Map.of("gui.back", "Back", "gui.cancel", "Cancel"));

    private Language() {
        try {
            for (URL root : Collections.list(Language.class.getClassLoader().getResources("assets"))) {
                List<Path> namespaces;
                try (Stream<Path> list = Files.list(Path.of(root.toURI()))) {
                    namespaces = list.toList();
                }
                for (Path namespace : namespaces) {
                    Path file = namespace.resolve("lang/en_us.json");
                    if (Files.isRegularFile(file)) {
                        load(Files.newInputStream(file));
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("cannot read the language files", e);
        }
    }

    public static Language getInstance() {
        return INSTANCE;
    }

    /** The text for the key, or the key itself when no file has it. */
    public String getOrDefault(String key) {
        return table.getOrDefault(key, key);
    }

    private void load(InputStream in) throws IOException {
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonParser.parseReader(reader).getAsJsonObject().entrySet()
                    .forEach(entry -> table.put(entry.getKey(), entry.getValue().getAsString()));
        }
    }
}
