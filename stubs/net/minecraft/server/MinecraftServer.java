// Stand-in for the game's server: dedicated or integrated, running from start() until halt(), telling
// NeoForge through ServerLifecycleHooks as the real one does. Its data packs are <game>/datapacks.
package net.minecraft.server;

import net.minecraft.server.packs.repository.PackRepository;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;

public class MinecraftServer {
    private final boolean dedicated;
    private final PackRepository packRepository = new PackRepository(() -> FMLPaths.GAMEDIR.get().resolve("datapacks"));
    private volatile boolean running;
    private volatile int reloadCount;

    public MinecraftServer(boolean dedicated) {
        this.dedicated = dedicated;
    }

    public boolean isDedicatedServer() {
        return dedicated;
    }

    public boolean isRunning() {
        return running;
    }

    /** Host side: loads every data pack found, then runs (posting ServerStartedEvent). */
    public void start() {
        packRepository.reload();
        // Every found pack is selected on start; the game selects the ones saved in the world's
        // settings.
        packRepository.setSelected(packRepository.getAvailableIds());
        running = true;
        ServerLifecycleHooks.handleServerStarted(this);
    }

    public void halt(boolean waitForShutdown) {
        if (running) {
            ServerLifecycleHooks.handleServerStopping(this);
            running = false;
            ServerLifecycleHooks.handleServerStopped(this);
        }
    }

    /** Runs the task at once: the stand-in has no server thread. */
    public void execute(Runnable task) {
        task.run();
    }

    public PackRepository getPackRepository() {
        return packRepository;
    }

    /** Makes the given packs the selected ones and counts the reload; there are no resources to load. */
    public CompletableFuture<Void> reloadResources(Collection<String> selectedIds) {
        packRepository.setSelected(selectedIds);
        reloadCount++;
        return CompletableFuture.completedFuture(null);
    }

    /** Test side: how many times reloadResources ran. */
    public int getReloadCount() {
        return reloadCount;
    }
}
