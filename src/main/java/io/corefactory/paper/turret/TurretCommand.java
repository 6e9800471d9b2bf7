/*
 * Handles the turret subcommands a player runs: an info report and four settings that change whom
 * a turret fires at. Each changing command checks its arguments first, then finds the turret
 * through ownedTurret, then hands the service a new policy built from the current one by a
 * with-method. ownedTurret looks for the turret the player aims at and falls back to the player's
 * own nearest turret. Info gathers level-based stats through TurretFacts and the damage figures
 * against the service's current tick. targetNames and onlineNames supply the word lists the
 * arguments accept.
 */
package io.corefactory.paper.turret;

import io.corefactory.core.text.Text;
import io.corefactory.core.turret.TargetCatalog;
import io.corefactory.core.turret.TargetKind;
import io.corefactory.core.turret.TargetPolicy;
import io.corefactory.core.turret.TurretSettings;
import io.corefactory.paper.command.Style;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.Player;
import org.bukkit.util.RayTraceResult;

/** The turret commands. */
public final class TurretCommand {

    /**
     * The subcommand word; it matches the last word of USAGE_FRIENDLY_FIRE.
     */
    public static final String FRIENDLY_FIRE = "friendlyfire";

    /** How far a player may look to pick a turret. */
    private static final double LOOK_REACH = 6;

    /** Range for a turret you stand near when you look at nothing. */
    private static final double NEAR_REACH = 8;

    /**
     * Each usage string is also passed to ownedTurret, so the "look at a turret" error names the
     * command the player tried.
     */
    private static final String
            USAGE_INFO =
            "/cf turret info",
            USAGE_TARGET =
                    "/cf turret target",
            USAGE_PLAYER =
                    "/cf turret player",
            USAGE_TEAM =
                    "/cf turret team",
            USAGE_FRIENDLY_FIRE =
                    "/cf turret friendlyfire";

    /**
     * Supplies settings, level stats, the current tick, and the setPolicy call every changing
     * command ends with.
     */
    private final TurretService service;
    /**
     * Finds turrets by their look-at Interaction entity and lists all of them for the nearby
     * fallback.
     */
    private final TurretRegistry registry;

    public TurretCommand(TurretService service, TurretRegistry registry) {
        this.service = service;
        this.registry = registry;
    }

    /**
     * One line per subcommand, in the same order as the methods below.
     */
    public void usage(CommandSender sender) {
        sender.sendMessage(Style.usage(
                USAGE_INFO, "", "the level, range, targets and stances of the turret you look at"));
        sender.sendMessage(Style.usage(USAGE_TARGET, "<mob|category> <on|off>",
                "fire at a mob or a category, or spare it"));
        sender.sendMessage(Style.usage(USAGE_PLAYER, "<name> <target|spare|clear>",
                "a stance for one player"));
        sender.sendMessage(
                Style.usage(USAGE_TEAM, "<spare|target|ignore>", "the owner's scoreboard team"));
        sender.sendMessage(Style.usage(USAGE_FRIENDLY_FIRE, "<on|off>",
                "fire at players who are not your friends"));
    }

