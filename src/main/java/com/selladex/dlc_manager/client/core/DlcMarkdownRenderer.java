/*
 * Turns Markdown text into Minecraft chat components and wrapped lines, and lets a caller
 * recognise special lines in that output afterwards. The commonmark parser, with the strikethrough
 * extension, builds a node tree. renderMarkdown walks its top-level blocks, appendBlock handles
 * the block types, renderInline maps inline nodes to styles, and renderTextWithFormatting adds ++
 * underlines. Headings and thematic breaks carry a marker string in the style's insertion field,
 * which stays on each character through Font.split. That lets isHrLine, getHeadingScale and
 * getLineHeight read it back from every wrapped line. Rendering state lives only in local
 * variables, and the one shared parser is built once.
 */
package com.selladex.dlc_manager.client.core;

import com.selladex.dlc_manager.client.text.DlcTextFormatter;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

import org.commonmark.ext.gfm.strikethrough.Strikethrough;
import org.commonmark.ext.gfm.strikethrough.StrikethroughExtension;
import org.commonmark.node.BlockQuote;
import org.commonmark.node.BulletList;
import org.commonmark.node.Code;
import org.commonmark.node.Emphasis;
import org.commonmark.node.FencedCodeBlock;
import org.commonmark.node.HardLineBreak;
import org.commonmark.node.Heading;
import org.commonmark.node.HtmlBlock;
import org.commonmark.node.IndentedCodeBlock;
import org.commonmark.node.Link;
import org.commonmark.node.ListItem;
import org.commonmark.node.Node;
import org.commonmark.node.OrderedList;
import org.commonmark.node.Paragraph;
import org.commonmark.node.SoftLineBreak;
import org.commonmark.node.StrongEmphasis;
import org.commonmark.node.Text;
import org.commonmark.node.ThematicBreak;
import org.commonmark.parser.Parser;

public final class DlcMarkdownRenderer {
    /**
     * Prefix stored as the style insertion on heading text, followed by the heading level, for
     * example "__dlc_heading__:2"; extractHeadingLevel parses the number after it.
     */
    private static final String HEADING_MARKER = "__dlc_heading__:";
    /**
     * Insertion value tagging the single space emitted for a thematic break; isHrLine looks for it
     * in each wrapped line.
     */
    private static final String HR_MARKER = "__dlc_hr__";
    /**
     * Built once and reused for every call; besides standard CommonMark it turns ~~text~~ into
     * Strikethrough nodes.
     */
    private static final Parser MARKDOWN_PARSER = Parser.builder()
            .extensions(List.of(StrikethroughExtension.create()))
            .build();

    private DlcMarkdownRenderer() {
    }

    /**
     * A null font or blank input gives no lines; otherwise the rendered component is split to the
     * width, clamped to at least 1 so split never receives zero or a negative width.
     */
    public static List<FormattedCharSequence> wrapMarkdown(Font font, String markdown, int markdownWidth) {
        if (font == null || markdown == null || markdown.isBlank()) {
            return List.of();
        }
        Component component = renderMarkdownComponent(markdown);
        return font.split(component, Math.max(1, markdownWidth));
    }

    public static Component renderMarkdownComponent(String markdown) {
        if (markdown == null || markdown.isBlank()) {
            return Component.empty();
        }
        return renderMarkdown(markdown);
    }

    /**
     * Scans the line's characters in order and stops at the first one whose style insertion equals
     * HR_MARKER, which only the space written for a thematic break carries.
     */
    public static boolean isHrLine(FormattedCharSequence line) {
        if (line == null) {
            return false;
        }
        final boolean[] result = {false};
        line.accept((index, style, codePoint) -> {
            if (style != null && HR_MARKER.equals(style.getInsertion())) {
                result[0] = true;
                return false;
            }
            return true;
        });
        return result[0];
    }

    public static float getHeadingScale(Font font, FormattedCharSequence line, int markdownWidth) {
        if (font == null || line == null) {
            return 1.0f;
        }
        int level = extractHeadingLevel(line);
        if (level <= 0) {
            return 1.0f;
        }
        float baseScale = headingScaleForLevel(level);
        int width = font.width(line);
        if (width <= 0 || markdownWidth <= 0) {
            return baseScale;
        }
        float maxScale = markdownWidth / (float) width;
        return Math.min(baseScale, maxScale);
    }

