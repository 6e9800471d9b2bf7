/*
 * Turns player actions into per-player achievement progress held in AchievementStore. Progress
 * comes from Bukkit and plugin events (crafting, TNT ignition and detonation, taking items from
 * machine outputs) and from direct calls by other plugin code (links, throws, mining, placing,
 * research). record matches each action against catalog achievements by trigger and param, adds
 * one to each matching locked achievement, and calls grant once a goal is reached. grant unlocks,
 * mirrors progress onto advancements, credits group advancements and grants any groups now
 * complete. Nuclear detonations schedule a delayed check for dead villagers and surviving
 * witnesses, and the store is saved whenever a player quits.
 */
package io.corefactory.paper.achievement;

import io.corefactory.api.TntDefinition;
import io.corefactory.api.event.TntDetonateEvent;
import io.corefactory.api.event.TntIgniteEvent;
import io.corefactory.core.CoreFactoryCore;
import io.corefactory.core.text.Palette;
import io.corefactory.core.text.Text;
import io.corefactory.paper.machine.ItemRefs;
import io.corefactory.paper.machine.MachineLayout;
import io.corefactory.paper.machine.MachineMenu;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.advancement.Advancement;
import org.bukkit.advancement.AdvancementProgress;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * Listens to the plugin's own events and turns them into achievement progress.
 */
public final class AchievementTracker implements Listener {

    /** Delay after a nuclear blast before checking villager deaths and surviving witnesses. */
    private static final long CHECK_DELAY_TICKS = 200L;
    /**
     * Used twice: at least this many villagers must be inside the blast box, and at least this
     * many of them must be dead or gone when the delayed check runs.
     */
    private static final int VILLAGERS_NEEDED = 3;

    /** The triggers this tracker records progress for. */
    public static final Set<Achievement.Trigger> HOOKED = EnumSet.of(
            Achievement.Trigger.CRAFT, Achievement.Trigger.USE, Achievement.Trigger.IGNITE,
            Achievement.Trigger.DETONATE, Achievement.Trigger.NUKE, Achievement.Trigger.VILLAGE,
            Achievement.Trigger.SURVIVE, Achievement.Trigger.LINK, Achievement.Trigger.THROW,
            Achievement.Trigger.CHAIN, Achievement.Trigger.MINE, Achievement.Trigger.PRODUCE,
            Achievement.Trigger.MAKE, Achievement.Trigger.RESEARCH, Achievement.Trigger.PLACE,
            Achievement.Trigger.PLACE_EACH);

    private final Plugin plugin;
    private final CoreFactoryCore core;
    private final AchievementStore store;
    /**
     * Not final so setCatalog can swap it; every lookup reads the field at call time, so a pending
     * nuclear check uses whichever catalog is current when it fires.
     */
    private AchievementCatalog catalog;

    public AchievementTracker(Plugin plugin, CoreFactoryCore core, AchievementStore store, AchievementCatalog catalog) {
        this.plugin = plugin;
        this.core = core;
        this.store = store;
        this.catalog = catalog;
    }

    public AchievementStore store() {
        return store;
    }

    public AchievementCatalog catalog() {
        return catalog;
    }

    public void setCatalog(AchievementCatalog catalog) {
        this.catalog = catalog;
    }

    // ---- bridge entry points ----

    /** A player made a link. */
    public void linked(Player player) {
        // The fixed param means only LINK achievements whose param is "link" or "*" match.
        record(player, Achievement.Trigger.LINK, "link");
    }

    /** A player threw a bomb of the given kind. */
    public void thrown(Player player, String tntId) {
        record(player, Achievement.Trigger.THROW, tntId);
    }

    /** A player broke an ore of the given kind. */
    public void mined(Player player, String oreId) {
        record(player, Achievement.Trigger.MINE, oreId);
    }

    /** A player put a machine into the world. Counts toward Full Laboratory once per machine kind. */
    public void placed(Player player, String machineId) {
        // The param passed is "*", so only PLACE achievements whose own param is "*" match; the
        // machine id is not compared here.
        record(player, Achievement.Trigger.PLACE, "*");
        // Each machine kind is remembered separately, so placing the same kind twice does not count again.
        UUID id = player.getUniqueId();
        // The marker key lives in the same progress store as achievement ids. Placing a crusher
        // twice: progress is 0 the first time, so it becomes 1 and PLACE_EACH counts; the second
        // time it is 1 and nothing more is counted.
        String seen = "machine:" + machineId;
        if (store.progress(id, seen) == 0) {
            store.add(id, seen, 1);
            record(player, Achievement.Trigger.PLACE_EACH, "*");
        }
    }

    /** A research node finished; records progress for the player if they are online. */
    public void researched(UUID player, String nodeId) {
        // Progress needs an online Player, so research finished while the player is offline
        // records nothing.
        Player online = Bukkit.getPlayer(player);
        if (online != null) {
            record(online, Achievement.Trigger.RESEARCH, nodeId);
        }
    }

    // ---- Bukkit events ----

