package com.selladex.dlc_manager.client.text;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/**
 * Turns DLC-authored text with § formatting codes into styled components. Every run is built on
 * the caller's base style, so markers such as the Markdown heading insertion or a link's click
 * event survive; a reset (§r) goes back to that base style, not to an empty one.
 */
public final class DlcTextFormatter {
    private DlcTextFormatter() {
    }

    public static Component parse(String text) {
        return parse(text, Style.EMPTY);
    }

    /**
     * As in the game, a colour code drops the formats set by earlier codes, and § followed by an
     * unknown character is skipped.
     */
    public static Component parse(String text, Style base) {
        MutableComponent result = Component.empty();
        if (text == null || text.isEmpty()) {
            return result;
        }
        // A null base counts as empty, so §r always has a style to return to.
        Style baseStyle = base == null ? Style.EMPTY : base;
        Style style = baseStyle;
        StringBuilder run = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c != '§') {
                run.append(c);
                continue;
            }
            // A § at the very end has no code character after it. format is null, and the § is
            // dropped.
            ChatFormatting format = i + 1 < text.length() ? ChatFormatting.getByCode(text.charAt(i + 1)) : null;
            // Skips the code character whether known or not, so an unknown "§z" vanishes with no
            // trace.
            i++;
            if (format == null) {
                continue;
            }
            // Text gathered so far keeps the style that was in force before this code.
            appendRun(result, run, style);
            style = switch (format) {
                case RESET -> baseStyle;
                case BOLD -> style.withBold(true);
                case ITALIC -> style.withItalic(true);
                case UNDERLINE -> style.withUnderlined(true);
                case STRIKETHROUGH -> style.withStrikethrough(true);
                case OBFUSCATED -> style.withObfuscated(true);
                // A colour starts from the base style, so "§lA§cB" gives a bold A, then a red B
                // that is not bold.
                default -> baseStyle.withColor(format);
            };
        }
        appendRun(result, run, style);
        return result;
    }

    /** Wraps the parsed text to the width; explicit line breaks are kept and styles carry over. */
    public static List<FormattedCharSequence> splitMultiline(Font font, String text, int maxWidth) {
        if (font == null || text == null || text.isBlank()) {
            return List.of();
        }
        // A width below 1 becomes 1, so split always gets a positive width.
        return font.split(parse(text), Math.max(1, maxWidth));
    }

    private static void appendRun(MutableComponent result, StringBuilder run, Style style) {
        // Adjacent codes such as "§l§c" add no empty components.
        if (run.length() > 0) {
            result.append(Component.literal(run.toString()).withStyle(style));
            run.setLength(0);
        }
    }
}