    /**
     * Also requires ownership, because it goes through ownedTurret, which has already told the
     * player why when it returns empty.
     */
    public void info(CommandSender sender) {
        Optional<TurretDevice> found = ownedTurret(sender, USAGE_INFO);
        if (found.isEmpty()) {
            return;
        }
        TurretDevice turret = found.get();
        TargetPolicy policy = turret.policy();

        // Stats come from the turret's kind and level, so they follow an upgrade without being
        // stored on the device.
        TurretFacts facts = new TurretFacts(turret, service);
        sender.sendMessage(Text.parse(
                "&6" + facts.name() + "&7, level &f" + turret.level() + "&7 of &f" + turret.kind().type().maxLevel() + (
                        turret.height() > 1 ? " &7(two blocks tall)" : "")));
        sender.sendMessage(Text.parse(
                "&7Range: &f" + format(facts.view().range()) + " &7blocks, damage &f" + format(
                        facts.damage()) + " &7per hit, cannons &f" + facts.cannons()));
        sender.sendMessage(Text.parse(
                "&7Fire: every &f" + facts.view().firingIntervalTicks() + " &7ticks at full power, power &f" + facts.view().powerDemandW() + " &7W"));
        // The damage ring keeps ticks, not times, so the last-second sums are taken relative to
        // this tick.
        long now = service.currentTick();
        sender.sendMessage(Text.parse(
                damageLine(turret.damageDealt(), turret.damageInLastSecond(now), turret.hitsInLastSecond(now))));
        sender.sendMessage(Text.parse(
                "&7Friendly fire: " + (policy.friendlyFire() ? "&con" : "&aoff") + "&7, team: &f" + teamWord(
                        policy.teamMode())));
        // Each category's on/off comes from asking the policy, with the service settings, rather
        // than reading the overrides map. The answer can therefore come from the config when
        // nothing is set here.
        sender.sendMessage(Text.parse("&7Monsters: " + onOff(
                policy.allows(null, TargetKind.MONSTER, service.settings())) + "&7, phantoms: " + onOff(
                policy.allows(null, TargetKind.PHANTOM, service.settings())) + "&7, slimes: " + onOff(
                policy.allows(null, TargetKind.SLIME, service.settings())) + "&7, ghasts: " + onOff(
                policy.allows(null, TargetKind.GHAST, service.settings()))));
        sender.sendMessage(Text.parse("&7Mobs set here: " + overridesText(policy)));
        sender.sendMessage(Text.parse("&7Players: " + stancesText(policy)));
    }

    /**
     * Checks run in a fixed order: missing words, unknown name, bad on/off, and only then the
     * turret lookup. Argument mistakes are therefore reported even when no turret is in reach.
     */
    public void target(CommandSender sender, String mob, String value) {
        if (mob == null || value == null) {
            sender.sendMessage(Style.usage(
                    USAGE_TARGET, "<mob|category> <on|off>",
                    "a mob or a category this turret fires at, or spares"));
            return;
        }
        // Returns a canonical key: a category's config name, or the catalog's upper-case entity
        // name. As a result, "zombie" and "ZOMBIE" store the same override.
        Optional<String> key = targetKeyOf(mob);
        if (key.isEmpty()) {
            sender.sendMessage(Text.parse(
                    "&cNo mob or category named &f" + Text.escape(mob) + "&c. Try &f" + String.join(
                            ", ", targetNames()) + "&c."));
            return;
        }
        boolean on;
        if (value.equalsIgnoreCase("on")) {
            on = true;
        } else if (value.equalsIgnoreCase("off")) {
            on = false;
        } else {
            sender.sendMessage(Style.usageError(USAGE_TARGET, "<mob|category> <on|off>"));
            return;
        }
        Optional<TurretDevice> found = ownedTurret(sender, USAGE_TARGET);
        if (found.isEmpty()) {
            return;
        }
        TurretDevice turret = found.get();
        // Only the override for this key changes; the rest of the policy is carried over by
        // withOverride.
        service.setPolicy(turret, turret.policy().withOverride(key.get(), on));
        sender.sendMessage(Text.parse(
                (on ? "&aThis turret now fires at " : "&cThis turret now spares ") + "&f" + key.get()
                        .toLowerCase(Locale.ROOT) + "&7."));
    }

