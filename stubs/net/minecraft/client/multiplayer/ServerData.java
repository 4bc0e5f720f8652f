// Stand-in for the game's ServerData: one multiplayer server entry, its address.
package net.minecraft.client.multiplayer;

public class ServerData {
    public String ip;

    /**
     * Name and type are dropped here; the game keeps them as fields.
     */
    public ServerData(String name, String ip, Type type) {
        this.ip = ip;
    }

    public enum Type {
        OTHER
    }
}
