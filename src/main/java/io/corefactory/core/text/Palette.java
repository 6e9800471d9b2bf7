package io.corefactory.core.text;

import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.minimessage.tag.Tag;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

/**
 * The plugin's chat colours and the MiniMessage tags that name them.
 */
public final class Palette {

  /** Brand accent: plugin prefixes and headings. */
  public static final TextColor ACCENT = TextColor.color(0xFFB02E);

  /** Commands and subcommands. */
  public static final TextColor COMMAND = TextColor.color(0x7FD8FF);

  /** Required arguments. */
  public static final TextColor ARGUMENT = TextColor.color(0xF7E26B);

  /** Optional arguments and player-supplied values. */
  public static final TextColor VALUE = TextColor.color(0xFFFFFF);

  /** Descriptions and help. */
  public static final TextColor MUTED = TextColor.color(0xA7B0BA);

  /** Placeholders, hints, structure. */
  public static final TextColor HINT = TextColor.color(0x6B7480);

  /** Success. */
  public static final TextColor GOOD = TextColor.color(0x5BE37D);

  /** Errors and problems. */
  public static final TextColor BAD = TextColor.color(0xFF5F6D);

  /** Warnings. */
  public static final TextColor WARN = TextColor.color(0xFFC857);

  /** Research messages. */
  public static final TextColor RESEARCH = TextColor.color(0xB48CFF);

  /** The resolver that makes the colours above usable as MiniMessage tags. */
  static final TagResolver TAGS =
      TagResolver.resolver(
          tag("accent", ACCENT),
          tag("command", COMMAND),
          tag("arg", ARGUMENT),
          tag("value", VALUE),
          tag("muted", MUTED),
          tag("hint", HINT),
          tag("good", GOOD),
          tag("bad", BAD),
          tag("warn", WARN),
          tag("research", RESEARCH));

  /**
   * Holds constants only.
   */
  private Palette() {}

  /**
   * @param name the tag name
   * @param color the colour it maps to
   * @return a styling-only tag that sets the colour
   */
  private static TagResolver tag(String name, TextColor color) {
    // A styling tag only colours the text it encloses, as in <accent>text</accent>. Message
    // strings refer to these names, so renaming a tag breaks every message that uses it. The names
    // in TAGS are what MiniMessage text uses, not the field names.
    return TagResolver.resolver(name, Tag.styling(builder -> builder.color(color)));
  }
}