    /**
     * The stance word is matched case-insensitively ("Spare" works), and the player must be known
     * to the server before any turret is looked up.
     */
    public void player(CommandSender sender, String name, String value) {
        if (name == null || value == null) {
            sender.sendMessage(Style.usage(
                    USAGE_PLAYER, "<name> <target|spare|clear>",
                    "a stance for one player: target it, spare it, or follow the friend rules"));
            return;
        }
        String stance = value.toLowerCase(Locale.ROOT);
        if (!stance.equals("target") && !stance.equals("spare") && !stance.equals("clear")) {
            sender.sendMessage(Style.usageError(USAGE_PLAYER, "<name> <target|spare|clear>"));
            return;
        }
        OfflinePlayer named = known(name);
        if (named == null) {
            sender.sendMessage(
                    Text.parse("&cNo player named &f" + Text.escape(name) + "&c has joined this server."));
            return;
        }
        Optional<TurretDevice> found = ownedTurret(sender, USAGE_PLAYER);
        if (found.isEmpty()) {
            return;
        }
        TurretDevice turret = found.get();
        // The owner cannot be given target or spare, but clear is still allowed for the owner's
        // own entry.
        if (named.getUniqueId().equals(turret.owner()) && !stance.equals("clear")) {
            sender.sendMessage(Text.parse("&cYou own this turret, and an owner is never a target."));
            return;
        }
        // Clear maps to null, so withPlayer receives null instead of a stance.
        TargetPolicy.PlayerStance playerStance = switch (stance) {
            case "target" -> TargetPolicy.PlayerStance.TARGET;
            case "spare" -> TargetPolicy.PlayerStance.SPARE;
            default -> null; // clear: fall back to the friend rules
        };
        service.setPolicy(turret, turret.policy().withPlayer(named.getUniqueId(), playerStance));
        // Prefers the name the server records and falls back to the typed name when the server has
        // none.
        String shown = Text.escape(nameOf(named, name));
        String said = switch (stance) {
            case "target" -> "&cThis turret now targets &f" + shown + "&c, even with friendly fire off.";
            case "spare" -> "&aThis turret now spares &f" + shown + "&a.";
            default -> "&7This turret follows the friend rules for &f" + shown + "&7.";
        };
        sender.sendMessage(Text.parse(said));
    }

    /**
     * A missing word prints the full usage; an unrecognised word prints the shorter usage error.
     */
    public void team(CommandSender sender, String value) {
        if (value == null) {
            sender.sendMessage(Style.usage(USAGE_TEAM, "<spare|target|ignore>",
                    "how the owner's scoreboard team is treated: friends, strangers, or not counted"));
            return;
        }
        // Unknown words fall to null, which the check below turns into a usage error before any
        // turret is looked up.
        TargetPolicy.TeamMode mode = switch (value.toLowerCase(Locale.ROOT)) {
            case "spare" -> TargetPolicy.TeamMode.SPARE;
            case "target" -> TargetPolicy.TeamMode.TARGET;
            case "ignore" -> TargetPolicy.TeamMode.IGNORE;
            default -> null;
        };
        if (mode == null) {
            sender.sendMessage(Style.usageError(USAGE_TEAM, "<spare|target|ignore>"));
            return;
        }
        Optional<TurretDevice> found = ownedTurret(sender, USAGE_TEAM);
        if (found.isEmpty()) {
            return;
        }
        TurretDevice turret = found.get();
        service.setPolicy(turret, turret.policy().withTeamMode(mode));
        sender.sendMessage(Text.parse("&7Team: &f" + teamWord(mode) + "&7."));
    }

    public void friendlyFire(CommandSender sender, String value) {
        // A missing value becomes "", which fails both checks. Unlike the other commands, a
        // missing argument here gets the usage error, not the full usage line.
        String word = value == null ? "" : value.toLowerCase(Locale.ROOT);
        if (!word.equals("on") && !word.equals("off")) {
            sender.sendMessage(Style.usageError(USAGE_FRIENDLY_FIRE, "<on|off>"));
            return;
        }
        Optional<TurretDevice> found = ownedTurret(sender, USAGE_FRIENDLY_FIRE);
        if (found.isEmpty()) {
            return;
        }
        TurretDevice turret = found.get();
        boolean on = word.equals("on");
        service.setPolicy(turret, turret.policy().withFriendlyFire(on));
        sender.sendMessage(Text.parse(on ? "&cFriendly fire is on: this turret fires at players who are not your friends."
                : "&aFriendly fire is off: this turret never fires at players."));
    }

