// Stand-in for the game's ConfirmScreen: a title, a message and a yes and a no button that answer
// the callback with true or false.
package net.minecraft.client.gui.screens;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Escape falls through to Screen, which closes the screen without calling the callback; the game's
 * ConfirmScreen answers Escape by calling it with false.
 */
public class ConfirmScreen extends Screen {
    private final Consumer<Boolean> callback;
    private final Component message;
    private final Component yesButton;
    private final Component noButton;

    public ConfirmScreen(Consumer<Boolean> callback, Component title, Component message, Component yesButton,
                         Component noButton) {
        super(title);
        this.callback = callback;
        this.message = message;
        this.yesButton = yesButton;
        this.noButton = noButton;
    }

    @Override
    protected void init() {
        int y = height / 6 + 96;
        addRenderableWidget(Button.builder(yesButton, button -> callback.accept(true)).bounds(width / 2 - 155, y, 150, 20).build());
        addRenderableWidget(Button.builder(noButton, button -> callback.accept(false)).bounds(width / 2 + 5, y, 150, 20).build());
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.drawCenteredString(font, title, width / 2, 70, 0xFFFFFF);
        int y = 90;
        for (FormattedCharSequence line : font.split(message, width - 50)) {
            guiGraphics.drawCenteredString(font, line, width / 2, y, 0xFFFFFF);
            y += font.lineHeight;
        }
    }
}
