// Stand-in for the game's server: dedicated or integrated, running until the host halts it.
package net.minecraft.server;

public class MinecraftServer {
    private final boolean dedicated;
    private volatile boolean running = true;

    public MinecraftServer(boolean dedicated) {
        this.dedicated = dedicated;
    }

    public boolean isDedicatedServer() {
        return dedicated;
    }

    public boolean isRunning() {
        return running;
    }

    public void halt(boolean waitForShutdown) {
        running = false;
    }
}
