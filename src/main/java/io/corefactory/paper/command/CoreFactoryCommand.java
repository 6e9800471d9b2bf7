/*
 * Turns parsed /cf sub-commands into calls on the core and the plugin's services, and answers each
 * one in chat. Most handlers first reduce the sender to a Player with asPlayer. Handlers that act
 * on a placed TNT find it through lookedAt, which traces the player's line of sight and asks the
 * core for the TNT registered at the block hit. Replies are either core message templates filled
 * with named placeholders or lines built from Style roles. The id lists used for tab completion
 * also supply the "did you mean" hints, so give and recipe suggest ids from the same sources they
 * accept.
 */
package io.corefactory.paper.command;

import io.corefactory.api.PackVersion;
import io.corefactory.api.PlacedTnt;
import io.corefactory.api.TntDefinition;
import io.corefactory.core.CoreFactoryCore;
import io.corefactory.core.geology.OreDefinition;
import io.corefactory.core.process.ItemRef;
import io.corefactory.core.process.Product;
import io.corefactory.core.text.Text;
import io.corefactory.paper.CoreFactoryPlugin;
import io.corefactory.paper.achievement.AchievementTracker;
import io.corefactory.paper.energy.ChartCommand;
import io.corefactory.paper.energy.EnergyEffects;
import io.corefactory.paper.energy.EnergyService;
import io.corefactory.paper.gui.AchievementGui;
import io.corefactory.paper.gui.CatalogGui;
import io.corefactory.paper.gui.RecipeGui;
import io.corefactory.paper.guide.GuideBook;
import io.corefactory.paper.hologram.HologramService;
import io.corefactory.paper.pack.BundledPack;
import io.corefactory.paper.pack.PackInstaller;
import io.corefactory.paper.scanner.DepositScanner;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

/**
 * The handlers of the {@code /cf} administration and inspection command.
 *
 * <p>Argument handling and message formatting live here; the operations themselves
 * are calls into {@link CoreFactoryCore} and the plugin's services.</p>
 */
public final class CoreFactoryCommand {

    /**
     * Supplies the server for player-name lookups, the location the resource pack is installed
     * into, and the configuration reload.
     */
    private final CoreFactoryPlugin plugin;
    /**
     * Source of definitions, message templates, placed-TNT lookups and item factories; nearly
     * every handler reads from it.
     */
    private final CoreFactoryCore core;
    private final AchievementTracker achievements;
    private final GuideBook guide;
    /**
     * Provides the grid outlines for /cf pylons and the chart names for completion.
     */
    private final EnergyService energy;
    /**
     * Draws the outlines that energy computes.
     */
    private final EnergyEffects effects;
    private final DepositScanner scanner;
    private final HologramService holograms;

    /**
     * The command only keeps references to services that are already built, so construction does
     * no work and checks nothing for null.
     */
    public CoreFactoryCommand(final CoreFactoryPlugin plugin, final CoreFactoryCore core,
                              final AchievementTracker achievements, final GuideBook guide,
                              final EnergyService energy, final EnergyEffects effects,
                              final DepositScanner scanner, final HologramService holograms) {
        this.plugin = plugin;
        this.core = core;
        this.achievements = achievements;
        this.guide = guide;
        this.energy = energy;
        this.effects = effects;
        this.scanner = scanner;
        this.holograms = holograms;
    }

    // --- help / info / list -------------------------------------------------------

