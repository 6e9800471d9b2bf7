package io.corefactory.paper.listener;

import io.corefactory.core.CoreFactoryCore;
import io.corefactory.core.device.Footprint;
import io.corefactory.core.energy.Pos;
import io.corefactory.core.engine.BlastReach;
import io.corefactory.core.engine.DetonationObserver;
import io.corefactory.core.water.PumpLevels;
import io.corefactory.core.water.WaterPart;
import io.corefactory.paper.device.DevicePart;
import io.corefactory.paper.energy.DeviceRegistry;
import io.corefactory.paper.energy.EnergyDevice;
import io.corefactory.paper.energy.EnergyService;
import io.corefactory.paper.logistics.LogisticsDevice;
import io.corefactory.paper.logistics.LogisticsService;
import io.corefactory.paper.machine.MachineStore;
import io.corefactory.paper.machine.PlacedMachine;
import io.corefactory.paper.oil.OilDevice;
import io.corefactory.paper.oil.OilService;
import io.corefactory.paper.vertical.VerticalBelt;
import io.corefactory.paper.vertical.VerticalService;
import io.corefactory.paper.water.WaterDevice;
import io.corefactory.paper.water.WaterService;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.EnderCrystal;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Fireball;
import org.bukkit.entity.WitherSkull;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Destroys machines and the other devices caught in a blast.
 *
 * <p>Both CoreFactory's own detonations and vanilla entity or block explosions are handled.
 * A device that the blast reaches and that protection does not spare is removed, and what it
 * yields is dropped where it stood.</p>
 */
public final class DeviceBlast implements DetonationObserver, Listener {

    /** The radius assumed for a block explosion. */
    private static final double BLOCK_EXPLOSION_RADIUS = 5.0;

    private final CoreFactoryCore core;
    private final MachineStore machines;
    private final DeviceRegistry energyDevices;
    private final EnergyService energy;
    private final LogisticsService logistics;
    private final WaterService water;
    private final OilService oil;
    private final VerticalService vertical;

    /**
     * @param core the manager, which tells custom blasts apart and reports protection
     * @param machines the registry whose machines a blast breaks
     * @param energyDevices the energy devices a blast breaks
     * @param energy the network a destroyed energy device is removed from
     * @param logistics the logistics devices a blast breaks
     * @param water the water devices a blast breaks
     * @param oil the oil devices a blast breaks
     * @param vertical the vertical belts a blast breaks
     */
    public DeviceBlast(final CoreFactoryCore core, final MachineStore machines,
            final DeviceRegistry energyDevices, final EnergyService energy,
            final LogisticsService logistics, final WaterService water,
            final OilService oil, final VerticalService vertical) {
        this.core = core;
        this.machines = machines;
        this.energyDevices = energyDevices;
        this.energy = energy;
        this.logistics = logistics;
        this.water = water;
        this.oil = oil;
        this.vertical = vertical;
    }

    @Override
    public void onDetonation(final World world, final Location origin, final double radius,
            final Entity source) {
        // A CoreFactory detonation has no vanilla break list to edit, so null is passed and host
        // blocks are only cleared directly.
        destroyWithin(world, origin.getX(), origin.getY(), origin.getZ(), radius, null);
    }

    /**
     * A vanilla entity explosion breaks the devices it reaches. CoreFactory's own explosions
     * are left to {@link #onDetonation}.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityExplode(final EntityExplodeEvent event) {
        // A CoreFactory explosion is also handed to onDetonation, so returning here keeps its
        // devices from being broken twice.
        if (core.manager().isCustomExplosion(event.getEntity())) {
            return;
        }
        final Location at = event.getLocation();
        // The event's own break list is passed so a destroyed machine's host block can be taken
        // out of it.
        destroyWithin(at.getWorld(), at.getX(), at.getY(), at.getZ(),
                vanillaRadius(event.getEntity()), event.blockList());
    }

    /** @see #onEntityExplode(EntityExplodeEvent) */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockExplode(final BlockExplodeEvent event) {
        // Centred on the exploding block.
        final Location at = event.getBlock().getLocation().add(0.5, 0.5, 0.5);
        // A block explosion reports no radius, so the fixed radius stands in for every one of
        // them.
        destroyWithin(at.getWorld(), at.getX(), at.getY(), at.getZ(),
                BLOCK_EXPLOSION_RADIUS, event.blockList());
    }

    /**
     * The radius a vanilla explosion reaches out to, looked up by what made it, since the event
     * does not report it.
     */
    static double vanillaRadius(final Entity entity) {
        // Powered creeper 6, plain creeper 3, end crystal 6, fireball or wither skull 1. Anything
        // else, TNT included, gets 4, and a null entity also falls through to 4.
        if (entity instanceof final Creeper creeper) {
            return creeper.isPowered() ? 6.0 : 3.0;
        }
        if (entity instanceof EnderCrystal) {
            return 6.0;
        }
        if (entity instanceof Fireball || entity instanceof WitherSkull) {
            return 1.0;
        }
        return 4.0;
    }

