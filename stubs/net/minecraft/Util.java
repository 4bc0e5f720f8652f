// Stand-in for the game's Util: the platform, whose openUri records the address instead of opening a
// browser.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Util {
    private static final List<String> OPENED_URIS = new CopyOnWriteArrayList<>();

    /**
     * Always UNKNOWN here; the game detects the OS.
     */
    public static OS getPlatform() {
        return OS.UNKNOWN;
    }

    /** Test side: the addresses opened so far, oldest first. */
    public static List<String> openedUris() {
        return OPENED_URIS;
    }

    public enum OS {
        UNKNOWN;

        public void openUri(String uri) {
            OPENED_URIS.add(uri);
        }
    }
}
