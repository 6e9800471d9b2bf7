package io.corefactory.core.text;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.legacy.LegacyFormat;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/**
 * Text for chat, items and screens: MiniMessage with the {@link Palette} tags, in which legacy
 * {@code &} colour and format codes are also accepted.
 */
public final class Text {

    private static final MiniMessage MINI = MiniMessage.miniMessage();
    private static final Pattern LEGACY = Pattern.compile("&([0-9a-fk-orA-FK-OR])");
    /** An escaped ampersand: {@link #escape} writes it so that no {@code &} code is read there. */
    private static final TagResolver TAGS = TagResolver.resolver(Palette.TAGS, Placeholder.unparsed("amp", "&"));

    private Text() {
    }

    /** Parses MiniMessage with the palette tags, after turning {@code &} codes into tags. */
    public static Component parse(String text) {
        return MINI.deserialize(toMiniMessage(text), TAGS);
    }

    /** An item name or lore line: parsed, and not italic unless it asks to be. */
    public static Component item(String text) {
        return parse(text).decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE);
    }

    public static List<Component> lore(List<String> lines) {
        return lines.stream().map(Text::item).toList();
    }

    /**
     * Rewrites legacy {@code &} codes as MiniMessage tags. As in legacy text, a colour ends the bold,
     * italic and other formats before it.
     */
    public static String toMiniMessage(String legacyOrMini) {
        Matcher matcher = LEGACY.matcher(legacyOrMini);
        StringBuilder out = new StringBuilder();
        boolean formatted = false;
        while (matcher.find()) {
            LegacyFormat format = LegacyComponentSerializer.parseChar(Character.toLowerCase(matcher.group(1).charAt(0)));
            String tag;
            if (format.reset()) {
                tag = "<reset>";
                formatted = false;
            } else if (format.decoration() != null) {
                tag = "<" + TextDecoration.NAMES.key(format.decoration()) + ">";
                formatted = true;
            } else {
                tag = (formatted ? "<reset>" : "") + "<" + NamedTextColor.NAMES.key(NamedTextColor.nearestTo(format.color())) + ">";
                formatted = false;
            }
            matcher.appendReplacement(out, Matcher.quoteReplacement(tag));
        }
        return matcher.appendTail(out).toString();
    }

    /** Back to MiniMessage, for substitution into another message. */
    public static String serialize(Component component) {
        return MINI.serialize(component);
    }

    /** Makes player-supplied text literal: neither its tags nor its {@code &} codes take effect. */
    public static String escape(String userText) {
        return MINI.escapeTags(userText).replace("&", "<amp>");
    }

    public static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    /** Shows {@code tip} when the pointer rests on the text. */
    public static Component hover(Component component, Component tip) {
        return component.hoverEvent(HoverEvent.showText(tip));
    }

    /** Clicking the text puts {@code command} in the chat box. */
    public static Component suggest(Component component, String command) {
        return component.clickEvent(ClickEvent.suggestCommand(command));
    }
}
