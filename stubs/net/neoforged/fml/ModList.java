// Stand-in for NeoForge's ModList: the ids of the loaded mods, which the host (the example or a
// test) registers as it loads them.
package net.neoforged.fml;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Set<String> loaded = ConcurrentHashMap.newKeySet();

    private ModList() {
    }

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return modId != null && loaded.contains(modId);
    }

    /** Host side: marks a mod as loaded. */
    public void addLoaded(String modId) {
        loaded.add(modId);
    }

    /** Host side: unloads a mod again. */
    public void removeLoaded(String modId) {
        loaded.remove(modId);
    }
}
