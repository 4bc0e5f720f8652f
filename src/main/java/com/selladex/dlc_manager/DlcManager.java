package com.selladex.dlc_manager;

import com.selladex.dlc_manager.client.DlcManagerClient;
import com.selladex.dlc_manager.server.DlcApiService;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

/**
 * The mod's start, which NeoForge constructs with the mod's event bus. The DLC API runs while a
 * server (dedicated or integrated) runs; on the client, DlcManagerClient adds the client part.
 */
@Mod(DlcManager.MOD_ID)
public final class DlcManager {
    public static final String MOD_ID = "dlc_manager";

    public DlcManager(IEventBus modEventBus) {
        // The API starts only after the server has finished starting, and stops as the server
        // begins to stop. This covers dedicated and integrated servers alike.
        NeoForge.EVENT_BUS.addListener(ServerStartedEvent.class, event -> DlcApiService.start(event.getServer()));
        NeoForge.EVENT_BUS.addListener(ServerStoppingEvent.class, event -> DlcApiService.stop());
        // Checked before DlcManagerClient is referenced, so a dedicated server never loads the
        // client classes.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            DlcManagerClient.init();
        }
    }
}
