// Stand-in for malilib's ButtonBase: a labelled button that fires its listener when clicked while
// enabled.
package fi.dy.masa.malilib.gui.button;

import fi.dy.masa.malilib.gui.widgets.WidgetBase;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

public abstract class ButtonBase extends WidgetBase {
    private String displayString;
    private boolean enabled = true;
    private IButtonActionListener actionListener;

    protected ButtonBase(int x, int y, int width, int height, String text) {
        super(x, y, width, height);
        this.displayString = text;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setDisplayString(String text) {
        this.displayString = text;
    }

    public void setActionListener(IButtonActionListener actionListener) {
        this.actionListener = actionListener;
    }

    @Override
    public boolean onMouseClicked(int mouseX, int mouseY, int mouseButton) {
        if (!enabled || !isMouseOver(mouseX, mouseY)) {
            return false;
        }
        if (actionListener != null) {
            actionListener.actionPerformedWithButton(this, mouseButton);
        }
        return true;
    }

    @Override
    public void render(int mouseX, int mouseY, boolean selected, GuiGraphics drawContext) {
        // Only the centred label is drawn, grey when disabled; malilib's button also draws its
        // background texture, which this stub leaves out.
        int textWidth = Minecraft.getInstance().font.width(displayString);
        drawStringWithShadow(x + (width - textWidth) / 2, y + (height - 8) / 2, enabled ? 0xE0E0E0 : 0x707070,
                displayString, drawContext);
    }
}