    /** The owned turret a player aims at or stands near, or nothing to say. */
    private Optional<TurretDevice> ownedTurret(CommandSender sender, String usage) {
        // Console and other non-player senders are refused, since finding a turret needs an eye
        // position and a location.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(Text.parse("&cOnly a player can change a turret."));
            return Optional.empty();
        }
        Optional<TurretDevice> turret = turretOf(player);
        if (turret.isEmpty()) {
            player.sendMessage(
                    Text.parse("&cLook at a turret you own, within " + (int) LOOK_REACH + " blocks, or stand near one. &7("
                            + usage + ")"));
            return Optional.empty();
        }
        // The nearby fallback in turretOf only returns the player's own turrets, so this check
        // matters for the aimed-at path. There, someone else's turret can be found.
        if (!player.getUniqueId().equals(turret.get().owner())) {
            player.sendMessage(Text.parse("&cOnly the owner of this turret can change it."));
            return Optional.empty();
        }
        return turret;
    }

    /** The turret in reach: the one a player aims at, else one stood near, else none. */
    private Optional<TurretDevice> turretOf(Player player) {
        Location eye = player.getEyeLocation();
        // A null world skips the ray trace, leaving only the nearby search. The filter lets the
        // ray hit Interaction entities only, so the player, mobs and display entities neither
        // count nor block it.
        RayTraceResult hit = eye.getWorld() == null ? null : eye.getWorld()
                .rayTraceEntities(eye, eye.getDirection(), LOOK_REACH,
                        e -> e instanceof Interaction);
        Entity entity = hit == null ? null : hit.getHitEntity();
        if (entity != null) {
            // An Interaction that belongs to no registered turret does not end the search; the
            // nearby fallback still runs.
            Optional<TurretDevice> looked = registry.byInteraction(entity.getUniqueId());
            if (looked.isPresent()) {
                return looked;
            }
        }
        World world = player.getWorld();
        Location at = player.getLocation();
        // The world filter must come first, because Bukkit's Location.distance throws for
        // locations in different worlds. Worlds are compared by reference. Of the player's own
        // turrets within 8 blocks of the barrel, the closest wins: with two at 3 and 7 blocks, the
        // one at 3.
        return registry.all().stream()
                .filter(turret -> turret.loadedWorld() == world && player.getUniqueId().equals(turret.owner()))
                .filter(turret -> turret.barrel().distance(at) <= NEAR_REACH)
                .min(Comparator.comparingDouble(turret -> turret.barrel().distance(at)));
    }

    /** The target key a word names: a category's config name or an entity name. */
    private static Optional<String> targetKeyOf(String word) {
        // Categories are tried first, so a category word wins over an entity entry of the same
        // spelling.
        Optional<TargetKind> kind = TargetKind.ofConfigName(word);
        if (kind.isPresent()) {
            return Optional.of(kind.get().configName());
        }
        // Entity names are matched trimmed and upper-cased, and the catalog's own string is
        // returned as the key.
        String entity = word.trim().toUpperCase(Locale.ROOT);
        return TargetCatalog.ENTITIES.stream().map(TargetCatalog.Entry::entity)
                .filter(candidate -> candidate.equals(entity)).findFirst();
    }

    /** Every mob and category name a {@code <mob|category>} argument takes. */
    public static List<String> targetNames() {
        // Categories come before entities, the same precedence targetKeyOf uses; the target error
        // message shows this list.
        List<String> names = new ArrayList<>();
        for (TargetKind kind : TargetCatalog.CATEGORIES) {
            names.add(kind.configName());
        }
        for (TargetCatalog.Entry entry : TargetCatalog.ENTITIES) {
            names.add(entry.entity());
        }
        return names;
    }

    /** Every online player's name. */
    public static List<String> onlineNames() {
        // Names as the server reports them, in the server's iteration order; offline players are
        // not included.
        List<String> names = new ArrayList<>();
        for (Player online : Bukkit.getOnlinePlayers()) {
            names.add(online.getName());
        }
        return names;
    }

    /**
     * With no overrides, the config alone decides. Copying into a TreeMap sorts the keys, so the
     * line reads the same each time; the trailing &f resets the colour before each comma.
     */
    private static String overridesText(TargetPolicy policy) {
        if (policy.overrides().isEmpty()) {
            return "none (the config decides)";
        }
        List<String> parts = new ArrayList<>();
        for (Map.Entry<String, Boolean> override : new TreeMap<>(policy.overrides())
                .entrySet()) {
            parts.add(
                    override.getKey() + " " + (override.getValue() ? "&aon" : "&coff") + "&f");
        }
        return String.join(", ", parts);
    }

    /**
     * Listed in the policy map's own order. A player with no recorded name is shown by UUID so the
     * entry is still visible.
     */
    private static String stancesText(TargetPolicy policy) {
        if (policy.players().isEmpty()) {
            return "none set (the friend rules apply)";
        }
        List<String> parts = new ArrayList<>();
        for (Map.Entry<UUID, TargetPolicy.PlayerStance> stance : policy.players().entrySet()) {
            OfflinePlayer player = Bukkit.getOfflinePlayer(stance.getKey());
            String name = player.getName() == null ? stance.getKey().toString() : player.getName();
            parts.add(
                    name + " " + (stance.getValue() == TargetPolicy.PlayerStance.TARGET ? "&ctarget" : "&aspare") + "&f");
        }
        return String.join(", ", parts);
    }

    /**
     * An exhaustive switch over the enum with no default, so a new team mode will not compile
     * until it has a word here.
     */
    private static String teamWord(TargetPolicy.TeamMode mode) {
        return switch (mode) {
            case SPARE -> "spared as friends";
            case TARGET -> "targeted like strangers";
            case IGNORE -> "not counted";
        };
    }

    private static String onOff(boolean on) {
        return on ? "&aon" : "&coff";
    }

    /**
     * Whole numbers print without a decimal (12.0 gives "12"); others are rounded to two places
     * (3.14159 gives 314.159, rounded to 314, then 3.14).
     */
    private static String format(double value) {
        return value == Math.rint(value) ? String.valueOf((long) value)
                : String.valueOf(Math.round(value * 100) / 100.0);
    }

    /** The damage line of the info reply. */
    static String damageLine(double total, double lastSecond, long hitsInLastSecond) {
        return "&7Damage dealt: &f" + format(total) + " &7total, &f" + format(lastSecond) + " &7in the last second, hits in the last second: &f" + hitsInLastSecond;
    }

    /** A player the server knows: online now, or once seen. */
    private static OfflinePlayer known(String name) {
        // An exact online match is tried first, then a case-insensitive scan of every player the
        // server has seen; the first match wins. Offline entries with no name never match, since
        // equalsIgnoreCase(null) is false; null means no match at all.
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) {
            return online;
        }
        for (OfflinePlayer offline : Bukkit.getOfflinePlayers()) {
            if (name.equalsIgnoreCase(offline.getName())) {
                return offline;
            }
        }
        return null;
    }

    /**
     * Falls back to the typed text when the recorded name is null or empty.
     */
    private static String nameOf(OfflinePlayer player, String typed) {
        String name = player.getName();
        return name == null || name.isEmpty() ? typed : name;
    }

    /** The facts the info reply shows about its turret, in one place. */
    private record TurretFacts(TurretDevice turret, TurretService service) {

        /**
         * Every method works out its value again on each call from the kind and level; info calls
         * view() three times. Each turret kind has its own display name, and an exhaustive switch
         * forces a name for any new kind.
         */
        String name() {
            return switch (turret.kind()) {
                case MACHINE_GUN -> "Machine Gun Turret";
                case LASER -> "Laser Turret";
                case RAILGUN -> "Rail Gun";
            };
        }

        TurretSettings view() {
            return service.stats().view(turret.kind(), turret.level());
        }

        double damage() {
            return service.stats().damage(turret.kind(), turret.level());
        }

        int cannons() {
            return service.stats().cannons(turret.kind(), turret.level());
        }
    }
}
