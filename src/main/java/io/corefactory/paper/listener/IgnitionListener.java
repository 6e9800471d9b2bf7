package io.corefactory.paper.listener;

import io.corefactory.api.PlacedTnt;
import io.corefactory.core.CoreFactoryCore;

import java.util.Optional;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Fireball;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockPhysicsEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.player.PlayerInteractEvent;

/**
 * Catches the ways a CoreFactory TNT block can be set off, and routes each one through its fuse.
 *
 * <p>No ignition is cancelled until the block has been found to be a placed CoreFactory TNT,
 * so any other TNT behaves as in vanilla.</p>
 */
public final class IgnitionListener implements Listener {

    private final CoreFactoryCore core;

    /**
     * @param core the manager, which turns ignitions into fuses
     */
    public IgnitionListener(final CoreFactoryCore core) {
        this.core = core;
    }

    /**
     * Fire, lava and flint all light a block the same way.
     *
     * @param event the ignition about to happen
     */
    @EventHandler(ignoreCancelled = true)
    public void onIgnite(final BlockIgniteEvent event) {
        final Block block = event.getBlock();
        // This logs every ignition while debug is on, including ignitions of blocks that are not
        // TNT.
        if (core.settings().debug()) {
            core.plugin().getLogger().info("[debug] BlockIgniteEvent " + block.getType()
                    + " cause=" + event.getCause()
                    + " igniting=" + (event.getIgnitingEntity() == null
                        ? "none" : event.getIgnitingEntity().getType()));
        }
        // The cheap type check runs before the registry lookup.
        if (block.getType() != Material.TNT) {
            return;
        }
        final Optional<PlacedTnt> placed = core.placedAt(block.getLocation());
        if (placed.isEmpty()) {
            return; // not ours, vanilla lights it vanilla
        }
        // The event is cancelled first so vanilla does not also light the block alongside the
        // CoreFactory fuse.
        event.setCancelled(true);
        core.ignite(placed.get(), event.getIgnitingEntity(), event.getCause());
    }

    /**
     * Fire also arrives by burning arrow or fireball.
     *
     * @param event the projectile striking a block
     */
    @EventHandler(ignoreCancelled = true)
    public void onProjectileHit(final ProjectileHitEvent event) {
        final Block block = event.getHitBlock();
        final Projectile projectile = event.getEntity();
        // getHitBlock is null when the projectile struck an entity instead of a block.
        if (block == null || block.getType() != Material.TNT || !isFlaming(projectile)) {
            return;
        }
        final Optional<PlacedTnt> placed = core.placedAt(block.getLocation());
        if (placed.isEmpty()) {
            return;
        }
        // getShooter() can name a block as well as an entity; only an entity is passed on.
        final Entity shooter = projectile.getShooter() instanceof final Entity entity ? entity : null;
        event.setCancelled(true);
        // Any fireball is reported as FIREBALL, and every other burning projectile as ARROW.
        core.ignite(placed.get(), shooter,
                projectile instanceof Fireball ? BlockIgniteEvent.IgniteCause.FIREBALL
                        : BlockIgniteEvent.IgniteCause.ARROW);
    }

    /** A projectile that is on fire, or any fireball, lights TNT. */
    private static boolean isFlaming(final Projectile projectile) {
        // Positive fire ticks mean the projectile is burning. A fireball counts even when it is
        // not burning.
        return projectile.getFireTicks() > 0 || projectile instanceof Fireball;
    }

    /**
     * Flint and steel and a fire charge, struck against the block.
     *
     * @param event the player's interaction
     */
    @EventHandler(ignoreCancelled = true)
    public void onLight(final PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getClickedBlock() == null) {
            return;
        }
        final Material item = event.getMaterial();
        if (item != Material.FLINT_AND_STEEL && item != Material.FIRE_CHARGE) {
            return;
        }
        if (event.getClickedBlock().getType() != Material.TNT) {
            return;
        }
        final Optional<PlacedTnt> placed = core.placedAt(event.getClickedBlock().getLocation());
        if (placed.isEmpty()) {
            return;
        }
        event.setCancelled(true);
        core.ignite(placed.get(), event.getPlayer());
    }

    /**
     * Redstone. The event fires whenever anything next to the block changes, so it only acts
     * when the TNT itself is powered.
     *
     * @param event the physics update at the block
     */
    @EventHandler(ignoreCancelled = true)
    public void onPhysics(final BlockPhysicsEvent event) {
        final Block block = event.getBlock();
        // Indirect power includes power from neighbouring blocks, so the TNT does not need to be
        // wired directly.
        if (block.getType() != Material.TNT || !block.isBlockIndirectlyPowered()) {
            return;
        }
        final Optional<PlacedTnt> placed = core.placedAt(block.getLocation());
        if (placed.isEmpty()) {
            return;
        }
        event.setCancelled(true);
        // Redstone has no entity behind it, so null is passed as the igniter.
        core.ignite(placed.get(), null);
    }

    /**
     * Hands every entity explosion, cancelled or not, to the manager.
     *
     * @param event the entity explosion
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onEntityExplode(final EntityExplodeEvent event) {
        // This runs at HIGHEST and also on cancelled events, so the manager sees each entity
        // explosion after other plugins have decided on it.
        core.manager().onEntityExplode(event);
    }

    /**
     * Hands a block explosion to the manager.
     *
     * @param event the block explosion
     */
    @EventHandler(ignoreCancelled = true)
    public void onBlockExplode(final BlockExplodeEvent event) {
        // Unlike entity explosions, only block explosions that are still uncancelled reach the
        // manager.
        core.manager().onBlockExplode(event);
    }

}