    void help(final CommandSender sender) {
        // Every row shows its full sub-command plus the arguments it takes, and clicking
        // a row fills it into the chat box ready to finish.
        sender.sendMessage(Style.TITLE.of("CoreFactory commands:"));
        sender.sendMessage(Style.usage("/cf give", "<id> [player] [amount]", "give a TNT, component or ore block"));
        sender.sendMessage(Style.usage("/cf list", "", "every id"));
        sender.sendMessage(Style.usage("/cf gui", "", "open the catalogue (right-click an entry for its recipe)"));
        sender.sendMessage(Style.usage("/cf recipe", "<id>", "show a recipe in the crafting grid"));
        sender.sendMessage(Style.usage("/cf book", "[player]", "give the tutorial book"));
        sender.sendMessage(Style.usage("/cf achievements", "[player]", "open the achievements"));
        sender.sendMessage(Style.usage("/cf info", "", "inspect the placed TNT you look at"));
        sender.sendMessage(Style.usage("/cf aim", "[north|east|south|west|up|down]",
                "set its direction (default: your facing)"));
        sender.sendMessage(Style.usage("/cf target", "[x y z]",
                "set a teleport TNT's destination (default: the block you stand on)"));
        sender.sendMessage(Style.usage("/cf unlink", "", "remove the fuse links of the TNT you look at"));
        sender.sendMessage(Style.usage("/cf pack", "[update]",
                "show the resource pack version, or install a newer one now"));
        // This row is built from Style.COMMAND directly rather than Style.usage, so it shows two
        // argument-less commands on one line and has no click or hover action.
        sender.sendMessage(Style.COMMAND.of("/cf count").append(Style.HINT.of(" | "))
                .append(Style.COMMAND.of("/cf reload")));
        sender.sendMessage(Style.usage("/cf geology deposits", "[radius]",
                "the deposits within radius blocks of you, nearest first"));
        sender.sendMessage(Style.usage("/cf deposits", "",
                "the deposit map: the nearest deposits, click one for a waypoint"));
        sender.sendMessage(Style.usage("/cf research max", "[player]", "finish every node (admins)"));
        sender.sendMessage(Style.usage("/cf friends", "add|remove <player> | list",
                "your friends: a turret never fires at them while friendly fire is off"));
        sender.sendMessage(Style.usage("/cf turret info", "",
                "level, range, targets and stances of the turret you look at (owner only)"));
        sender.sendMessage(Style.usage("/cf turret target", "<mob|category> <on|off>",
                "fire at a mob or a category (monsters, phantoms, slimes, ghasts), or spare it"));
        sender.sendMessage(Style.usage("/cf turret player", "<name> <target|spare|clear>",
                "target one player even with friendly fire off, spare them, or clear the stance"));
        sender.sendMessage(Style.usage("/cf turret team", "<spare|target|ignore>",
                "your scoreboard team: spared as friends, targeted, or not counted"));
        sender.sendMessage(Style.usage("/cf turret friendlyfire", "<on|off>",
                "friendly fire of the turret you look at (owner only)"));
        sender.sendMessage(Style.usage("/cf research grant", "<node> [player]",
                "finish a node and the nodes it needs (admins)"));
        sender.sendMessage(Style.usage("/cf research nodes", "", "list the node ids (admins)"));
        sender.sendMessage(Style.usage("/cf pylons show", "[seconds]",
                "draw the outline of the grids within 96 blocks (default 15 s)"));
        sender.sendMessage(Style.usage("/cf holograms", "[on|off]",
                "show or hide the holograms of devices for everyone (until restart)"));
        // The chart sub-command's help rows come from ChartCommand.USAGE and are sent unchanged,
        // after all the rows above.
        for (final Component line : ChartCommand.USAGE) {
            sender.sendMessage(line);
        }
    }

    /** Report whether device holograms are currently shown. */
    void hologramsStatus(final CommandSender sender) {
        // Reads the current visibility from the hologram service on every call, so the answer
        // reflects any earlier /cf holograms on|off.
        sender.sendMessage(Style.DESCRIPTION.of("Device holograms are ")
                .append(hologramState(holograms.devicesVisible())));
    }

    /** Show or hide the device holograms globally until the next restart. */
    void setHolograms(final CommandSender sender, final boolean visible) {
        // The service is changed first. The reply then echoes the argument rather than reading the
        // state back.
        holograms.setDevicesVisible(visible);
        sender.sendMessage(Style.DESCRIPTION.of("Device holograms are now ")
                .append(hologramState(visible)));
    }

