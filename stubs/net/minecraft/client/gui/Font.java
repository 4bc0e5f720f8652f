// Stand-in for the game's Font: every character is 6 pixels wide and lines are 9 high; split wraps
// by width at spaces and at line breaks, keeping each character's style.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    private static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;

    /** Like the game, a plain string's § codes take no room. */
    public int width(String text) {
        return text == null ? 0 : widthOf(stripCodes(text));
    }

    /**
     * Unlike width(String), § codes here count as characters at 6 pixels each, while the game's
     * width skips formatting codes in formatted text too.
     */
    public int width(FormattedText text) {
        return widthOf(text.getString());
    }

    public int width(FormattedCharSequence text) {
        int[] count = {0};
        text.accept((index, style, codePoint) -> {
            count[0]++;
            return true;
        });
        return count[0] * CHAR_WIDTH;
    }

    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<Style> styles = new ArrayList<>();
        List<Integer> chars = new ArrayList<>();
        text.visit((style, run) -> {
            run.codePoints().forEach(codePoint -> {
                styles.add(style);
                chars.add(codePoint);
            });
            return true;
        }, Style.EMPTY);
        int perLine = Math.max(1, maxWidth / CHAR_WIDTH);
        List<FormattedCharSequence> lines = new ArrayList<>();
        int start = 0;
        while (start < chars.size()) {
            int end = start;
            int lastSpace = -1;
            while (end < chars.size() && chars.get(end) != '\n' && end - start < perLine) {
                if (chars.get(end) == ' ') {
                    lastSpace = end;
                }
                end++;
            }
            int next = end;
            if (end < chars.size() && (chars.get(end) == '\n' || chars.get(end) == ' ')) {
                next = end + 1;
            } else if (end < chars.size() && lastSpace > start) {
                end = lastSpace;
                next = lastSpace + 1;
            }
            lines.add(line(styles.subList(start, end), chars.subList(start, end)));
            start = next;
        }
        return lines;
    }

    static String stripCodes(String text) {
        return text.replaceAll("(?s)§.?", "");
    }

    private static int widthOf(String plain) {
        return plain.codePointCount(0, plain.length()) * CHAR_WIDTH;
    }

    private static FormattedCharSequence line(List<Style> styleList, List<Integer> charList) {
        Style[] styles = styleList.toArray(new Style[0]);
        int[] chars = charList.stream().mapToInt(Integer::intValue).toArray();
        return sink -> {
            for (int i = 0; i < chars.length; i++) {
                if (!sink.accept(i, styles[i], chars[i])) {
                    return false;
                }
            }
            return true;
        };
    }
}
