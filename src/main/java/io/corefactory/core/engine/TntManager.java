package io.corefactory.core.engine;

import io.corefactory.api.DetonationContext;
import io.corefactory.api.Mechanic;
import io.corefactory.api.PlacedTnt;
import io.corefactory.api.TntDefinition;
import io.corefactory.api.event.TntDetonateEvent;
import io.corefactory.api.event.TntIgniteEvent;
import io.corefactory.core.CoreFactoryCore;
import io.corefactory.core.lock.LockRules;
import io.corefactory.core.placement.PlacedTntStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Vector;

/**
 * Owns the lifecycle of custom TNT: ignition of placed charges, interception of explosions (and
 * therefore chain reactions), and rate limiting of detonations.
 *
 * <p>Primed custom TNT is spawned as a {@link TNTPrimed} stamped with its type id in its persistent
 * data, so the {@link EntityExplodeEvent} handler can route it through the mechanic layer.
 */
public final class TntManager {

    /** Persistent-data flag identifying a primed entity as a CoreFactory custom TNT. */
    static final NamespacedKey PRIMED_ID = new NamespacedKey("corefactory", "primed_tnt_id");
    /** Persistent-data flag carrying the detonation direction of a directional charge. */
    static final NamespacedKey PRIMED_DIR = new NamespacedKey("corefactory", "primed_tnt_dir");

    /** One second of server ticks; the window of the detonation rate limit. */
    private static final long RATE_WINDOW_TICKS = 20L;

    private final CoreFactoryCore core;
    /** Primed entity UUID -> the placement it came from. */
    private final Map<UUID, PlacedTnt> primed = new HashMap<>();
    /** Placed block key -> tick after which a persistent anchor may detonate again. */
    private final Map<String, Long> cooldowns = new HashMap<>();
    /** Blocks already detonated this tick, so reciprocal charges cannot ping-pong forever. */
    private final DetonationLedger ledger = new DetonationLedger();
    /** Listeners told of every completed detonation. */
    private final List<DetonationObserver> observers = new ArrayList<>();

    private long windowStart;
    private int windowCount;
    /** Chain depth of the detonation whose mechanic is currently running; 0 when none is. */
    private int currentDepth;

    public TntManager(CoreFactoryCore core) {
        this.core = core;
    }

    /** Subscribes a listener to every completed detonation. */
    public void addObserver(DetonationObserver observer) {
        observers.add(Objects.requireNonNull(observer, "observer"));
    }

    /** Ignites a placed charge without a specific ignite cause. */
    public void ignite(PlacedTnt placed, Entity source) {
        ignite(placed, source, null);
    }

    /** Ignites a placed charge, honouring its mechanic's ignition mode. */
    public void ignite(PlacedTnt placed, Entity source, BlockIgniteEvent.IgniteCause cause) {
        Optional<PlacedTnt> current = core.placedAt(placed.location());
        // The ledger keeps a block that already detonated this tick from being ignited again by a
        // neighbour's chain.
        boolean detonatedNow = ledger.detonatedOn(PlacedTntStore.key(placed.location()), core.currentTick());
        IgnitionRules.Verdict verdict = IgnitionRules.decide(
                current.isPresent(),
                cause,
                current.isPresent() && current.get() != placed,
                detonatedNow);
        if (verdict != IgnitionRules.Verdict.IGNITE) {
            return;
        }
        if (refusedByLock(placed, source)) {
            return;
        }
        Optional<TntDefinition> found = core.definition(placed.tntId());
        if (found.isEmpty()) {
            core.plugin().getLogger().warning("Placed TNT of unknown type " + placed.tntId() + " was ignited.");
            return;
        }
        TntDefinition definition = found.get();
        Optional<Mechanic> mechanic = core.mechanic(definition.mechanic());
        if (mechanic.isEmpty()) {
            return;
        }
        TntIgniteEvent event = new TntIgniteEvent(placed, definition, source);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return;
        }

