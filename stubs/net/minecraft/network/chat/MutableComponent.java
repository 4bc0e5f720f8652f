// Stand-in for the game's MutableComponent: literal or translated text, a style and appended siblings.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    private static final Pattern ARGUMENT = Pattern.compile("%(?:(\\d+)\\$)?([sd%])");
    private final List<FormattedText> contents = new ArrayList<>();
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(FormattedText contents) {
        this.contents.add(contents);
    }

    static FormattedText text(String text) {
        return (consumer, style) -> text.isEmpty() || consumer.accept(style, text);
    }

    /** The key's text with %s, %d and %n$s filled in; a component argument keeps its own style. */
    static MutableComponent translation(String key, Object[] args) {
        // The text is looked up once, when the component is made; the game's translatable
        // component looks it up when used, so it follows a later language change.
        String pattern = Language.getInstance().getOrDefault(key);
        MutableComponent result = new MutableComponent(text(""));
        Matcher matcher = ARGUMENT.matcher(pattern);
        int start = 0;
        int next = 0;
        while (matcher.find()) {
            result.contents.add(text(pattern.substring(start, matcher.start())));
            start = matcher.end();
            if (matcher.group(2).equals("%")) {
                result.contents.add(text("%"));
                continue;
            }
            int index = matcher.group(1) != null ? Integer.parseInt(matcher.group(1)) - 1 : next++;
            if (index < 0 || index >= args.length) {
                result.contents.add(text(matcher.group()));
            } else {
                result.contents.add(args[index] instanceof FormattedText part ? part : text(String.valueOf(args[index])));
            }
        }
        result.contents.add(text(pattern.substring(start)));
        return result;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String text) {
        return append(Component.literal(text));
    }

    public MutableComponent withStyle(Style style) {
        this.style = style.applyTo(this.style);
        return this;
    }

    public MutableComponent withStyle(ChatFormatting format) {
        this.style = style.applyFormat(format);
        return this;
    }

    @Override
    public boolean visit(StyledContentConsumer consumer, Style parentStyle) {
        Style merged = style.applyTo(parentStyle);
        for (FormattedText part : contents) {
            if (!part.visit(consumer, merged)) {
                return false;
            }
        }
        for (Component sibling : siblings) {
            if (!sibling.visit(consumer, merged)) {
                return false;
            }
        }
        return true;
    }
}
