// Stand-in for the Minecraft client: one client per JVM, no rendering.
package net.minecraft.client;

import net.minecraft.server.packs.repository.PackRepository;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public final Options options = new Options();
    private final PackRepository resourcePackRepository = new PackRepository();

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public PackRepository getResourcePackRepository() {
        return resourcePackRepository;
    }
}