    /**
     * "on" is shown in the success colour and "off" in the dimmer hint colour.
     */
    private static Component hologramState(final boolean visible) {
        return visible ? Style.SUCCESS.of("on") : Style.HINT.of("off");
    }

    void count(final CommandSender sender) {
        // The count is the size of the core's placed-TNT collection at the moment of the call,
        // filled into the count placeholder of the "placed-count" template.
        sender.sendMessage(core.messages().get("placed-count", "count", core.placedTnts().size()));
    }

    void list(final CommandSender sender) {
        // Each line states what it lists: TNT, components and ore blocks.
        sender.sendMessage(Style.TITLE.of("TNT: ").append(
                Style.ID.of(core.definitions().stream().map(TntDefinition::id).collect(Collectors.joining(", ")))));
        // Component ids are the key set of the component map, so their order follows that map's
        // iteration order.
        sender.sendMessage(Style.TITLE.of("Components: ").append(
                Style.ID.of(String.join(", ", core.componentDefinitions().keySet()))));
        sender.sendMessage(Style.TITLE.of("Ore blocks: ").append(
                Style.ID.of(core.ores().stream().map(OreDefinition::id).collect(Collectors.joining(", ")))));
    }

    void gui(final CommandSender sender) {
        // A console or command-block sender gets the player-only message, because a catalogue can
        // only open for a player.
        final Player player = asPlayer(sender);
        if (player == null) {
            sender.sendMessage(core.messages().get("player-only"));
            return;
        }
        CatalogGui.create(core).open(player);
    }

    /**
     * Give an item. {@code playerName == null} means the sender themselves; when a
     * name is given it is resolved to an online player (offline targets are not
     * supported).
     */
    void give(final CommandSender sender, final String id, final String playerName, final int requested) {
        // A missing id is reported as unknown with "?" in place of the id, before any player
        // lookup is attempted.
        if (id == null) {
            sender.sendMessage(core.messages().get("unknown-id", "id", "?"));
            return;
        }
        final String key = id.toLowerCase(Locale.ROOT);
        // With a name, getPlayerExact matches only an online player with exactly that name.
        // Without one, the sender must itself be a player, so the console always has to name a
        // target.
        final Player target = playerName != null
                ? plugin.getServer().getPlayerExact(playerName) : asPlayer(sender);
        if (target == null) {
            // For a console sender that named nobody, the placeholder shows "?".
            sender.sendMessage(core.messages().get("player-offline", "player",
                    playerName != null ? playerName : "?"));
            return;
        }

        // The amount is clamped once, before lookup, so every factory in the chain below receives
        // the same value.
        final int amount = clampAmount(requested);
        // Lookup order is TNT, then component, then ore block. The first factory that returns an
        // item wins, so an id defined in more than one place yields the TNT item.
        final Optional<ItemStack> item = core.createTntItem(key, amount)
                .or(() -> core.createComponentItem(key, amount))
                .or(() -> core.createOreItem(key, amount));
        if (item.isEmpty()) {
            // Suggestions are drawn from giveIds, which merges the same three sources the chain
            // above searches.
            unknownId(sender, key, "/cf give", giveIds());
            return;
        }
        target.getInventory().addItem(item.get());
        // The message shows the item's display name when its meta has one, and the lower-cased key
        // otherwise.
        final Component name = item.get().getItemMeta() != null && item.get().getItemMeta().hasDisplayName()
                ? item.get().getItemMeta().displayName() : Component.text(key);
        sender.sendMessage(core.messages().get("given",
                "amount", amount, "name", name, "player", target.getName()));
    }

    /** Clamp a requested give amount to 1..64. */
    static int clampAmount(final int requested) {
        // Clamping examples: 0 and -5 become 1, 10 stays 10, and 100 becomes 64.
        return Math.max(1, Math.min(64, requested));
    }

    // --- inspection / adjustment --------------------------------------------------

