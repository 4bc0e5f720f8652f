/*
 * Shows the options of one tab at a time: the tab index picks the option list, init builds a
 * widget for each option, and render draws the names and the hovered option's comment. Each widget
 * writes into its option as it changes, so the options already hold the edited values when onClose
 * writes them out and returns to the parent screen.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.config.DlcServerConfigClient;
import com.selladex.dlc_manager.core.DlcPaths;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fi.dy.masa.malilib.config.IConfigBase;
import fi.dy.masa.malilib.config.options.ConfigBoolean;
import fi.dy.masa.malilib.config.options.ConfigInteger;
import fi.dy.masa.malilib.config.options.ConfigString;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The client settings, one tab per option group of DlcServerConfigClient: each option's name, and
 * an on/off button or a text field for its value. Closing it saves the options to
 * config/dlc_manager.json, which DlcPathConfig then reads afresh.
 */
public class DlcConfigScreen extends Screen {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Tab keys in button order; the index into this array is the value of tab, which options()
     * maps to a list, so the two must stay in the same order.
     */
    private static final String[] TABS = {"server", "ui", "paths", "downloads"};
    private final Screen parent;
    private int tab;

    public DlcConfigScreen(Screen parent) {
        super(Component.translatable("dlc_manager.config.title"));
        this.parent = parent;
    }

    /**
     * Index 3, and any other value, falls to the download options.
     */
    private List<IConfigBase> options() {
        return switch (tab) {
            case 0 -> DlcServerConfigClient.getServerConfigs();
            case 1 -> DlcServerConfigClient.getUiConfigs();
            case 2 -> DlcServerConfigClient.getPathConfigs();
            default -> DlcServerConfigClient.getDownloadConfigs();
        };
    }

    @Override
    protected void init() {
        for (int i = 0; i < TABS.length; i++) {
            int index = i;
            Component label = Component.translatable("dlc_manager.config.tab." + TABS[i]);
            // Clicking rebuilds every widget through init(Minecraft, int, int), so the option rows
            // are made afresh for the chosen tab.
            Button tabButton = addRenderableWidget(Button.builder(label, b -> {
                tab = index;
                init(Minecraft.getInstance(), width, height);
            }).bounds(width / 2 - 202 + i * 101, 6, 100, 20).build());
            // The open tab's button is disabled, which is how it is marked.
            tabButton.active = i != tab;
        }
        List<IConfigBase> options = options();
        for (int i = 0; i < options.size(); i++) {
            // Rows are 22 apart and widgets 20 high; render uses the same spacing for the names
            // and the hover test, so a change here must be made there too.
            int y = 34 + i * 22;
            // An option of none of the three types below shows its name only, with nothing to edit
            // it.
            if (options.get(i) instanceof ConfigBoolean option) {
                addRenderableWidget(Button.builder(onOff(option), b -> {
                    option.setBooleanValue(!option.getBooleanValue());
                    b.setMessage(onOff(option));
                }).bounds(width - 170, y, 150, 20).build());
            } else if (options.get(i) instanceof ConfigInteger option) {
                EditBox box = addRenderableWidget(new EditBox(font, width - 170, y, 150, 20, Component.empty()));
                int opened = option.getIntegerValue();
                box.setValue(String.valueOf(opened));
                // Runs on each keystroke, so the option follows the text as it is typed: with 7 on
                // opening, clearing the box and typing 12 sets 7 for the empty text, then 1, then
                // 12.
                box.setResponder(text -> {
                    try {
                        option.setIntegerValue(Integer.parseInt(text.trim()));
                    } catch (NumberFormatException ignored) {
                        // Text that is not a number keeps the value the option had when the screen opened.
                        option.setIntegerValue(opened);
                    }
                });
            } else if (options.get(i) instanceof ConfigString option) {
                EditBox box = addRenderableWidget(new EditBox(font, width - 170, y, 150, 20, Component.empty()));
                // Set before setValue, which cuts the text to the current maximum length.
                box.setMaxLength(1024);
                box.setValue(option.getStringValue());
                box.setResponder(option::setValueFromString);
            }
        }
        addRenderableWidget(Button.builder(Component.translatable("gui.back"), b -> onClose())
                .bounds(width / 2 - 60, height - 26, 120, 20).build());
    }

    private static Component onOff(ConfigBoolean option) {
        return Component.translatable(option.getBooleanValue() ? "dlc_manager.toggle.on" : "dlc_manager.toggle.off");
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        List<IConfigBase> options = options();
        String comment = null;
        for (int i = 0; i < options.size(); i++) {
            guiGraphics.drawString(font, options.get(i).getConfigGuiDisplayName(), 20, 40 + i * 22, 0xFFFFFF, false);
            // The hover test covers only the part left of the widget column and the 20 pixels of a
            // widget's height, so the 2-pixel gap between rows shows no comment.
            if (mouseX < width - 170 && mouseY >= 34 + i * 22 && mouseY < 54 + i * 22) {
                comment = options.get(i).getComment();
            }
        }
        // The hovered option's comment, drawn last so that no label paints over it.
        if (comment != null && !comment.isEmpty()) {
            guiGraphics.renderTooltip(font, font.split(Component.literal(comment), 250), mouseX, mouseY);
        }
    }

    @Override
    public void onClose() {
        // The file is written even when nothing changed; Esc comes here too, since Screen's
        // default Esc handling calls onClose.
        Path file = DlcPaths.gameDir().resolve("config").resolve("dlc_manager.json");
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(DlcServerConfigClient.toJson()));
        } catch (IOException ignored) {
            // Nothing to do on the screen: the options stay set for this run.
        }
        // Reached after a failed write as well, so the screen always closes.
        Minecraft.getInstance().setScreen(parent);
    }
}
