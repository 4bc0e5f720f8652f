// Stand-in for the game's ClickEvent: what a click on styled text does, e.g. open a URL.
package net.minecraft.network.chat;

public class ClickEvent {
    private final Action action;
    private final String value;

    public ClickEvent(Action action, String value) {
        this.action = action;
        this.value = value;
    }

    public enum Action {
        OPEN_URL
    }
}
