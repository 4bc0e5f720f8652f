package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.text.DlcTextFormatter;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Asks before a redirect opens its address in the browser, showing the redirect's notice (when it
 * has one) above the address; either answer goes back to the parent screen.
 */
public class DlcRedirectConfirmScreen extends ConfirmScreen {
    public DlcRedirectConfirmScreen(Screen parent, String redirectUrl, String notice) {
        // The browser opens only on yes, but both answers go back to the parent screen.
        super(accepted -> {
                    if (accepted) {
                        Util.getPlatform().openUri(redirectUrl);
                    }
                    Minecraft.getInstance().setScreen(parent);
                }, Component.translatable("dlc_manager.redirect.title"), message(redirectUrl, notice),
                Component.translatable("dlc_manager.confirm_yes"), Component.translatable("dlc_manager.confirm_no"));
    }

    private static Component message(String redirectUrl, String notice) {
        MutableComponent message = Component.empty();
        // A null or blank notice adds neither the text nor the two line breaks, so the prompt then
        // stands alone.
        if (notice != null && !notice.isBlank()) {
            message.append(DlcTextFormatter.parse(notice)).append("\n\n");
        }
        return message.append(Component.translatable("dlc_manager.redirect.prompt", redirectUrl));
    }
}
