// Stand-in for the game's FormattedCharSequence: a line of styled code points, handed to a sink.
package net.minecraft.util;

@FunctionalInterface
public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = sink -> true;

    /** Hands each code point to the sink; false when the sink stopped early. */
    boolean accept(FormattedCharSink sink);
}
