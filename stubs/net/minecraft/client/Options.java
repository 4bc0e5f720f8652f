// Stand-in for the client options: the selected language and the selected resource packs. The
// packs are kept in <game>/options.txt, on the line resourcePacks:[...] as the game writes it, so
// that the next start selects them again.
package net.minecraft.client;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.server.packs.repository.PackRepository;
import net.neoforged.fml.loading.FMLPaths;

public class Options {
    private static final Gson GSON = new Gson();
    public String languageCode = "en_us";
    public List<String> resourcePacks = new ArrayList<>();

    /** Keeps the repository's selection as the packs to load at the next start. */
    public void updateResourcePacks(PackRepository repository) {
        resourcePacks = new ArrayList<>(repository.getSelectedIds());
        try {
            // Only this line is written, replacing the whole file.
            Files.writeString(file(), "resourcePacks:" + GSON.toJson(resourcePacks) + "\n");
        } catch (IOException ignored) {
        }
    }

    /** The packs options.txt selects; none without the file. */
    List<String> loadResourcePacks() {
        try {
            for (String line : Files.readAllLines(file())) {
                if (line.startsWith("resourcePacks:")) {
                    resourcePacks = new ArrayList<>(Arrays.asList(GSON.fromJson(line.substring("resourcePacks:".length()), String[].class)));
                }
            }
        } catch (IOException | RuntimeException ignored) {
        }
        return resourcePacks;
    }

    private static Path file() {
        return FMLPaths.GAMEDIR.get().resolve("options.txt");
    }
}
