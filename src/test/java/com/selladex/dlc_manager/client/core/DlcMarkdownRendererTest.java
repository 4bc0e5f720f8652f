/*
 * Checks the markdown renderer's line wrapping, heading scale and rule marking, and that code and
 * HTML blocks keep their text. The first test wraps a changelog at 120 pixels and checks each
 * resulting line three ways. The second renders fenced, indented, HTML and quoted blocks to a
 * single component.
 */
package com.selladex.dlc_manager.client.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.util.FormattedCharSequence;
import org.junit.jupiter.api.Test;

class DlcMarkdownRendererTest {
    @Test
    void wrapsChangelogWithScaledHeadingsAndMarkedRules() {
        Font font = Minecraft.getInstance().font;
        // The changelog has a heading, a paragraph long enough to wrap, a horizontal rule and a
        // two-item list, with blank lines between the blocks.
        String changelog = "# Release 2\n\nFixed the crash when the list is long enough to wrap\n\n---\n\n- one\n- two";

        List<FormattedCharSequence> lines = DlcMarkdownRenderer.wrapMarkdown(font, changelog, 120);

        // The blank lines between blocks produce no output lines. The rule becomes a single space,
        // list items get a "• " prefix, and the paragraph wraps into three lines at width 120.
        assertEquals(List.of("Release 2", "Fixed the crash when", "the list is long", "enough to wrap", " ", "• one", "• two"),
                lines.stream().map(DlcMarkdownRendererTest::plain).toList());
        // Only the heading line is drawn larger, at 1.25 times the normal size.
        assertEquals(List.of(1.25f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f),
                lines.stream().map(line -> DlcMarkdownRenderer.getHeadingScale(font, line, 120)).toList());
        // The single-space line is the only one flagged as a rule, which keeps it apart from plain
        // text.
        assertEquals(List.of(false, false, false, false, true, false, false),
                lines.stream().map(DlcMarkdownRenderer::isHrLine).toList());
    }

    @Test
    void codeAndHtmlBlocksKeepTheirText() {
        // The block types are a fenced code block, a four-space indented block, a raw HTML block,
        // and a fenced block inside a quote.
        String markdown = "```\nrun it\n```\n\n    indented\n\n<div>raw</div>\n\n> ```\n> quoted\n> ```";
        // Fences and the indent are dropped, the HTML stays literal, and the quoted code keeps its
        // "> " prefix. The blocks are joined with single newlines.
        assertEquals("run it\nindented\n<div>raw</div>\n> quoted", DlcMarkdownRenderer.renderMarkdownComponent(markdown).getString());
    }

    /**
     * Flattens a wrapped line to its code points and ignores styling, so lines can be compared as
     * plain strings.
     */
    private static String plain(FormattedCharSequence line) {
        StringBuilder text = new StringBuilder();
        line.accept((index, style, codePoint) -> {
            text.appendCodePoint(codePoint);
            return true;
        });
        return text.toString();
    }
}