    /**
     * Adds the heading's extra scale to the step, rounded: step 9 at scale 1.25 gives 9 +
     * round(2.25) = 11, while non-heading lines keep the plain step.
     */
    public static int getLineHeight(Font font, FormattedCharSequence line, int lineStep, int markdownWidth) {
        float scale = getHeadingScale(font, line, markdownWidth);
        return lineStep + Math.round(lineStep * (scale - 1.0f));
    }

    private static Component renderMarkdown(String markdown) {
        Node document = MARKDOWN_PARSER.parse(markdown);
        MutableComponent result = Component.literal("");
        boolean first = true;
        // Top-level blocks are joined by exactly one newline, so blank lines between paragraphs in
        // the source do not become empty rows.
        for (Node block = document.getFirstChild(); block != null; block = block.getNext()) {
            if (!first) {
                result.append(Component.literal("\n"));
            }
            appendBlock(result, block);
            first = false;
        }
        return result;
    }

    private static void appendBlock(MutableComponent result, Node block) {
        if (block instanceof Paragraph) {
            result.append(renderInlineChildren(block, Style.EMPTY));
            return;
        }
        if (block instanceof Heading heading) {
            // Bold plus a marker naming the level; the marker travels with every character of the
            // heading, so each wrapped line of a long heading can be scaled.
            Style style = Style.EMPTY.withBold(true).withInsertion(HEADING_MARKER + heading.getLevel());
            result.append(renderInlineChildren(heading, style));
            return;
        }
        // A quote's children are block nodes; renderInlineChildren sends each through
        // renderInline, which falls through to their own inline children, so the quote shows as
        // one gray "> " prefix before its text.
        if (block instanceof BlockQuote) {
            result.append(Component.literal("> ").withStyle(ChatFormatting.GRAY));
            result.append(renderInlineChildren(block, Style.EMPTY));
            return;
        }
        if (block instanceof ThematicBreak) {
            // A rule becomes one dark gray space tagged with HR_MARKER, which leaves a line the
            // caller can draw across.
            result.append(Component.literal(" ").withStyle(Style.EMPTY.withInsertion(HR_MARKER).withColor(ChatFormatting.DARK_GRAY)));
            return;
        }
        if (block instanceof BulletList) {
            boolean first = true;
            // One bullet line per ListItem; any other child is skipped without adding a separator.
            for (Node item = block.getFirstChild(); item != null; item = item.getNext()) {
                if (item instanceof ListItem) {
                    if (!first) {
                        result.append(Component.literal("\n"));
                    }
                    result.append(Component.literal("• "));
                    appendListItem(result, item);
                    first = false;
                }
            }
            return;
        }
        if (block instanceof OrderedList ordered) {
            // Numbering starts at the list's own start number, so a list written from "3." renders
            // 3., 4. and so on.
            int counter = ordered.getStartNumber();
            boolean first = true;
            for (Node item = block.getFirstChild(); item != null; item = item.getNext()) {
                if (item instanceof ListItem) {
                    if (!first) {
                        result.append(Component.literal("\n"));
                    }
                    result.append(Component.literal(counter + ". "));
                    appendListItem(result, item);
                    counter++;
                    first = false;
                }
            }
            return;
        }
        // 默认回退：按内联内容处理
        result.append(renderInline(block, Style.EMPTY));
    }

    /**
     * Each child block of an item goes on its own line. Paragraphs are rendered inline, so the
     * item text follows the bullet or number directly. Other blocks, such as a nested list, go
     * back through appendBlock and start on the next line without extra indentation.
     */
    private static void appendListItem(MutableComponent result, Node item) {
        boolean first = true;
        for (Node child = item.getFirstChild(); child != null; child = child.getNext()) {
            if (!first) {
                result.append(Component.literal("\n"));
            }
            if (child instanceof Paragraph) {
                result.append(renderInlineChildren(child, Style.EMPTY));
            } else {
                appendBlock(result, child);
            }
            first = false;
        }
    }

    private static MutableComponent renderInlineChildren(Node node, Style style) {
        MutableComponent result = Component.literal("");
        for (Node child = node.getFirstChild(); child != null; child = child.getNext()) {
            result.append(renderInline(child, style));
        }
        return result;
    }

