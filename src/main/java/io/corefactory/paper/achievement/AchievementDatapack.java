package io.corefactory.paper.achievement;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Writes the achievements as a data pack at {@code <world>/datapacks/CoreFactory-achievements}.
 *
 * <p>The root hangs off the {@code minecraft:tick} trigger. Categories and achievements use
 * {@code minecraft:impossible} criteria, so only the plugin grants them. A counted achievement gets
 * one criterion per step; a group achievement uses its members' ids as criteria.
 */
public final class AchievementDatapack {

  /** The namespace of the advancement ids. */
  public static final String NAMESPACE = "corefactory";

  /** Where the pack lives. */
  public static final String FOLDER = "CoreFactory-achievements";

  /** Most step criteria a counted achievement gets. */
  public static final int MAX_STEPS = 20;

  /** A trigger that never fires on its own - the plugin grants these criteria. */
  private static final String IMPOSSIBLE = "minecraft:impossible";

  private AchievementDatapack() {}

  /**
   * The id of root.json. Its string form, corefactory:root, is the parent that every category file
   * names.
   */
  public static NamespacedKey root() {
    return new NamespacedKey(NAMESPACE, "root");
  }

  /**
   * Matches the path that write gives achievements/<id>.json, so the plugin can look up the
   * advancement it granted. The id must be usable as a key path.
   */
  public static NamespacedKey key(Achievement achievement) {
    return new NamespacedKey(NAMESPACE, "achievements/" + achievement.id());
  }

  /** The criterion behind one step of a counted achievement. */
  static String step(int n) {
    // Uses the same names for building criteria and for granting them: step_1 up to step_N.
    return "step_" + n;
  }

  /** The number of step criteria a counted achievement gets. */
  static int steps(Achievement achievement) {
    // The goal is capped so a large goal doesn't write hundreds of criteria. A goal of 500 gives
    // 20 steps, and a goal of 5 gives 5.
    return Math.min(achievement.goal(), MAX_STEPS);
  }

  /** The pack's format range as written to {@code pack.mcmeta}. */
  public record DataFormat(int min, int max) {
    String mcmeta() {
      return Json.compact(
              Json.object(
                  "pack",
                  Json.object(
                      "description",
                      "CoreFactory achievements, written by the plugin. Replaced on every start.",
                      "min_format", min,
                      "max_format", max)))
          + "\n";
    }
  }

  /** Built-in packs whose {@code pack.mcmeta} is read to learn the server's data format. */
  private static final List<String> BUILT_IN_PACKS =
      List.of(
          "data/minecraft/datapacks/redstone_experiments/pack.mcmeta",
          "data/minecraft/datapacks/minecart_improvements/pack.mcmeta",
          "data/minecraft/datapacks/trade_rebalance/pack.mcmeta");

  /**
   * The data pack format of the running server.
   *
   * <p>Read from the world's {@code datapacks/bukkit/pack.mcmeta}, then from the first built-in pack
   * that states both bounds, then from {@code data_major} in {@code version.json}.
   */
  public static Optional<DataFormat> dataFormat(File worldFolder, ClassLoader loader) {
    // The world's bukkit pack comes first because the running server writes it.
    Optional<DataFormat> fromWorld =
        readFormat(worldFolder.toPath().resolve("datapacks").resolve("bukkit").resolve("pack.mcmeta"));
    if (fromWorld.isPresent()) {
      return fromWorld;
    }
    // List order decides which source wins. The first pack that states both bounds is used.
    for (String name : BUILT_IN_PACKS) {
      Optional<DataFormat> format = resource(loader, name).flatMap(AchievementDatapack::formatOf);
      if (format.isPresent()) {
        return format;
      }
    }
    // Only a major version is known here, so it serves as both bounds.
    Optional<Integer> dataMajor =
        resource(loader, "version.json").flatMap(text -> number(text, "data_major"));
    // A data_major of 48 gives DataFormat(48, 48).
    return dataMajor.map(major -> new DataFormat(major, major));
  }

  /** Deletes the pack folder. */
  public static void remove(File worldFolder) throws IOException {
    deleteTree(worldFolder.toPath().resolve("datapacks").resolve(FOLDER));
  }

