package com.selladex.dlc_manager.platform;

import net.minecraft.client.Minecraft;
import net.neoforged.fml.ModList;

/**
 * What the mod asks of the loader and the game, in one place.
 */
public final class CrossPlatformRuntime {
    private CrossPlatformRuntime() {
    }

    public static boolean isModLoaded(String modId) {
        return ModList.get().isLoaded(modId);
    }

    /**
     * The client's selected language, or "en_us" where there is none (on a dedicated server the
     * client classes are missing, hence Throwable).
     */
    public static String languageCode() {
        // Catching Throwable covers NoClassDefFoundError as well as a client instance or options
        // that are not there yet.
        try {
            String code = Minecraft.getInstance().options.languageCode;
            // A blank setting counts as none, so callers never get an empty code.
            return code == null || code.isBlank() ? "en_us" : code;
        } catch (Throwable ignored) {
            return "en_us";
        }
    }
}