    /** Show the recipes of an id in the crafting grid. */
    void recipe(final CommandSender sender, final String id) {
        // The sender is checked before the id, so the console gets player-only even when it gives
        // no id.
        final Player player = asPlayer(sender);
        if (player == null) {
            sender.sendMessage(core.messages().get("player-only"));
            return;
        }
        if (id == null) {
            player.sendMessage(Style.usageError("/cf recipe", "<id>"));
            return;
        }
        final String key = id.toLowerCase(Locale.ROOT);
        // RecipeGui.open reports with its result whether it had anything for the key. On false,
        // suggestions come from recipeIds rather than the give list.
        if (!RecipeGui.open(core, player, key)) {
            unknownId(player, key, "/cf recipe", recipeIds());
        }
    }

    /** Report an unknown id, offering the closest real ones. */
    private void unknownId(final CommandSender sender, final String typed,
                           final String command, final List<String> ids) {
        sender.sendMessage(core.messages().get("unknown-id", "id", typed));
        // IdSuggestions ranks prefix matches first, then containing matches, then ids sharing the
        // first three characters. It returns at most five ids, and none for a blank input.
        final List<String> close = IdSuggestions.closest(typed, ids);
        Component line = Component.empty();
        if (!close.isEmpty()) {
            line = line.append(Style.DESCRIPTION.of("Did you mean "));
            // Every id except the last is followed by ", " and the last by "? ". For the ids a and
            // b the line reads "Did you mean a, b? Press Tab after …".
            for (int i = 0; i < close.size(); i++) {
                line = line.append(Style.ID.of(close.get(i)));
                line = line.append(Style.DESCRIPTION.of(i < close.size() - 1 ? ", " : "? "));
            }
        }
        // The Tab hint is appended even when there are no suggestions, so this second line is
        // always sent.
        line = line.append(Style.HINT.of("Press Tab after "))
                .append(Style.COMMAND.of(command))
                .append(Style.HINT.of(" to see every id."));
        sender.sendMessage(line);
    }

    void book(final CommandSender sender, final String playerName) {
        // Name resolution works as in give: only online players with an exact name, and the sender
        // itself when no name is given.
        final Player target = playerName != null
                ? plugin.getServer().getPlayerExact(playerName) : asPlayer(sender);
        if (target == null) {
            sender.sendMessage(core.messages().get("player-offline", "player",
                    playerName != null ? playerName : "?"));
            return;
        }
        // guide.books() may hand out several books. Each one is added separately and overflows
        // separately.
        for (final ItemStack book : guide.books()) {
            // A full inventory must not swallow the guide: hand back whatever
            // does not fit at the player's feet.
            target.getInventory().addItem(book).values()
                    .forEach(left -> target.getWorld().dropItemNaturally(target.getLocation(), left));
        }
        sender.sendMessage(Style.SUCCESS.of("Gave the CoreFactory guide to ")
                .append(Style.ID.of(target.getName())).append(Style.SUCCESS.of(".")));
    }

    void achievements(final CommandSender sender, final String playerName) {
        // The viewer must be a player because the menu opens for them, while the subject whose
        // achievements are shown may be anyone online.
        final Player viewer = asPlayer(sender);
        if (viewer == null) {
            sender.sendMessage(core.messages().get("player-only"));
            return;
        }
        // Another online player's achievements by name, and your own when no name is given.
        Player subject = viewer;
        if (playerName != null) {
            subject = plugin.getServer().getPlayerExact(playerName);
            if (subject == null) {
                viewer.sendMessage(core.messages().get("player-offline", "player", playerName));
                return;
            }
        }
        // The menu receives the subject's UUID and name instead of the Player object.
        AchievementGui.open(achievements, viewer, subject.getUniqueId(), subject.getName(), 0);
    }

