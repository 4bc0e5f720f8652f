// Stand-in for the client options: the selected language and the selected resource packs.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.packs.repository.PackRepository;

public class Options {
    public String languageCode = "en_us";
    public List<String> resourcePacks = new ArrayList<>();

    /** Keeps the repository's selection as the packs to load at the next start. */
    public void updateResourcePacks(PackRepository repository) {
        resourcePacks = new ArrayList<>(repository.getSelectedIds());
    }
}
