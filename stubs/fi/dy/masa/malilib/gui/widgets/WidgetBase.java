// Stand-in for malilib's WidgetBase: a box on screen that draws its text into GuiGraphics.
package fi.dy.masa.malilib.gui.widgets;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

public abstract class WidgetBase {
    protected int x;
    protected int y;
    protected int width;
    protected int height;

    protected WidgetBase(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public boolean isMouseOver(int mouseX, int mouseY) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    public boolean onMouseClicked(int mouseX, int mouseY, int mouseButton) {
        return false;
    }

    public void render(int mouseX, int mouseY, boolean selected, GuiGraphics drawContext) {
    }

    public void drawString(int x, int y, int color, String text, GuiGraphics drawContext) {
        drawContext.drawString(Minecraft.getInstance().font, text, x, y, color, false);
    }

    public void drawStringWithShadow(int x, int y, int color, String text, GuiGraphics drawContext) {
        drawContext.drawString(Minecraft.getInstance().font, text, x, y, color, true);
    }
}
