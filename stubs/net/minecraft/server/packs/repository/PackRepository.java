// Stand-in for the game's pack repository: the packs found in its folder, as "file/<name>", and
// the selected ones, by id. reload() looks at the folder again.
package net.minecraft.server.packs.repository;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Stream;

public class PackRepository {
    private final Map<String, Pack> available = new LinkedHashMap<>();
    private final Set<String> selected = new LinkedHashSet<>();
    private final Supplier<Path> folder;

    /** The folder is asked for at each reload, as the game directory may change. */
    public PackRepository(Supplier<Path> folder) {
        this.folder = folder;
    }

    public synchronized void reload() {
        available.clear();
        Path dir = folder.get();
        if (Files.isDirectory(dir)) {
            try (Stream<Path> stream = Files.list(dir)) {
                // Every entry becomes a pack here; the game takes only folders and zip files that
                // hold a pack.mcmeta.
                stream.forEach(path -> {
                    String id = "file/" + path.getFileName();
                    available.put(id, new Pack(id));
                });
            } catch (IOException ignored) {
            }
        }
        selected.retainAll(available.keySet());
    }

    public synchronized Collection<String> getAvailableIds() {
        return List.copyOf(available.keySet());
    }

    public synchronized Collection<String> getSelectedIds() {
        return List.copyOf(selected);
    }

    public synchronized boolean isAvailable(String id) {
        return available.containsKey(id);
    }

    public synchronized Pack getPack(String id) {
        return available.get(id);
    }

    public synchronized void setSelected(Collection<String> ids) {
        selected.clear();
        for (String id : ids) {
            if (available.containsKey(id)) {
                selected.add(id);
            }
        }
    }
}
