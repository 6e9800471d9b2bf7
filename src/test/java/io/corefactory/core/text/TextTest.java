/*
 * Checks Text, which turns ampersand colour codes into MiniMessage and parses the result into
 * Adventure components. It also covers palette tags, escaping of user-given text, item names and
 * lore, and the click and hover helpers. The helpers at the top walk a component and all its
 * children, so a colour or bold set anywhere in the tree is found.
 */
package io.corefactory.core.text;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.corefactory.core.config.Messages;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.junit.jupiter.api.Test;

class TextTest {

    /**
     * Depth-first search that is true if the component or any descendant passes the test.
     */
    private static boolean any(Component component, Predicate<Component> test) {
        return test.test(component) || component.children().stream().anyMatch(c -> any(c, test));
    }

    private static boolean uses(Component component, TextColor colour) {
        return any(component, c -> colour.equals(c.color()));
    }

    private static boolean bold(Component component) {
        return any(component, c -> c.decoration(TextDecoration.BOLD) == TextDecoration.State.TRUE);
    }

    @Test
    void ampersandCodes() {
        // &6 becomes gold, &l bold and &7 gray. A colour that follows a format gets a reset first,
        // so the bold does not carry on into "ready".
        assertEquals("<gold><bold>Boom <reset><gray>ready", Text.toMiniMessage("&6&lBoom &7ready"));
        // A colour after a colour needs no reset, the upper-case &F works like &f, &r is a reset
        // and &o italic.
        assertEquals("<red>a<white>b<reset>c<italic>d", Text.toMiniMessage("&ca&Fb&rc&od"));
        // An ampersand not followed by a known code, such as "& " or "&z", is left as it is.
        assertEquals("no codes & here &z", Text.toMiniMessage("no codes & here &z"));
        assertEquals(MiniMessage.miniMessage().deserialize("<red>Hello <gray>world"), Text.parse("&cHello &7world"));
        // plain drops all styling, including the value tag, and keeps only the text.
        assertEquals("Hello world", Text.plain(Text.parse("&cHello <value>world</value>")));
    }

    @Test
    void paletteTags() {
        // The palette tags good, command, arg and research map onto the Palette colours.
        assertTrue(uses(Text.parse("<good>done"), Palette.GOOD));
        assertTrue(uses(Text.parse("&7Run <command>/cf</command> <arg>id</arg>"), Palette.COMMAND));
        assertTrue(uses(Text.parse("<research>node"), Palette.RESEARCH));
    }

    @Test
    void escapedTextStaysLiteral() {
        // The name mixes MiniMessage tags, ampersand codes and a backslash. Once escaped it shows
        // exactly as written, with no red or bold.
        String name = "<red>&cEvil\\ &lname</red>";
        Component shown = Text.parse("&f" + Text.escape(name));
        assertEquals(name, Text.plain(shown));
        assertFalse(uses(shown, NamedTextColor.RED) || bold(shown));
        // With an empty map, Messages still yields the player-offline text, and the name is placed
        // into it literally.
        Component message = new Messages(Map.of()).raw("player-offline", "player", name);
        assertEquals("No online player named " + name + ".", Text.plain(message));
        assertFalse(bold(message));
    }

    @Test
    void itemsHoverAndClick() {
        Component name = Text.item("&aPylon");
        // Item names get italic set explicitly to FALSE rather than left unset, while an &o code
        // still turns it on.
        assertEquals(TextDecoration.State.FALSE, name.decoration(TextDecoration.ITALIC));
        assertTrue(any(Text.item("&oslanted"), c -> c.decoration(TextDecoration.ITALIC) == TextDecoration.State.TRUE));
        // lore parses each line, with or without codes.
        assertEquals(List.of("a", "b"), Text.lore(List.of("&7a", "b")).stream().map(Text::plain).toList());
        // suggest and hover stack on one component: clicking fills the chat box with "/cf " and
        // hovering shows "tip".
        Component both = Text.hover(Text.suggest(Component.text("/cf"), "/cf "), Component.text("tip"));
        assertEquals(ClickEvent.suggestCommand("/cf "), both.clickEvent());
        assertEquals(Component.text("tip"), both.hoverEvent().value());
        // serialize writes a component back as MiniMessage, so &c comes back as <red>.
        assertEquals("<red>x", Text.serialize(Text.parse("&cx")));
    }
}
