package io.corefactory.paper.command;

import io.corefactory.core.text.Palette;
import io.corefactory.core.text.Text;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;

/**
 * Colour conventions for the messages the player reads.
 *
 * <p>These are the fixed roles: a command is the same colour everywhere it appears,
 * arguments and descriptions have their own colours, a description follows a dim
 * {@code -} separator, and an id wears a colour of its own.</p>
 *
 * <p>Values come from {@link io.corefactory.core.text.Palette}.</p>
 */
public enum Style {

    /** A section heading. */
    TITLE(Palette.ACCENT, TextDecoration.BOLD),
    /** A command, always typed as shown: {@code /cf recipe}. Clickable in usage(). */
    COMMAND(Palette.COMMAND),
    /** An argument the player supplies — {@code <id>}, {@code [player]}. */
    ARGUMENT(Palette.ARGUMENT),
    /** What a command does. */
    DESCRIPTION(Palette.MUTED),
    /** The separator and the tips that follow a command. */
    HINT(Palette.HINT),
    /** Confirmation. */
    SUCCESS(Palette.GOOD),
    /** A refusal. */
    ERROR(Palette.BAD),
    /** A recoverable problem. */
    WARNING(Palette.WARN),
    /** A concrete id. */
    ID(Palette.VALUE);

    private final TextColor color;
    private final TextDecoration decoration;

    Style(final TextColor color) {
        // A role without decoration renders in its colour only.
        this(color, null);
    }

    Style(final TextColor color, final TextDecoration decoration) {
        this.color = color;
        this.decoration = decoration;
    }

    /** The text, in this role, ready to append. */
    public Component of(final String text) {
        final Component component = Component.text(text, this.color);
        return this.decoration == null ? component : component.decorate(this.decoration);
    }

    /**
     * One line of the help, rendered as {@code <command> <arguments> - <description>}.
     *
     * <p>The command is clickable: it pre-fills the chat box, ready to finish.</p>
     */
    public static Component usage(final String command, final String arguments, final String description) {
        final Component tip = DESCRIPTION.of("Click to type ").append(COMMAND.of(command));
        // The suggestion ends with a space, so the chat box is ready for the first argument.
        final Component name = Text.hover(Text.suggest(COMMAND.of(command), command + " "), tip);
        // Only the command is clickable; arguments and description are plain coloured text.
        return name.append(argumentsSuffix(arguments))
                .append(Component.text(" "))
                .append(HINT.of("- ")).append(DESCRIPTION.of(description));
    }

    /**
     * A refusal that names the expected form. Printed when a command is missing the
     * argument that makes it do anything, coloured like {@link #usage}.
     */
    public static Component usageError(final String command, final String arguments) {
        // The refusal has no click action. It shows only the expected form.
        return Style.ERROR.of("Usage: ").append(COMMAND.of(command))
                .append(argumentsSuffix(arguments));
    }

    /**
     * The arguments a command takes, in the colour of an argument, with the space that
     * separates them. The space is part of the suffix rather than left to the caller
     * because a command with none must not end in a trailing one.
     */
    private static Component argumentsSuffix(final String arguments) {
        // For example, usage("/cf list", "", "every id") renders "/cf list - every id", and
        // "[player]" renders "/cf book [player] - …".
        return arguments.isEmpty()
                ? Component.empty()
                : Component.text(" ").append(ARGUMENT.of(arguments));
    }
}