    /**
     * Report the bundled and installed resource pack versions, and with {@code update}
     * install the bundled pack now.
     */
    void pack(final CommandSender sender, final boolean update) {
        // With update the bundled pack is installed now. Otherwise it is only inspected, and
        // nothing on disk changes.
        final PackInstaller.Result result = update ? BundledPack.install(plugin) : BundledPack.inspect(plugin);
        sender.sendMessage(Style.TITLE.of("Resource pack: ")
                .append(Style.ID.of(versionOf(result.bundled()))).append(Style.DESCRIPTION.of(" bundled, "))
                .append(Style.ID.of(versionOf(result.installed()))).append(Style.DESCRIPTION.of(" installed")));
        // After an install the installer's own detail text is shown. After an inspection a
        // sentence is chosen from the result's action by status.
        sender.sendMessage(Style.DESCRIPTION.of(update ? result.detail() : status(result)));
    }

    /**
     * An absent version prints as "none", for example when no pack has been installed yet.
     */
    private static String versionOf(final Optional<PackVersion> version) {
        return version.map(PackVersion::toString).orElse("none");
    }

    /** The sentence describing what an inspection found. */
    private static String status(final PackInstaller.Result r) {
        // A switch expression over an enum with no default must cover every constant, so adding an
        // action to PackInstaller.Result fails to compile until it is handled here.
        return switch (r.action()) {
            case UP_TO_DATE -> "Up to date.";
            case INSTALLED -> "Not installed yet. It is copied on the next start, or run /cf pack update.";
            case UPDATED -> "Outdated. It is replaced on the next start, or run /cf pack update.";
            case KEPT_NEWER -> "The installed pack is newer than this jar, so it is kept.";
            // For these two actions there is no fixed sentence, so the installer's detail explains
            // the cause.
            case NO_BUNDLE, FAILED -> r.detail();
        };
    }

    void info(final CommandSender sender) {
        final Player player = asPlayer(sender);
        // lookedAt returns empty for a null player, so a console sender ends at the not-placed
        // message rather than failing.
        final Optional<PlacedTnt> placed = lookedAt(player);
        if (placed.isEmpty()) {
            sender.sendMessage(core.messages().get("not-placed"));
            return;
        }
        final PlacedTnt tnt = placed.get();
        final Optional<TntDefinition> definition = core.definition(tnt.tntId());
        // When the TNT's id no longer has a definition, for example after a reload removed it, the
        // raw id stands in for the parsed display name.
        final Component name = definition.map(def -> Text.parse(def.displayName())).orElse(Component.text(tnt.tntId()));
        sender.sendMessage(core.messages().get("info-header", "name", name));
        // Mechanic, radius, fuse and summary are printed only when the definition exists.
        // Direction, target and link count are always printed.
        definition.ifPresent(def -> {
            sender.sendMessage(core.messages().get("info-line",
                    "label", "Mechanic", "value", def.mechanic()));
            sender.sendMessage(core.messages().get("info-line",
                    "label", "Radius", "value", def.radius()));
            sender.sendMessage(core.messages().get("info-line",
                    "label", "Fuse (ticks)", "value", def.fuseTicks()));
            // The summary line appears only when the core resolves a mechanic for the definition.
            core.mechanicOf(def).ifPresent(mechanic -> sender.sendMessage(core.messages().get("info-line",
                    "label", "Summary", "value", mechanic.summary())));
        });
        sender.sendMessage(core.messages().get("info-line", "label", "Direction",
                "value", tnt.direction() == null ? "none" : describe(tnt.direction())));
        sender.sendMessage(core.messages().get("info-line", "label", "Target",
                "value", tnt.target() == null ? "none" : format(tnt.target())));
        sender.sendMessage(core.messages().get("info-line", "label", "Fuse links",
                "value", tnt.links().size()));
    }

