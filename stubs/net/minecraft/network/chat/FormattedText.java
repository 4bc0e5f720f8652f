// Stand-in for the game's FormattedText: text made of runs, each with its style.
package net.minecraft.network.chat;

public interface FormattedText {
    /** Hands each run, its style merged onto parentStyle, to the consumer; false once it stops. */
    boolean visit(StyledContentConsumer consumer, Style parentStyle);

    default String getString() {
        StringBuilder text = new StringBuilder();
        visit((style, run) -> {
            text.append(run);
            return true;
        }, Style.EMPTY);
        return text.toString();
    }

    @FunctionalInterface
    interface StyledContentConsumer {
        /** Returns false to stop the visit. */
        boolean accept(Style style, String text);
    }
}
