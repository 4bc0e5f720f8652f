// Stand-in for the Minecraft client: one client per JVM; screens are inited at a fixed size (a
// 1280x720 window at GUI scale 3), tasks run at once, no rendering. The resource packs that
// options.txt selects are selected again when the pack repository is first used.
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.server.packs.repository.PackRepository;
import net.neoforged.fml.loading.FMLPaths;

import java.util.concurrent.CompletableFuture;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public final Options options = new Options();
    public final Font font = new Font();
    public volatile Screen screen;
    private final PackRepository resourcePackRepository = new PackRepository(() -> FMLPaths.GAMEDIR.get().resolve("resourcepacks"));
    private final ToastComponent toasts = new ToastComponent();
    private boolean packsLoaded;
    private volatile ServerData currentServer;

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    /** The first call finds the packs and selects those options.txt keeps, as the game's start does. */
    public synchronized PackRepository getResourcePackRepository() {
        if (!packsLoaded) {
            packsLoaded = true;
            resourcePackRepository.reload();
            resourcePackRepository.setSelected(options.loadResourcePacks());
        }
        return resourcePackRepository;
    }

    /** Looks at the resource pack folder again; there are no resources to load. */
    public CompletableFuture<Void> reloadResourcePacks() {
        getResourcePackRepository().reload();
        return CompletableFuture.completedFuture(null);
    }

    /** The multiplayer server the client is on; null in single player or the menus. */
    public ServerData getCurrentServer() {
        return currentServer;
    }

    /** Host side: the client joins a server (null: leaves it). */
    public void setCurrentServer(ServerData server) {
        currentServer = server;
    }

    public ToastComponent getToasts() {
        return toasts;
    }

    /**
     * Unlike the game, the old screen's removed() is not called, and null stays null rather than
     * opening the title screen.
     */
    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen != null) {
            screen.init(this, 427, 240);
        }
    }

    public void execute(Runnable task) {
        task.run();
    }

    /** There is no game loop to end. */
    public void stop() {
    }
}
