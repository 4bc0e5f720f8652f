/*
 * Checks that DlcTextFormatter turns § formatting codes into styles layered on a caller's base
 * style. It also checks that splitMultiline wraps text to a pixel width, keeps explicit line
 * breaks and carries the active colour onto every line. The two helpers read a
 * FormattedCharSequence back as plain text and as a list of per-character styles.
 */
package com.selladex.dlc_manager.client.text;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import org.junit.jupiter.api.Test;

class DlcTextFormatterTest {
    private final Font font = Minecraft.getInstance().font;

    @Test
    void codesStyleRunsOnTheBaseStyleAndResetReturnsToIt() {
        ClickEvent link = new ClickEvent(ClickEvent.Action.OPEN_URL, "https://example.org");
        // The base carries bold, an insertion and a click event, and every expected style below is
        // built from it. Codes therefore change only colour and italics and keep the rest.
        Style base = Style.EMPTY.withBold(true).withInsertion("__dlc_heading__:1").withClickEvent(link);
        Style red = base.withColor(ChatFormatting.RED);

        // A width of 1000 keeps the whole text on one line.
        List<FormattedCharSequence> lines = font.split(DlcTextFormatter.parse("a§cb§oc§9d§re§zf", base), 1000);

        // Each § and its code draw nothing, so six visible characters remain, one per expected
        // style.
        assertEquals("abcdef", text(lines.get(0)));
        // A colour code drops the italic set before it; an unknown code is skipped.
        assertEquals(List.of(base, red, red.withItalic(true), base.withColor(ChatFormatting.BLUE), base, base),
                styles(lines.get(0)));
        // Parsing null gives empty text rather than throwing.
        assertEquals("", DlcTextFormatter.parse(null).getString());
    }

    @Test
    void splitMultilineWrapsKeepsLineBreaksAndCarriesTheColour() {
        // A width of 36 forces "one two" to wrap into two lines, and the newline starts "three".
        List<FormattedCharSequence> lines = DlcTextFormatter.splitMultiline(font, "§bone two\nthree", 36);

        assertEquals(List.of("one", "two", "three"), lines.stream().map(DlcTextFormatterTest::text).toList());
        // §b at the start colours every line, including those after a wrap and after the newline.
        assertTrue(lines.stream().flatMap(line -> styles(line).stream())
                .allMatch(Style.EMPTY.withColor(ChatFormatting.AQUA)::equals));
        // Whitespace-only input gives no lines.
        assertEquals(List.of(), DlcTextFormatter.splitMultiline(font, " \n", 36));
    }

    private static String text(FormattedCharSequence line) {
        StringBuilder text = new StringBuilder();
        // Returning true keeps the visit going through the last character.
        line.accept((index, style, codePoint) -> {
            text.appendCodePoint(codePoint);
            return true;
        });
        return text.toString();
    }

    private static List<Style> styles(FormattedCharSequence line) {
        List<Style> styles = new ArrayList<>();
        // List.add returns true, so the visit never stops early.
        line.accept((index, style, codePoint) -> styles.add(style));
        return styles;
    }
}