        // Centre of the block, since placement locations are block corners; every mechanic, the
        // anchor-field check and the spawned entity use this point.
        Location origin = placed.location().clone().add(0.5, 0.5, 0.5);
        Mechanic.IgnitionMode mode = mechanic.get().ignitionMode();
        // Inert charges and charges inside an anchor field return before any cooldown is set or
        // the placement is forgotten.
        if (mode == Mechanic.IgnitionMode.INERT || core.protection().inAnchorField(origin)) {
            return;
        }

        if (mode == Mechanic.IgnitionMode.PERSISTENT) {
            String key = PlacedTntStore.key(placed.location());
            long now = core.currentTick();
            Long until = cooldowns.get(key);
            if (until != null && now < until) {
                return;
            }
            // The cooldown is at least one second. A fuse of 80 ticks at tick 1000 blocks
            // re-ignition until tick 1080, and a fuse of 5 still blocks until tick 1020.
            cooldowns.put(key, now + Math.max(20, definition.fuseTicks()));
            mechanic.get().onIgnite(origin, definition, core);
            // Persistent charges keep their placement, so the block can be triggered again once
            // the cooldown passes.
            detonate(definition, origin, source, placed.direction(), placed.chainDepth(), placed);
            return;
        }

        mechanic.get().onIgnite(origin, definition, core);
        // The placement is dropped before the fuse starts, so the charge can no longer be found at
        // this location by the time it detonates.
        core.forget(placed, true);

        // Delayed and silent charges spawn no entity; their detonation runs from the scheduler
        // with the captured origin and direction.
        if (mode == Mechanic.IgnitionMode.DELAYED || definition.hasEffect("silent")) {
            core.scheduleLater(definition.fuseTicks(),
                    () -> detonate(definition, origin, source, placed.direction(), placed.chainDepth(), placed));
            return;
        }

