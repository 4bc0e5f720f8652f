// Stand-in for the game's ServerData: one multiplayer server entry, its name and address.
package net.minecraft.client.multiplayer;

public class ServerData {
    public String name;
    public String ip;

    public ServerData(String name, String ip, Type type) {
        this.name = name;
        this.ip = ip;
    }

    public enum Type {
        LAN,
        REALM,
        OTHER
    }
}