  private static Optional<DataFormat> readFormat(Path file) {
    // A missing file gives empty, so the caller moves on to the next source.
    if (!Files.isRegularFile(file)) {
      return Optional.empty();
    }
    try {
      return formatOf(Files.readString(file, StandardCharsets.UTF_8));
    } catch (IOException e) {
      return Optional.empty();
    }
  }

  private static Optional<DataFormat> formatOf(String text) {
    Optional<Integer> min = number(text, "min_format");
    Optional<Integer> max = number(text, "max_format");
    // A pack that states only one bound is skipped rather than guessed.
    return min.isPresent() && max.isPresent()
        ? Optional.of(new DataFormat(min.get(), max.get()))
        : Optional.empty();
  }

  /** Writes only the pack's {@code pack.mcmeta}, creating the folder if needed. */
  public static void writePackMeta(File worldFolder, DataFormat format) throws IOException {
    Path pack = worldFolder.toPath().resolve("datapacks").resolve(FOLDER);
    // Only creates what is missing. Unlike the full write, it leaves existing pack files in place.
    Files.createDirectories(pack);
    write(pack.resolve("pack.mcmeta"), format.mcmeta());
  }

  /** Rewrites the whole pack from the catalog. */
  public static Path write(File worldFolder, AchievementCatalog catalog, DataFormat format)
      throws IOException {
    Path pack = worldFolder.toPath().resolve("datapacks").resolve(FOLDER);
    // Deleting first means achievements removed from the catalog leave no stale JSON behind.
    deleteTree(pack);
    Path advancements = pack.resolve("data").resolve(NAMESPACE).resolve("advancement");
    // Files.writeString doesn't create parent folders, so both folders must exist before any file
    // is written.
    Files.createDirectories(advancements.resolve("achievements"));
    Files.createDirectories(advancements.resolve("category"));

    write(pack.resolve("pack.mcmeta"), format.mcmeta());
    write(advancements.resolve("root.json"), rootJson());
    // Writes every category, even one with no achievements, so each achievement's parent always
    // exists.
    for (Achievement.Category category : Achievement.Category.values()) {
      write(
          advancements.resolve("category").resolve(name(category) + ".json"), categoryJson(category));
    }
    for (Achievement achievement : catalog.all()) {
      write(
          advancements.resolve("achievements").resolve(achievement.id() + ".json"),
          achievementJson(achievement, catalog));
    }
    return pack;
  }

  /** The tab's root, granted by the tick trigger. */
  static String rootJson() {
    return Json.compact(
            Json.object(
                "display",
                Json.object(
                    "icon", Json.object("id", "minecraft:tnt"),
                    "title", Json.object("text", "CoreFactory"),
                    "description", Json.object("text", "Forge, light and detonate custom TNT."),
                    "background", "corefactory:textures/gui/advancements/background.png",
                    "frame", "task",
                    "show_toast", false,
                    "announce_to_chat", false,
                    "hidden", false),
                "criteria", Json.object("tick", Json.object("trigger", "minecraft:tick"))))
        + "\n";
  }

  private static String categoryJson(Achievement.Category category) {
    return Json.compact(
            Json.object(
                "parent", NAMESPACE + ":root",
                "display",
                Json.object(
                    "icon", Json.object("id", categoryIcon(category)),
                    "title", Json.object("text", category.label()),
                    "description",
                        Json.object("text", "Achievements about " + category.label().toLowerCase(Locale.ROOT) + "."),
                    "frame", "goal",
                    "show_toast", false,
                    "announce_to_chat", false,
                    "hidden", false),
                "criteria", Json.object("done", Json.object("trigger", IMPOSSIBLE))))
        + "\n";
  }

  private static String achievementJson(Achievement achievement, AchievementCatalog catalog) {
    // A group's criteria are its members' ids, and a step achievement's are step_1..step_N. The
    // plugin must grant these exact names.
    List<String> criteria =
        achievement.trigger() == Achievement.Trigger.GROUP
            ? catalog.members(achievement.param()).stream().map(Achievement::id).toList()
            : IntStream.rangeClosed(1, steps(achievement)).mapToObj(AchievementDatapack::step).toList();
    return Json.compact(
            achievementAdvancement(
                achievement.category(),
                AchievementCatalog.plain(achievement.title()),
                AchievementCatalog.plain(achievement.description()),
                achievement.major(),
                icon(achievement.icon()),
                criteria))
        + "\n";
  }

