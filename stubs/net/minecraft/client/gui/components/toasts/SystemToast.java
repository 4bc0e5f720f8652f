// Stand-in for the game's SystemToast: a title and message on the toast manager, one per id.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.network.chat.Component;

public class SystemToast {
    private final SystemToastId id;
    private Component title;
    private Component message;

    private SystemToast(SystemToastId id, Component title, Component message) {
        this.id = id;
        this.title = title;
        this.message = message;
    }

    /** Shows a toast, or retitles the one already showing under the same id. */
    public static void addOrUpdate(ToastComponent toasts, SystemToastId id, Component title, Component message) {
        for (SystemToast toast : toasts.toasts) {
            if (toast.id == id) {
                toast.title = title;
                toast.message = message;
                return;
            }
        }
        toasts.toasts.add(new SystemToast(id, title, message));
    }

    public static class SystemToastId {
        public static final SystemToastId PERIODIC_NOTIFICATION = new SystemToastId();
    }
}
