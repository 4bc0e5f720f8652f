// Stand-in for a pack in the game's pack repository: its id.
package net.minecraft.server.packs.repository;

public class Pack {
    private final String id;

    public Pack(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
