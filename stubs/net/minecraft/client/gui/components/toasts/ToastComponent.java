// Stand-in for the game's toast manager: keeps the toasts shown, in order.
package net.minecraft.client.gui.components.toasts;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ToastComponent {
    /**
     * Toasts are never removed here; the game's toasts leave after their display time.
     */
    final List<SystemToast> toasts = new CopyOnWriteArrayList<>();
}