        TNTPrimed entity = origin.getWorld().spawn(origin, TNTPrimed.class, tnt -> {
            tnt.setFuseTicks(definition.fuseTicks());
            tnt.getPersistentDataContainer().set(PRIMED_ID, PersistentDataType.STRING, definition.id());
            if (placed.direction() != null) {
                tnt.getPersistentDataContainer().set(PRIMED_DIR, PersistentDataType.STRING,
                        encode(placed.direction()));
            }
            if (source instanceof LivingEntity living) {
                tnt.setSource(living);
            }
        });
        // Keyed by entity UUID so onEntityExplode can recover the placement and its chain depth.
        primed.put(entity.getUniqueId(), placed);
    }

    /** Runs the mechanic immediately, with chain-depth throttling. */
    public void detonate(TntDefinition definition, Location origin, Entity source, Vector direction, int depth,
                         PlacedTnt placed) {
        if (refusedByLock(placed, source)) {
            return;
        }
        // Activated blocks stop a reciprocal charge before it can fire again this tick.
        if (origin.getWorld() != null && !ledger.claim(PlacedTntStore.key(origin), core.currentTick())) {
            return;
        }
        // The depth test runs first, so a refused over-deep charge never reaches allowDetonation
        // and never uses up a slot of the rate window.
        if (depth <= core.settings().maxChainDepth() && allowDetonation()) {
            Optional<Mechanic> mechanic = core.mechanic(definition.mechanic());
            if (core.settings().debug()) {
                core.plugin().getLogger().info("[debug] detonate " + definition.id()
                        + " mechanic=" + definition.mechanic() + " depth=" + depth
                        + " origin=" + origin.getBlockX() + "," + origin.getBlockY() + "," + origin.getBlockZ()
                        + " placed=" + (placed != null));
            }
            if (mechanic.isEmpty()) {
                return;
            }
            if (core.protection().inAnchorField(origin)) {
                return;
            }
            TntDetonateEvent event = new TntDetonateEvent(definition, origin, source, direction, depth);
            Bukkit.getPluginManager().callEvent(event);
            if (event.isCancelled()) {
                return;
            }
            // The previous depth is saved and restored because a mechanic may set off explosions
            // synchronously, and chainFrom reads currentDepth to give caught charges their depth.
            int outerDepth = currentDepth;
            currentDepth = depth;
            try {
                mechanic.get().detonate(new DetonationContext(definition, origin, source, direction, placed, depth, core));
            } catch (RuntimeException e) {
                core.plugin().getLogger().log(Level.SEVERE,
                        "Mechanic " + mechanic.get().id() + " failed for TNT " + definition.id(), e);
            } finally {
                currentDepth = outerDepth;
            }
            // Observers are told even when the mechanic threw, because the exception is only
            // logged.
            notifyObservers(definition, origin, source);
            return;
        }
        // Refunds happen only when the block is gone or there never was a placement, so a
        // still-placed charge refused by a limit does not also drop an item.
        if (placed == null || core.placedAt(placed.location()).isEmpty()) {
            refund(definition, origin);
        }
    }

    /** Tells every observer that a detonation has completed. */
    private void notifyObservers(TntDefinition definition, Location origin, Entity source) {
        for (DetonationObserver observer : observers) {
            try {
                observer.onDetonation(origin.getWorld(), origin, definition.radius(), source);
            } catch (RuntimeException e) {
                core.plugin().getLogger().log(Level.SEVERE,
                        "A detonation observer failed for TNT " + definition.id(), e);
            }
        }
    }

    /** Whether the entity is a primed custom TNT or a vanilla primed TNT on a placed custom block. */
    public boolean isCustomExplosion(Entity entity) {
        if (entity == null) {
            return false;
        }
        if (entity.getPersistentDataContainer().has(PRIMED_ID, PersistentDataType.STRING)) {
            return true;
        }
        // A vanilla primed TNT counts only while a custom placement still sits at its location.
        return entity instanceof TNTPrimed && core.placedAt(entity.getLocation()).isPresent();
    }

    /** Routes every primed-TNT detonation through the mechanic layer. */
    public void onEntityExplode(EntityExplodeEvent event) {
        Entity entity = event.getEntity();
        if (entity != null) {
            String id = entity.getPersistentDataContainer().get(PRIMED_ID, PersistentDataType.STRING);
            if (id != null) {
                // A custom TNT exploded; the vanilla blast is cancelled and its mechanic runs instead.
                boolean blockedElsewhere = event.isCancelled();
                event.setCancelled(true);
                event.blockList().clear();
                Location at = entity.getLocation();
                Vector direction = decode(entity.getPersistentDataContainer()
                        .get(PRIMED_DIR, PersistentDataType.STRING));
                // This is null for primed entities this manager does not track, and those detonate
                // at depth 0.
                PlacedTnt placed = primed.remove(entity.getUniqueId());
                // The source is read before entity.remove().
                Entity source = entity instanceof TNTPrimed tnt ? tnt.getSource() : null;
                entity.remove();
                if (!blockedElsewhere) {
                    core.definition(id)
                            .ifPresent(definition -> detonate(definition, at, source, direction,
                                    placed == null ? 0 : placed.chainDepth(), placed));
                }
                return;
            }
        }
        if (core.settings().debug()) {
            core.plugin().getLogger().info("[debug] explosion entity="
                    + (entity == null ? "none" : entity.getType())
                    + " cancelled=" + event.isCancelled()
                    + " blocks=" + event.blockList().size());
        }
        if (event.isCancelled()) {
            return;
        }

        // A raw vanilla-lit TNT that coincides with a placed custom block.
        if (entity instanceof TNTPrimed) {
            Optional<PlacedTnt> lit = core.placedAt(entity.getLocation());
            if (lit.isPresent()) {
                PlacedTnt placed = lit.get();
                // The block list is cleared so vanilla destroys nothing, and the placement is
                // unregistered before detonating so it cannot be found and chained again.
                event.setCancelled(true);
                event.blockList().clear();
                Location at = entity.getLocation();
                entity.remove();
                if (!refusedByLock(placed, null)) {
                    core.unregister(placed);
                    core.definition(placed.tntId())
                            .ifPresent(definition -> detonate(definition, at, null, placed.direction(), placed.chainDepth(), placed));
                }
                return;
            }
        }

        // Untracked explosion: enforce anchor protection and chain neighbouring placed TNT.
        if (core.protection().inAnchorField(event.getLocation())) {
            event.setCancelled(true);
            return;
        }
        // Anchor-protected blocks are removed before chaining, so placed TNT inside a field is
        // never chained.
        event.blockList().removeIf(block -> core.protection().inAnchorField(block.getLocation()));
        chainFrom(event.blockList(), entity);
    }

    /** Shields anchor-protected blocks from block explosions and chains placed TNT caught in them. */
    public void onBlockExplode(BlockExplodeEvent event) {
        // Block explosions that are already cancelled are left untouched and chain nothing.
        if (event.isCancelled()) {
            return;
        }
        event.blockList().removeIf(block -> core.protection().inAnchorField(block.getLocation()));
        chainFrom(event.blockList(), null);
    }

    /** Ignites placed custom TNT caught in a blast after the configured chain delay. */
    private void chainFrom(List<Block> blocks, Entity source) {
        Iterator<Block> iterator = blocks.iterator();
        while (iterator.hasNext()) {
            Block block = iterator.next();
            Optional<PlacedTnt> placed = core.placedAt(block.getLocation());
            if (placed.isEmpty()) {
                continue;
            }
            // Leaving the block in the list would let vanilla erase it before it can detonate.
            iterator.remove();
            PlacedTnt target = placed.get();
            // When no mechanic is running, currentDepth is 0, so charges caught by an untracked
            // blast start at depth 1.
            target.setChainDepth(currentDepth + 1);
            core.scheduleLater(core.settings().chainIgniteDelayTicks(),
                    () -> ignite(target, source, BlockIgniteEvent.IgniteCause.EXPLOSION));
        }
    }

    /** Refuses to trigger a locked charge, telling the player why. */
    private boolean refusedByLock(PlacedTnt placed, Entity source) {
        if (placed == null || !LockRules.refusesTriggers(placed.lock())) {
            return false;
        }
        if (source instanceof Player player) {
            player.sendMessage(core.messages().get("locked-tnt"));
        }
        return true;
    }

    /** Drops the charge back as an item when the chain-depth or rate limit refuses a detonation. */
    private void refund(TntDefinition definition, Location origin) {
        if (origin.getWorld() != null) {
            origin.getWorld().dropItemNaturally(origin.clone().add(0.5, 0.5, 0.5), core.items().tnt(definition, 1));
        }
    }

    /** Clears persistent-anchor cooldowns. */
    public void resetCooldowns() {
        cooldowns.clear();
    }

    private boolean allowDetonation() {
        long now = core.currentTick();
        // This is a fixed window, not a sliding one. With a limit of 5, a sixth detonation within
        // 20 ticks of windowStart is refused, and the count still grows on refusals until the
        // window resets.
        if (now - windowStart >= RATE_WINDOW_TICKS) {
            windowStart = now;
            windowCount = 0;
        }
        windowCount++;
        return windowCount <= core.settings().maxDetonationsPerSecond();
    }

    /** Encodes a direction vector for persistent-data storage. */
    static String encode(Vector vector) {
        // Double.toString ignores locale, so the comma separator never clashes with a decimal
        // point.
        return vector.getX() + "," + vector.getY() + "," + vector.getZ();
    }

    /**
     * Decodes a direction written by encode. It returns null for missing text, a part count other
     * than three, or an unparseable number, and callers treat null as no direction.
     */
    static Vector decode(String text) {
        if (text == null) {
            return null;
        }
        String[] parts = text.split(",");
        if (parts.length != 3) {
            return null;
        }
        try {
            return new Vector(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]),
                    Double.parseDouble(parts[2]));
        } catch (NumberFormatException e) {
            return null;
        }
    }

}