    /**
     * Breaks every machine, energy device, logistics device, water device, oil device and
     * vertical belt in {@code world} that the blast reaches and protection does not spare, and
     * drops what each yields. A missing world or a negative radius destroys nothing.
     */
    private void destroyWithin(final World world, final double x, final double y, final double z,
            final double radius, final List<Block> blockList) {
        // A zero radius still runs the reach tests; only a negative one returns at once.
        if (world == null || radius < 0) {
            return;
        }
        for (final PlacedMachine placed : machines.all()) {
            final Location at = placed.block();
            // The height comes from the machine id, so a tall machine is hit when any of its
            // blocks is in reach, not only its host block.
            final int height = Footprint.heightOf(placed.machine().id());
            // The loaded check runs first, so an unloaded machine is never tested for reach or
            // protection.
            if (!placed.isLoaded() || !reaches(world, at, height, x, y, z, radius)) {
                continue;
            }
            final Block host = at.getBlock();
            // Reach has already passed above, so from here only protection can spare the machine.
            if (!BlastReach.destroyed(true, protectedAny(at, height))) {
                continue;
            }
            // The record goes before the host block is cleared, so the block turns to air only
            // after it is unregistered.
            machines.remove(placed, true);
            // Taken out of the break list so the explosion does not also break the host block.
            if (blockList != null) {
                blockList.remove(host);
            }
            // Physics is off, so clearing the host sends no block update to its neighbours.
            host.setType(Material.AIR, false);
        }
        for (final EnergyDevice device : energyDevices.all()) {
            final Location at = device.block();
            final int height = device.height();
            if (!device.isLoaded() || !reaches(world, at, height, x, y, z, radius)) {
                continue;
            }
            if (!BlastReach.destroyed(true, protectedAny(at, height))) {
                continue;
            }
            // Drops only when the network actually removed the device.
            if (energy.removeDevice(device)) {
                drop(at, energyDevices.drops(device));
            }
        }
        for (final LogisticsDevice device : logistics.all()) {
            // Devices are matched to the blast's world by UID before any Location is built for
            // their cells.
            if (!device.world().equals(world.getUID())) {
                continue;
            }
            final Pos pos = device.pos();
            final Location at = new Location(world, pos.x(), pos.y(), pos.z());
            // Each cell is tested as a single block of height 1, so the device's overall height
            // plays no part.
            final List<Location> cells = device.cells().stream()
                    .map(cell -> new Location(world, cell.x(), cell.y(), cell.z()))
                    .toList();
            // A device is reached, and spared, when any one of its cells is.
            final boolean reached = cells.stream().anyMatch(cell -> reaches(world, cell, 1, x, y, z, radius));
            if (!logistics.isLoaded(device) || !reached) {
                continue;
            }
            final boolean spared = cells.stream().anyMatch(cell -> core.protection().isProtected(cell.getBlock()));
            if (!BlastReach.destroyed(true, spared)) {
                continue;
            }
            // Items drop at the device's own position, not at the cell that was reached.
            drop(at, logistics.remove(device));
        }
        // A pump is as tall as its level; every other water part is one block.
        for (final WaterDevice device : water.all()) {
            // Both the world and loaded checks run before the water service is asked for a
            // location.
            if (!device.world().equals(world.getUID()) || !water.isLoaded(device)) {
                continue;
            }
            final Location at = water.location(device);
            final int height = device.part() == WaterPart.PUMP ? PumpLevels.height(device.level()) : 1;
            if (!reaches(world, at, height, x, y, z, radius)) {
                continue;
            }
            if (!BlastReach.destroyed(true, protectedAny(at, height))) {
                continue;
            }
            drop(at, water.remove(device));
        }
        for (final OilDevice device : oil.all()) {
            if (!device.world().equals(world.getUID()) || !oil.isLoaded(device)) {
                continue;
            }
            final Location at = oil.location(device);
            if (!reaches(world, at, 1, x, y, z, radius)) {
                continue;
            }
            if (!BlastReach.destroyed(true, protectedAny(at, 1))) {
                continue;
            }
            drop(at, oil.remove(device));
        }
        // A vertical belt is a single block, checked only while its chunk is loaded.
        for (final VerticalBelt belt : vertical.all()) {
            if (!belt.world().equals(world.getUID())
                    || !world.isChunkLoaded(belt.pos().x() >> 4, belt.pos().z() >> 4)) {
                continue;
            }
            final Pos pos = belt.pos();
            final Location at = new Location(world, pos.x(), pos.y(), pos.z());
            if (!reaches(world, at, 1, x, y, z, radius)) {
                continue;
            }
            // A belt is one block, so checking that block is the same as checking its whole
            // footprint.
            if (!BlastReach.destroyed(true, core.protection().isProtected(at.getBlock()))) {
                continue;
            }
            drop(at, vertical.remove(belt));
        }
    }

    /**
     * Whether any of a device's blocks lies within a blast.
     *
     * @param world the blast's world
     * @param anchor the device's host block
     * @param height how many blocks tall the device is, from its anchor up
     * @param x the blast's centre on the X axis
     * @param y the blast's centre on the Y axis
     * @param z the blast's centre on the Z axis
     * @param radius the blast's radius
     * @return whether any block of the device is within reach
     */
    private static boolean reaches(final World world, final Location anchor, final int height,
            final double x, final double y, final double z, final double radius) {
        return DevicePart.reaches(world, anchor, height, x, y, z, radius);
    }

    /**
     * Whether any block in a footprint is protected, so a tall device is spared when any of its
     * blocks is.
     *
     * @param anchor the device's host block
     * @param height how many blocks up from the anchor the device stands
     * @return whether protection spares the device
     */
    private boolean protectedAny(final Location anchor, final int height) {
        for (final Location block : DevicePart.blocksOf(anchor, height)) {
            if (core.protection().isProtected(block.getBlock())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drops a broken device's items at the centre of its host block.
     *
     * @param block the device's host block
     * @param items what broke out of the device
     */
    private static void drop(final Location block, final List<ItemStack> items) {
        final World world = block.getWorld();
        // A location whose world is gone drops nothing, and its items are discarded.
        if (world == null) {
            return;
        }
        // add changes the Location it is called on, so it works on a clone to leave the caller's
        // block location untouched.
        final Location spot = block.clone().add(0.5, 0.5, 0.5);
        for (final ItemStack item : items) {
            world.dropItemNaturally(spot, item);
        }
    }
}