  /** One achievement's advancement JSON, every criterion on the impossible trigger. */
  static Map<String, Object> achievementAdvancement(
      Achievement.Category category,
      String title,
      String description,
      boolean major,
      Map<String, Object> icon,
      List<String> criteria) {
    // Keeps the criteria in list order. A duplicate name collapses into one criterion.
    Map<String, Object> triggers = new LinkedHashMap<>();
    for (String criterion : criteria) {
      triggers.put(criterion, Json.object("trigger", IMPOSSIBLE));
    }
    // This parent must match the file name that write uses for the category, which is the
    // lower-case enum name.
    return Json.object(
        "parent", NAMESPACE + ":category/" + name(category),
        "display",
        Json.object(
            "icon", icon,
            "title", Json.object("text", title),
            "description", Json.object("text", description),
            "frame", major ? "challenge" : "task",
            "show_toast", true,
            "announce_to_chat", true,
            "hidden", false),
        "criteria", triggers);
  }

  /** The material, plus the item model component when there is one. */
  static Map<String, Object> icon(ItemStack item) {
    String id = item.getType().getKey().toString();
    ItemMeta meta = item.getItemMeta();
    // Bukkit may give no meta, for example for air. In that case only the material id is written.
    NamespacedKey model = meta == null ? null : meta.getItemModel();
    Map<String, Object> icon = Json.object("id", id);
    if (model != null) {
      icon.put("components", Json.object("minecraft:item_model", model.toString()));
    }
    return icon;
  }

  private static String categoryIcon(Achievement.Category category) {
    // The switch covers every category, so adding a category without an icon fails to compile.
    return switch (category) {
      case STARTING -> Material.CRAFTING_TABLE.getKey().toString();
      case FORGING -> Material.ANVIL.getKey().toString();
      case USING -> Material.REDSTONE.getKey().toString();
      case LIGHTING -> Material.FLINT_AND_STEEL.getKey().toString();
      case DETONATION -> Material.TNT.getKey().toString();
      case NUCLEAR -> Material.SHROOMLIGHT.getKey().toString();
      case CHAOS -> Material.TRIPWIRE_HOOK.getKey().toString();
      case SCIENCE -> Material.ENCHANTED_BOOK.getKey().toString();
      case MASTERY -> Material.NETHER_STAR.getKey().toString();
    };
  }

  private static String name(Achievement.Category category) {
    // Uses the root locale so file names and parent ids don't change with the server's default
    // locale.
    return category.name().toLowerCase(Locale.ROOT);
  }

  private static Optional<String> resource(ClassLoader loader, String name) {
    // Closes the stream once it has been read. A missing resource gives empty, not an error.
    try (InputStream in = loader.getResourceAsStream(name)) {
      return in == null
          ? Optional.empty()
          : Optional.of(new String(in.readAllBytes(), StandardCharsets.UTF_8));
    } catch (IOException e) {
      return Optional.empty();
    }
  }

  /** First occurrence of {@code "field": N} or {@code "field": [N}. */
  static Optional<Integer> number(String json, String field) {
    // Also matches a list form: "max_format": [94, 1] gives 94. Only the first number is taken.
    Matcher matcher =
        Pattern.compile("\"" + field + "\"\\s*:\\s*\\[?\\s*(\\d+)").matcher(json);
    return matcher.find() ? Optional.of(Integer.parseInt(matcher.group(1))) : Optional.empty();
  }

  private static void write(Path file, String text) throws IOException {
    Files.writeString(file, text, StandardCharsets.UTF_8);
  }

  private static void deleteTree(Path folder) throws IOException {
    // A missing folder is not an error, so removing or rewriting a pack for the first time works.
    if (!Files.exists(folder)) {
      return;
    }
    try (Stream<Path> paths = Files.walk(folder)) {
      // Reverse path order puts children before their folder, so each folder is empty by the time
      // it is deleted.
      for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
        Files.delete(path);
      }
    }
  }
}