    /**
     * Aim a TNT: a named direction ({@code north} … {@code down}), or the player's
     * facing, flattened to the horizontal, when no valid direction is given.
     */
    void aim(final CommandSender sender, final String direction) {
        final Player player = asPlayer(sender);
        // Reaching the lines below means placed is present, which in turn means player is not
        // null.
        final Optional<PlacedTnt> placed = lookedAt(player);
        if (placed.isEmpty()) {
            sender.sendMessage(core.messages().get("not-placed"));
            return;
        }
        // Zeroing Y flattens the look vector without normalising it. Looking along (0.5, -0.7,
        // 0.5) gives (0.5, 0, 0.5), reported as "0.50, 0.00, 0.50", and looking straight down
        // gives (0, 0, 0).
        final Vector facing = player.getLocation().getDirection().setY(0);
        // An unrecognised name makes named return null, so the command falls back to the player's
        // facing without reporting the bad word.
        final Vector typed = direction == null ? null : named(direction);
        final Vector aimed = typed == null ? facing : typed;
        core.aim(placed.get(), aimed);
        sender.sendMessage(core.messages().get("aimed", "direction", describe(aimed)));
    }

    void target(final CommandSender sender) {
        final Player player = asPlayer(sender);
        final Optional<PlacedTnt> placed = lookedAt(player);
        if (placed.isEmpty()) {
            sender.sendMessage(core.messages().get("not-placed"));
            return;
        }
        // The player's position is snapped to whole-block coordinates through
        // getBlock().getLocation().
        setTarget(sender, placed.get(), player.getLocation().getBlock().getLocation());
    }

    /** Aim a teleport TNT at explicit coordinates. */
    void target(final CommandSender sender, final int x, final int y, final int z) {
        final Player player = asPlayer(sender);
        final Optional<PlacedTnt> placed = lookedAt(player);
        if (placed.isEmpty()) {
            sender.sendMessage(core.messages().get("not-placed"));
            return;
        }
        // The coordinates are taken in the player's current world.
        setTarget(sender, placed.get(), new Location(player.getWorld(), x, y, z));
    }

    private void setTarget(final CommandSender sender, final PlacedTnt placed, final Location at) {
        // The target is written straight onto the PlacedTnt, whereas aim and unlink go through the
        // core.
        placed.setTarget(at);
        // The reply shows the block coordinates of the location that was stored.
        sender.sendMessage(core.messages().get("target-set",
                "x", at.getBlockX(), "y", at.getBlockY(), "z", at.getBlockZ()));
    }

    void unlink(final CommandSender sender) {
        final Player player = asPlayer(sender);
        final Optional<PlacedTnt> placed = lookedAt(player);
        if (placed.isEmpty()) {
            sender.sendMessage(core.messages().get("not-placed"));
            return;
        }
        // Removes every fuse link of this TNT in one call; the reply does not say how many there
        // were.
        core.unlinkAll(placed.get());
        sender.sendMessage(core.messages().get("link-cleared"));
    }

    void reload(final CommandSender sender) {
        // The counts are read after the reload, so they describe the newly loaded configuration.
        plugin.reloadConfiguration();
        sender.sendMessage(core.messages().get("reloaded",
                "tnts", core.definitions().size(), "components", core.componentDefinitions().size()));
    }

    /** The same map the scanner hands out, reopened from anywhere. */
    void deposits(final CommandSender sender) {
        final Player player = asPlayer(sender);
        if (player == null) {
            sender.sendMessage(core.messages().get("player-only"));
            return;
        }
        // The map opened here is the same one the deposit scanner opens.
        scanner.openMap(player);
    }

    /**
     * Outline the grids within {@link #PYLON_VIEW} blocks of the player. The duration
     * is clamped to 1..120 seconds.
     */
    void pylons(final CommandSender sender, final Integer seconds) {
        final Player player = asPlayer(sender);
        if (player == null) {
            sender.sendMessage(core.messages().get("player-only"));
            return;
        }
        // Without a seconds value the command stops at a usage error and shows nothing.
        if (seconds == null) {
            player.sendMessage(Style.usageError("/cf pylons show", "[seconds]"));
            return;
        }
        // Clamping examples: 300 becomes 120, 0 becomes 1, and 15 stays 15.
        final int shown = Math.max(1, Math.min(120, seconds));
        // The outlines are passed as a supplier rather than a list, so showOutlines decides when
        // to compute them. Each evaluation reads the player's location at that moment, within
        // PYLON_VIEW blocks.
        effects.showOutlines(player, shown, () -> energy.outlinesNear(
                player.getLocation(), PYLON_VIEW));
        player.sendMessage(Style.SUCCESS.of("Showing the grid outlines near you for ")
                .append(Style.ID.of(shown + " s")).append(Style.SUCCESS.of(".")));
    }

