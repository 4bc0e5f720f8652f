// Stand-in for malilib's WidgetListEntryBase: a list row that holds its entry and its buttons,
// renders their labels and routes a click to the button under the mouse.
package fi.dy.masa.malilib.gui.widgets;

import fi.dy.masa.malilib.gui.button.ButtonBase;
import fi.dy.masa.malilib.gui.button.IButtonActionListener;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;

public class WidgetListEntryBase<TYPE> extends WidgetBase {
    protected final TYPE entry;
    private final List<ButtonBase> buttons = new ArrayList<>();

    /**
     * listIndex is ignored here, unlike malilib, which keeps it for the row.
     */
    public WidgetListEntryBase(int x, int y, int width, int height, TYPE entry, int listIndex) {
        super(x, y, width, height);
        this.entry = entry;
    }

    public TYPE getEntry() {
        return entry;
    }

    /** Test side: the buttons added so far. */
    public List<ButtonBase> buttons() {
        return List.copyOf(buttons);
    }

    protected <T extends ButtonBase> T addButton(T button, IButtonActionListener listener) {
        button.setActionListener(listener);
        buttons.add(button);
        return button;
    }

    @Override
    public void render(int mouseX, int mouseY, boolean selected, GuiGraphics drawContext) {
        for (ButtonBase button : buttons) {
            button.render(mouseX, mouseY, selected, drawContext);
        }
    }

    @Override
    public boolean onMouseClicked(int mouseX, int mouseY, int mouseButton) {
        for (ButtonBase button : List.copyOf(buttons)) {
            if (button.onMouseClicked(mouseX, mouseY, mouseButton)) {
                return true;
            }
        }
        return false;
    }
}
