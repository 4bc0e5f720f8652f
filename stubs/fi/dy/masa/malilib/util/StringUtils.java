// Stand-in for malilib's StringUtils: translation through the game's (stand-in) language table.
package fi.dy.masa.malilib.util;

import net.minecraft.network.chat.Component;

public class StringUtils {
    public static String translate(String translationKey, Object... args) {
        return Component.translatable(translationKey, args).getString();
    }
}