    /**
     * Styles accumulate down the tree: each wrapper node returns its children with one more
     * property set on the inherited style, so ***x*** ends up both bold and italic.
     */
    private static Component renderInline(Node node, Style style) {
        if (node instanceof Text text) {
            return renderTextWithFormatting(text.getLiteral(), style);
        }
        if (node instanceof Emphasis) {
            return renderInlineChildren(node, style.withItalic(true));
        }
        if (node instanceof StrongEmphasis) {
            return renderInlineChildren(node, style.withBold(true));
        }
        if (node instanceof Strikethrough) {
            return renderInlineChildren(node, style.withStrikethrough(true));
        }
        if (node instanceof Link link) {
            // Links are underlined and light blue, and clicking opens the destination as parsed;
            // the visible text is the link's children.
            Style linkStyle = style.withUnderlined(true)
                    .withColor(0x4ea1ff)
                    .withClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, link.getDestination()));
            return renderInlineChildren(link, linkStyle);
        }
        if (node instanceof Code code) {
            // Code spans are gray and drop italics inherited from surrounding emphasis; their
            // literal bypasses renderTextWithFormatting, so ++ inside them stays as written.
            Style codeStyle = style.withColor(ChatFormatting.GRAY).withItalic(false);
            return Component.literal(code.getLiteral()).withStyle(codeStyle);
        }
        // Code and raw HTML blocks keep their text as a literal, without children. It is shown as
        // code spans are, less the block's closing newline.
        if (node instanceof FencedCodeBlock || node instanceof IndentedCodeBlock || node instanceof HtmlBlock) {
            String literal = node instanceof FencedCodeBlock fenced ? fenced.getLiteral()
                    : node instanceof IndentedCodeBlock indented ? indented.getLiteral() : ((HtmlBlock) node).getLiteral();
            return Component.literal(literal.stripTrailing()).withStyle(style.withColor(ChatFormatting.GRAY).withItalic(false));
        }
        // Soft and hard breaks both become a real newline, so line breaks inside a paragraph are
        // kept rather than joined with a space.
        if (node instanceof SoftLineBreak || node instanceof HardLineBreak) {
            return Component.literal("\n").withStyle(style);
        }
        // Any other node, including a Paragraph reached from a block quote, is rendered as its
        // children with the style unchanged.
        return renderInlineChildren(node, style);
    }

    /**
     * 在同一段 Markdown 文本中解析 DLC 的 ++ 下划线语法。
     */
    private static Component renderTextWithFormatting(String text, Style style) {
        // An empty Text literal yields an empty component, and text without ++ goes to
        // DlcTextFormatter.parse in one piece.
        if (text == null || text.isEmpty()) {
            return Component.empty();
        }
        String token = "++";
        int tokenIndex = text.indexOf(token);
        if (tokenIndex < 0) {
            return DlcTextFormatter.parse(text, style);
        }

        MutableComponent built = Component.literal("");
        int cursor = 0;
        boolean underlineOn = false;
        // Each ++ toggles underlining for the text after it: "a++b++c" gives "a" plain, "b"
        // underlined and "c" plain. An unmatched ++ underlines the rest of the literal. The toggle
        // does not carry across separate Text nodes, and empty segments, such as the one between
        // two adjacent markers, are skipped.
        while (tokenIndex >= 0) {
            String segment = text.substring(cursor, tokenIndex);
            if (!segment.isEmpty()) {
                built.append(DlcTextFormatter.parse(segment, underlineOn ? style.withUnderlined(true) : style));
            }
            underlineOn = !underlineOn;
            cursor = tokenIndex + token.length();
            tokenIndex = text.indexOf(token, cursor);
        }
        String tail = text.substring(cursor);
        if (!tail.isEmpty()) {
            built.append(DlcTextFormatter.parse(tail, underlineOn ? style.withUnderlined(true) : style));
        }
        return built;
    }

    /**
     * Returns the level from the first character carrying a heading marker, or 0 when none does; a
     * marker whose suffix is not a number counts as level 1.
     */
    private static int extractHeadingLevel(FormattedCharSequence line) {
        final int[] level = {0};
        line.accept((index, style, codePoint) -> {
            if (style != null) {
                String insertion = style.getInsertion();
                if (insertion != null && insertion.startsWith(HEADING_MARKER)) {
                    String value = insertion.substring(HEADING_MARKER.length());
                    try {
                        level[0] = Integer.parseInt(value);
                    } catch (NumberFormatException ignored) {
                        level[0] = 1;
                    }
                    return false;
                }
            }
            return true;
        });
        return level[0];
    }

    private static float headingScaleForLevel(int level) {
        // Only levels 1 to 3 are enlarged; deeper headings render at normal size.
        return switch (level) {
            case 1 -> 1.25f;
            case 2 -> 1.15f;
            case 3 -> 1.08f;
            default -> 1.0f;
        };
    }
}