    // --- tab completion -----------------------------------------------------------

    List<String> giveIds() {
        // Merges TNT ids, component keys and ore ids, the three sources the give chain searches.
        return Completion.giveIds(
                core.definitions().stream().map(TntDefinition::id).toList(),
                core.componentDefinitions().keySet(),
                core.ores().stream().map(OreDefinition::id).toList());
    }

    /** Every id {@code /cf recipe} can answer: TNT, components and process outputs. */
    List<String> recipeIds() {
        // TNT ids are collected into a set for membership tests.
        final Set<String> tntIds = core.definitions().stream()
                .map(TntDefinition::id).collect(Collectors.toSet());
        // Every output of every process, mapped to its item reference. An item produced by several
        // processes appears once for each of them.
        final List<ItemRef> outputs = core.processes().processes().stream()
                .flatMap(process -> process.outputs().stream())
                .map(Product::ref)
                .toList();
        return Completion.recipeIds(tntIds, core.tntRecipes(),
                core.componentDefinitions(), outputs);
    }

    List<String> onlinePlayerNames() {
        // Only players online at the moment of completion are listed.
        return plugin.getServer().getOnlinePlayers().stream().map(Player::getName).toList();
    }

    /** The names of the charts already defined. */
    List<String> chartNames() {
        return energy.charts().stream().map(chart -> chart.name()).toList();
    }

    // --- helpers ------------------------------------------------------------------

    private Player asPlayer(final CommandSender sender) {
        // Any non-player sender, such as the console or a command block, becomes null; every
        // caller checks for that.
        return sender instanceof Player player ? player : null;
    }

    private Optional<PlacedTnt> lookedAt(final Player player) {
        if (player == null) {
            return Optional.empty();
        }
        // Only a block within six blocks along the line of sight counts. null means nothing was
        // hit in that range.
        final Block block = player.getTargetBlockExact(6);
        // Only TNT blocks qualify, which avoids a core lookup for every other block.
        if (block == null || block.getType() != Material.TNT) {
            return Optional.empty();
        }
        // A TNT block the core has not registered, such as a plain vanilla one, still gives empty.
        return core.placedAt(block.getLocation());
    }

    /** The unit vector of a named direction, or {@code null} for an unknown name. */
    private static Vector named(final String name) {
        // Case-insensitive. Directions follow Minecraft's axes, with north as -Z, south as +Z,
        // east as +X and west as -X.
        return switch (name.toLowerCase(Locale.ROOT)) {
            case "north" -> new Vector(0, 0, -1);
            case "south" -> new Vector(0, 0, 1);
            case "east" -> new Vector(1, 0, 0);
            case "west" -> new Vector(-1, 0, 0);
            case "up" -> new Vector(0, 1, 0);
            case "down" -> new Vector(0, -1, 0);
            default -> null;
        };
    }

    private static String describe(final Vector v) {
        // Locale.ROOT forces a dot as the decimal mark, so (0, 1, 0) always prints as "0.00, 1.00,
        // 0.00".
        return String.format(Locale.ROOT, "%.2f, %.2f, %.2f", v.getX(), v.getY(), v.getZ());
    }

    private static String format(final Location l) {
        // Uses block coordinates, so a location such as x = 10.7 prints as 10.
        return l.getBlockX() + ", " + l.getBlockY() + ", " + l.getBlockZ();
    }

    /** How far from the player, in blocks, grid outlines are drawn. */
    private static final double PYLON_VIEW = 96.0;

    /** Default lifetime of {@code /cf pylons show}, in seconds. */
    static final int PYLON_SECONDS = 15;
}
