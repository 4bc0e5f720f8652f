package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.text.DlcTextFormatter;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Shows an alarm item's tips before it is enabled. Yes goes back to the return screen first and
 * then runs the action, so a prompt the action opens stays open and returns to the list; No only
 * goes back.
 */
public class DlcAlarmConfirmScreen extends ConfirmScreen {
    /**
     * A null or blank tip shows the generic alarm message instead.
     */
    public DlcAlarmConfirmScreen(Screen returnScreen, String tip, Runnable onConfirm) {
        super(accepted -> {
                    // The return screen is set before the action runs, so a screen the action
                    // opens is not replaced by this switch back.
                    Minecraft.getInstance().setScreen(returnScreen);
                    // onConfirm may be null, and then Yes acts like No.
                    if (accepted && onConfirm != null) {
                        onConfirm.run();
                    }
                }, Component.translatable("dlc_manager.alarm.title"),
                tip == null || tip.isBlank()
                        ? Component.translatable("dlc_manager.alarm.message") : DlcTextFormatter.parse(tip),
                Component.translatable("dlc_manager.confirm_yes"), Component.translatable("dlc_manager.confirm_no"));
    }
}