    @EventHandler(ignoreCancelled = true)
    public void onCraft(CraftItemEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        // Recognised by stamped id, not by material.
        ItemStack result = event.getRecipe().getResult();
        // A TNT id takes precedence over a component id; if the result carries neither, no CRAFT
        // progress is recorded.
        Optional<String> crafted = core.tntIdOf(result)
                .or(() -> core.items().componentId(result));
        crafted.ifPresent(craftedId -> record(player, Achievement.Trigger.CRAFT, craftedId));

        // The set removes duplicates, so a component filling several grid slots counts as one USE
        // per craft.
        Set<String> used = new LinkedHashSet<>();
        for (ItemStack ingredient : event.getInventory().getMatrix()) {
            core.items().componentId(ingredient).ifPresent(used::add);
        }
        for (String id : used) {
            record(player, Achievement.Trigger.USE, id);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onIgnite(TntIgniteEvent event) {
        if (event.getSource() instanceof Player player) {
            record(player, Achievement.Trigger.IGNITE, event.getDefinition().id());
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onDetonate(TntDetonateEvent event) {
        // Only player-caused detonations give progress, including the chain and nuclear checks
        // below.
        if (!(event.getSource() instanceof Player player)) {
            return;
        }
        TntDefinition definition = event.getDefinition();
        record(player, Achievement.Trigger.DETONATE, definition.id());
        // A nuclear bomb records both DETONATE and NUKE under the same id, then starts the delayed
        // villager and survivor check.
        if ("nuclear".equals(definition.mechanic())) {
            record(player, Achievement.Trigger.NUKE, definition.id());
            watchNuclearBlast(player, event);
        }
        // Runs on every player-caused detonation, comparing the event's depth against each CHAIN
        // achievement's numeric threshold.
        checkChain(player, event.getDepth());
    }

    // Counts items taken out of a machine menu's output slots; hint items and empty slots are ignored.
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMachineOutput(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        // MONITOR priority with ignoreCancelled means this counts only clicks no other handler
        // cancelled. The top inventory's holder identifies a machine menu.
        Inventory top = event.getView().getTopInventory();
        if (!(top.getHolder() instanceof MachineMenu menu)) {
            return;
        }
        int raw = event.getRawSlot();
        // Raw slots from 0 to the top size minus one belong to the menu; higher ones are the
        // player's own inventory and are never outputs.
        if (raw < 0 || raw >= top.getSize()) {
            return;
        }
        if (menu.layout().kindAt(raw) != MachineLayout.Kind.OUTPUT) {
            return;
        }
        ItemStack taken = event.getCurrentItem();
        if (ItemRefs.isEmpty(taken) || ItemRefs.isHint(taken)) {
            return;
        }
        // PRODUCE is keyed by the machine's id, MAKE by the item's component id, so one click can
        // advance both.
        record(player, Achievement.Trigger.PRODUCE, menu.machine().id());
        // And what came out, by stable id.
        core.items().componentId(taken).ifPresent(id -> record(player, Achievement.Trigger.MAKE, id));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Saves the whole store on each quit, not only the leaving player's data.
        store.save();
    }

    // ---- the two system-level triggers ----

    private void watchNuclearBlast(Player player, TntDetonateEvent event) {
        Location origin = event.getOrigin();
        World world = origin.getWorld();
        if (world == null) {
            return;
        }
        double radius = event.getDefinition().radius();
        List<UUID> villagers = new ArrayList<>();
        // getNearbyEntities takes half-extents, so villagers are gathered from a cube of side
        // twice the radius, not a sphere.
        for (Entity entity : world.getNearbyEntities(origin, radius, radius, radius)) {
            if (entity instanceof Villager) {
                villagers.add(entity.getUniqueId());
            }
        }
        // Witnesses are collected at the moment of the blast: non-creative, non-spectator players within
        // one and a half times the radius.
        Map<UUID, Integer> witnesses = new HashMap<>();
        for (Player near : world.getPlayers()) {
            boolean counts = near.getGameMode() != GameMode.CREATIVE
                    && near.getGameMode() != GameMode.SPECTATOR;
            if (counts && near.getLocation().distance(origin) <= radius * 1.5) {
                // The death statistic is snapshotted now so the later check can tell whether the
                // witness died in between.
                witnesses.put(near.getUniqueId(), near.getStatistic(Statistic.DEATHS));
            }
        }
        // Only the UUID is kept; the task looks the player up again after the delay, since they
        // may have left.
        UUID source = player.getUniqueId();
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // Enough villagers were in range and enough of them are gone now.
            if (villagers.size() >= VILLAGERS_NEEDED && deadCount(villagers) >= VILLAGERS_NEEDED) {
                Player attacker = Bukkit.getPlayer(source);
                if (attacker != null && attacker.isOnline()) {
                    record(attacker, Achievement.Trigger.VILLAGE, "*");
                }
            }
            // Every witness still online, alive and without a death since the blast survived it.
            for (Map.Entry<UUID, Integer> witness : witnesses.entrySet()) {
                Player survivor = Bukkit.getPlayer(witness.getKey());
                if (survivor != null && survivor.isOnline() && !survivor.isDead()
                        && survivor.getStatistic(Statistic.DEATHS) == witness.getValue()) {
                    record(survivor, Achievement.Trigger.SURVIVE, "*");
                }
            }
        }, CHECK_DELAY_TICKS);
    }

    private static long deadCount(List<UUID> villagers) {
        return villagers.stream().filter(id -> {
            Entity entity = Bukkit.getEntity(id);
            // A villager that can no longer be found counts as dead, just like one marked dead.
            return entity == null || entity.isDead();
        }).count();
    }

    private void checkChain(Player player, int depth) {
        for (Achievement achievement : catalog.withTrigger(Achievement.Trigger.CHAIN)) {
            // The param is parsed as an integer threshold and the achievement is granted outright,
            // not counted. Depth 3 grants CHAIN achievements with params 1, 2 and 3; a non-numeric
            // param throws NumberFormatException.
            if (depth >= Integer.parseInt(achievement.param())) {
                grant(player, achievement);
            }
        }
    }

    // ---- progress ----

    private void record(Player player, Achievement.Trigger trigger, String param) {
        UUID id = player.getUniqueId();
        for (Achievement achievement : catalog.withTrigger(trigger)) {
            // An achievement matches when its param is "*" or equals the given param exactly.
            if (!"*".equals(achievement.param()) && !achievement.param().equals(param)) {
                continue;
            }
            // Skipping unlocked achievements keeps their counts from growing past the goal.
            if (store.isUnlocked(id, achievement.id())) {
                continue;
            }
            int total = store.add(id, achievement.id(), 1);
            mirror(player, achievement, total);
            // For a goal of 5, the fifth matching action reaches the goal and grants.
            if (total >= achievement.goal()) {
                grant(player, achievement);
            }
        }
    }

    private void grant(Player player, Achievement achievement) {
        UUID id = player.getUniqueId();
        // This guard makes grant idempotent and ends the recursion through groups.
        if (store.isUnlocked(id, achievement.id())) {
            return;
        }
        store.unlock(id, achievement.id(), System.currentTimeMillis());
        // Passing the goal as the total fills every step criterion of the advancement.
        mirror(player, achievement, achievement.goal());
        memberUnlocked(player, achievement);

        // Announce in chat only when there is no advancement to show its own toast.
        if (!inAdvancements(achievement)) {
            announce(player, achievement);
        }

        // A member finishing may complete a whole group.
        for (Achievement group : catalog.withTrigger(Achievement.Trigger.GROUP)) {
            if (!store.isUnlocked(id, group.id()) && groupComplete(id, group.param())) {
                grant(player, group);
            }
        }
    }

    private boolean groupComplete(UUID id, String group) {
        List<Achievement> members = catalog.members(group);
        // A group without members never counts as complete.
        return !members.isEmpty() && members.stream().allMatch(member -> store.isUnlocked(id, member.id()));
    }

    private static boolean inAdvancements(Achievement achievement) {
        return Bukkit.getAdvancement(AchievementDatapack.key(achievement)) != null;
    }

    /** Mirrors stored progress onto the step criteria of the matching advancement. */
    private void mirror(Player player, Achievement achievement, int total) {
        // Group advancements are driven by one criterion per member in memberUnlocked, not by step
        // criteria.
        if (achievement.trigger() == Achievement.Trigger.GROUP) {
            return;
        }
        Advancement advancement = Bukkit.getAdvancement(AchievementDatapack.key(achievement));
        if (advancement == null) {
            return;
        }
        AdvancementProgress progress = player.getAdvancementProgress(advancement);
        int steps = AchievementDatapack.steps(achievement);
        // Goal 10, 4 steps, total 7 gives 7 × 4 / 10 = 2, so steps 1 and 2 are awarded; the long
        // cast keeps the product from overflowing int.
        int done = total >= achievement.goal() ? steps : (int) ((long) total * steps / achievement.goal());
        for (int i = 1; i <= done; i++) {
            progress.awardCriteria(AchievementDatapack.step(i));
        }
    }

    private void memberUnlocked(Player player, Achievement member) {
        for (Achievement group : catalog.withTrigger(Achievement.Trigger.GROUP)) {
            // Membership is matched by id, and the group advancement's criterion is named after
            // the member's id.
            boolean counts = catalog.members(group.param()).stream().anyMatch(m -> m.id().equals(member.id()));
            if (counts) {
                Advancement advancement = Bukkit.getAdvancement(AchievementDatapack.key(group));
                if (advancement != null) {
                    player.getAdvancementProgress(advancement).awardCriteria(member.id());
                }
            }
        }
    }

    private void announce(Player player, Achievement achievement) {
        // The plain title is shown, with the description parsed and shown on hover.
        Component title = Text.hover(
                Component.text(AchievementCatalog.plain(achievement.title()), Palette.VALUE),
                Text.parse("&7" + achievement.description()));
        player.sendMessage(Component.text("Achievement unlocked: ", Palette.ACCENT).append(title));
        player.playSound(player.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 1F, 1F);
    }
}
