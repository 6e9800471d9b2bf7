/*
 * Hides placed machine hosts from nearby players by sending them fake air through ClientEffects,
 * and gives each host a marked Interaction entity so it can still be clicked. The concealed map
 * records, per machine, which players were last sent the fake block. Each pass builds the viewers,
 * asks ConcealmentRules.decide which to restore, conceal or refresh, and sends one batch per
 * player. Chunk events, store removals and stop clear the tracking and the entities, and sweeps
 * delete marked entities left in chunks. start must run before passes are scheduled, and stop
 * undoes everything it set up.
 */
package io.corefactory.paper.machine;

import io.corefactory.api.BlockChangeSet;
import io.corefactory.api.ClientEffects;
import io.corefactory.core.device.Footprint;
import io.corefactory.paper.TickScheduler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * Conceals placed machine hosts from players.
 *
 * <p>A pass runs every {@link #PASS_TICKS} ticks over all placed machines.
 *
 * <p>Each machine also has an interaction entity so players can still click on it.
 */
public final class BarrelConcealment implements Listener {

    /** Time between passes in ticks. */
    static final long PASS_TICKS = 40L;

    /** Marks the entities this class owns, so leftovers can be swept. */
    private static final NamespacedKey INTERACTION_MARK =
            new NamespacedKey("corefactory", "machine_interaction");

    /** The state sent in place of every concealed host. */
    private static final BlockData AIR = Material.AIR.createBlockData();

    /**
     * The key the repeating pass is registered under with the TickScheduler. stop removes it by
     * the same key.
     */
    private static final String PASS_NAME = "concealment";

    private final Plugin plugin;
    private final TickScheduler ticks;
    private final ClientEffects effects;
    private final MachineStore store;
    private final boolean enabled;
    /**
     * Handed unchanged to ConcealmentRules.decide, together with each viewer's squared distance to
     * the host's centre.
     */
    private final double range;

    /**
     * Maps each machine to the ids of players currently sent fake air for it. A missing key means
     * nobody, and empty sets are removed rather than kept.
     */
    private final Map<PlacedMachine, Set<UUID>> concealed = new HashMap<>();
    /**
     * Guards against registering the pass twice or removing it when it was never registered.
     */
    private boolean passing;

    public BarrelConcealment(
            Plugin plugin,
            TickScheduler ticks,
            ClientEffects effects,
            MachineStore store,
            boolean enabled,
            double range) {
        this.plugin = plugin;
        this.ticks = ticks;
        this.effects = effects;
        this.store = store;
        this.enabled = enabled;
        this.range = range;
    }

    /** Begins sweeping; the pass is only scheduled when the feature is enabled. */
    public void start() {
        // The removal hook comes first so a record removed from now on takes its fake block and
        // entity with it. The sweep clears marked leftovers in loaded chunks even when the feature
        // is disabled.
        store.onRemoved(this::detach);
        sweepLoaded();
        if (enabled && !passing) {
            // The pass is only scheduled here, and only once, with PASS_TICKS as its spacing.
            ticks.register(PASS_NAME, 1, PASS_TICKS, this::pass);
            passing = true;
        }
    }

    public void stop() {
        if (passing) {
            ticks.remove(PASS_NAME);
            passing = false;
        }
        // Each machine's viewers get their real block back and its entity is removed. A final
        // sweep then catches marked entities that no record points to.
        for (PlacedMachine placed : store.all()) {
            release(placed);
            removeInteraction(placed);
        }
        concealed.clear();
        sweepLoaded();
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        // A quitting player is dropped from every set. Sets left empty are then removed, which
        // keeps the map's no-empty-set rule.
        concealed.values().forEach(viewers -> viewers.remove(id));
        concealed.values().removeIf(Set::isEmpty);
    }

    /** Reasserts the concealment without waiting for the next pass. */
    @EventHandler
    public void onChangedWorld(PlayerChangedWorldEvent event) {
        passNextTick();
    }

    @EventHandler
    public void onTeleport(PlayerTeleportEvent event) {
        // A one-tick delay lets the pass see the player where the teleport leaves them, since the
        // event fires before the move happens.
        passNextTick();
    }

    /**
     * Interaction entities save with their chunk, so survivors from the last
     * run must be cleared before new ones spawn.
     */
    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        // The sweep deletes every marked Interaction in the chunk. The next pass spawns a new one
        // for each eligible machine, because the old entity id no longer resolves.
        sweep(event.getChunk());
    }

    /**
     * Forget the chunk's machines: once they are eligible again, the next
     * pass puts them straight back.
     */
    @EventHandler
    public void onChunkUnload(ChunkUnloadEvent event) {
        Chunk chunk = event.getChunk();
        for (PlacedMachine placed : store.all()) {
            // Tracking is dropped without sending any restore. The marked entity is removed before
            // the chunk unloads.
            if (inChunk(placed, chunk)) {
                concealed.remove(placed);
                removeInteraction(placed);
            }
        }
        sweep(chunk);
    }

    /** Runs a pass on the next tick. */
    private void passNextTick() {
        // Each call schedules a separate one-off pass, so several events in one tick cause several
        // passes.
        Bukkit.getScheduler().runTask(plugin, this::pass);
    }

    private void pass() {
        // Needed because the event handlers schedule passes whether or not the feature is enabled.
        if (!enabled) {
            return;
        }

        // A snapshot of the online players, used both to build viewers and to skip ids that are no
        // longer online.
        Map<UUID, Player> online = new HashMap<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            online.put(player.getUniqueId(), player);
        }

        Map<UUID, BlockChangeSet> hide = new HashMap<>();
        Map<UUID, BlockChangeSet> reveal = new HashMap<>();

        for (PlacedMachine placed : store.all()) {
            // An ineligible machine has its real block sent back to its tracked viewers and is
            // forgotten. Nothing else is done for it in this pass.
            if (!eligible(placed)) {
                release(placed);
                continue;
            }
            // A new entity is spawned when none is recorded or the recorded one no longer exists,
            // for example after a chunk sweep.
            if (placed.interaction() == null || Bukkit.getEntity(placed.interaction()) == null) {
                attach(placed);
            }

            UUID world = placed.block().getWorld().getUID();
            Location centre = placed.block().clone().add(0.5, 0.5, 0.5);
            // Every online player is a viewer. A player in another world gets an infinite
            // distance.
            List<ConcealmentRules.Viewer> viewers = new ArrayList<>();
            for (Player player : online.values()) {
                viewers.add(new ConcealmentRules.Viewer(
                        player.getUniqueId(),
                        player.getWorld().getUID(),
                        distanceSquared(player, centre)));
            }

            Set<UUID> before = concealed.getOrDefault(placed, Set.of());
            ConcealmentRules.Decision decision = ConcealmentRules.decide(world, range, before, viewers);

            // The new tracking set starts from the old one. Ids are then removed for restores and
            // added for conceals and refreshes.
            Set<UUID> now = new HashSet<>(before);
            Block block = placed.block().getBlock();
            for (UUID id : decision.restore()) {
                now.remove(id);
                Player player = online.get(id);
                // Real block data is queued only for players who are online and in the machine's
                // world. The id is untracked in every case.
                if (player != null && player.getWorld().getUID().equals(world)) {
                    queue(reveal, id, block, block.getBlockData());
                }
            }
            for (UUID id : union(decision.conceal(), decision.refresh())) {
                now.add(id);
                if (online.containsKey(id)) {
                    // Conceal and refresh ids are both tracked. Fake air is only queued for those
                    // who are online.
                    queue(hide, id, block, AIR);
                }
            }
            // An empty result removes the entry rather than storing an empty set.
            if (now.isEmpty()) {
                concealed.remove(placed);
            } else {
                concealed.put(placed, now);
            }
        }

        // Reveals are sent before hides. Each player's changes from this pass go out in one call
        // per kind.
        for (Map.Entry<UUID, BlockChangeSet> entry : reveal.entrySet()) {
            Player player = online.get(entry.getKey());
            effects.restoreBlocks(player, player.getWorld(), entry.getValue());
        }
        for (Map.Entry<UUID, BlockChangeSet> entry : hide.entrySet()) {
            Player player = online.get(entry.getKey());
            effects.showBlocks(player, player.getWorld(), entry.getValue());
        }
    }

    /** Only {@code settled} machines on a loaded, intact host are eligible. */
    private boolean eligible(PlacedMachine placed) {
        // For example, a host that has been broken or replaced by another block type fails the
        // material check, so the next pass releases it.
        return enabled && placed.settled() && placed.isLoaded()
                && placed.host() != null && placed.block().getBlock().getType() == placed.host();
    }

    /** Forgets the fakery, and repaints the host for tracked viewers in its world. */
    private void release(PlacedMachine placed) {
        // The tracking entry is removed first, so a machine is forgotten even when it is unloaded
        // and no repaint can be sent.
        Set<UUID> viewers = concealed.remove(placed);
        if (viewers == null || viewers.isEmpty() || !placed.isLoaded()) {
            return;
        }
        World world = placed.block().getWorld();
        Block block = placed.block().getBlock();
        // The real state is read once into a one-block change set and sent to each tracked player
        // still online in the host's world.
        BlockChangeSet real = new BlockChangeSet(1);
        real.set(block.getX(), block.getY(), block.getZ(), block.getBlockData());
        for (UUID id : viewers) {
            Player player = Bukkit.getPlayer(id);
            if (player != null && player.getWorld().equals(world)) {
                effects.restoreBlocks(player, world, real);
            }
        }
    }

    /** Before the record disappears: neither a stray entity nor a fake block may outlive it. */
    private void detach(PlacedMachine placed) {
        // This runs through the store.onRemoved hook registered in start.
        release(placed);
        removeInteraction(placed);
    }

    private void attach(PlacedMachine placed) {
        // The entity stands at the horizontal centre of the block on its floor, and its height
        // comes from Footprint for the machine id. The mark holds the block coordinates, but sweep
        // only checks that the key exists.
        Location spot = placed.block().clone().add(0.5, 0, 0.5);
        String mark = placed.block().getBlockX() + " "
                + placed.block().getBlockY() + " "
                + placed.block().getBlockZ();
        Interaction interaction = spot.getWorld().spawn(spot, Interaction.class, entity -> {
            entity.setInteractionWidth(1.0f);
            entity.setInteractionHeight(Footprint.heightOf(placed.machine().id()));
            entity.setResponsive(true);
            // A persistent entity saves with its chunk, which is why chunk loads and start sweep
            // for marked leftovers.
            entity.setPersistent(true);
            entity.getPersistentDataContainer().set(INTERACTION_MARK, PersistentDataType.STRING, mark);
        });
        // The entity id is kept on the record so the pass can check that it still exists.
        placed.setInteraction(interaction.getUniqueId());
    }

    private static void removeInteraction(PlacedMachine placed) {
        if (placed.interaction() == null) {
            return;
        }
        Entity entity = Bukkit.getEntity(placed.interaction());
        if (entity != null) {
            entity.remove();
        }
        // The reference is cleared even when the entity had already gone.
        placed.setInteraction(null);
    }

    private static void sweep(Chunk chunk) {
        for (Entity entity : chunk.getEntities()) {
            if (entity instanceof Interaction
                    && entity.getPersistentDataContainer().has(INTERACTION_MARK, PersistentDataType.STRING)) {
                entity.remove();
            }
        }
    }

    private void sweepLoaded() {
        for (World world : Bukkit.getWorlds()) {
            for (Chunk chunk : world.getLoadedChunks()) {
                sweep(chunk);
            }
        }
    }

    private static boolean inChunk(PlacedMachine placed, Chunk chunk) {
        Location at = placed.block();
        // Chunk coordinates are block coordinates shifted right by 4. For example, x 35 gives
        // chunk 2 and x -1 gives chunk -1.
        return at.getWorld() != null
                && at.getWorld().equals(chunk.getWorld())
                && at.getBlockX() >> 4 == chunk.getX()
                && at.getBlockZ() >> 4 == chunk.getZ();
    }

    /** Infinite for a player in another world. */
    private static double distanceSquared(Player player, Location centre) {
        if (!player.getWorld().equals(centre.getWorld())) {
            // An infinite distance puts a player in another world beyond any range.
            return Double.POSITIVE_INFINITY;
        }
        return player.getLocation().distanceSquared(centre);
    }

    private static Set<UUID> union(Set<UUID> first, Set<UUID> second) {
        Set<UUID> all = new HashSet<>(first);
        all.addAll(second);
        return all;
    }

    private static void queue(Map<UUID, BlockChangeSet> batches, UUID id, Block block, BlockData data) {
        // Each player gets one change set, made on first use, which gathers every machine's change
        // for them in this pass.
        batches.computeIfAbsent(id, key -> new BlockChangeSet(16))
                .set(block.getX(), block.getY(), block.getZ(), data);
    }
}
