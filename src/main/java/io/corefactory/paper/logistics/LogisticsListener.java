/*
 * Routes Bukkit player events to logistics placement, splitter menus and device removal.
 * Right-clicks reach LogisticsPlacement from several targets: blocks, vertical belts, logistics
 * device entities, and the interaction entities of machines or energy devices. Each one first
 * resolves the held item to a logistics device through its component id, then passes a target
 * block and a unit face offset. The face comes either from the clicked block face or from a trace
 * of the player's aim up to REACH blocks. A left click on a device's interaction entity can break
 * it, but only after a fired BlockBreakEvent goes through; chunk loads and unloads are forwarded
 * to the service.
 */
package io.corefactory.paper.logistics;

import io.corefactory.core.CoreFactoryCore;
import io.corefactory.core.energy.Pos;
import io.corefactory.paper.energy.DeviceRegistry;
import io.corefactory.paper.energy.EnergyDevice;
import io.corefactory.paper.machine.InteractionRoute;
import io.corefactory.paper.machine.ItemRefs;
import io.corefactory.paper.machine.MachineStore;
import io.corefactory.paper.machine.PlacedMachine;
import io.corefactory.paper.vertical.VerticalBelt;
import io.corefactory.paper.vertical.VerticalService;

import java.util.List;
import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.RayTraceResult;

/** Player interactions with logistics devices, and their handling on chunk load and unload. */
public final class LogisticsListener implements Listener {

    /** How far a player's aim is traced. */
    private static final double REACH = 6.0;

    /**
     * Collaborators set once by the constructor; the listener keeps no state of its own between
     * events.
     */
    private final CoreFactoryCore core;
    private final LogisticsService service;
    private final VerticalService vertical;
    private final MachineStore machines;
    private final DeviceRegistry energyDevices;
    private final LogisticsPlacement placement;
    private final ItemRefs refs;

    public LogisticsListener(CoreFactoryCore core, LogisticsService service, VerticalService vertical, MachineStore machines,
                             DeviceRegistry energyDevices, LogisticsPlacement placement, ItemRefs refs) {
        this.core = core;
        this.service = service;
        this.vertical = vertical;
        this.machines = machines;
        this.energyDevices = energyDevices;
        this.placement = placement;
        this.refs = refs;
    }

    @EventHandler(ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        // Only main-hand right clicks on a block are handled; the off-hand copy of the event is
        // ignored.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        ItemStack held = event.getItem();
        Block clicked = event.getClickedBlock();
        if (held == null || clicked == null) {
            return;
        }
        // A held item that is not a logistics device leaves the event untouched for other
        // handlers.
        Optional<LogisticsIds.Device> device = logisticsOf(held);
        if (device.isEmpty()) {
            return;
        }

        Player player = event.getPlayer();
        boolean side = LogisticsIds.takesSide(device.get().kind());
        boolean sneaking = player.isSneaking();

        // A click on a placed machine is left to the machine, unless the player sneaks while holding a side device.
        if (machines.at(clicked.getLocation()).isPresent() && !(side && sneaking)) {
            return;
        }

        // Cancelling and denying item use stops the game's own use of the held item, so only the
        // placement below acts on this click.
        event.setCancelled(true);
        event.setUseItemInHand(Event.Result.DENY);

        // Sneaking with a side device places it on the machine the player aims at, on the aimed face.
        if (side && sneaking) {
            // If the aim does not land on a machine block, a sneak-click falls through to ordinary
            // placement on the clicked face.
            Optional<RayTraceResult> host = aimedHost(player);
            if (host.isPresent()) {
                Block block = host.get().getHitBlock();
                placement.place(player, block.getLocation(), faceOf(host.get()), held, device.get());
                return;
            }
        }
        // Otherwise place against the clicked face, or the top when none is reported.
        BlockFace face = event.getBlockFace() == null ? BlockFace.UP : event.getBlockFace();
        placement.place(player, clicked.getLocation(),
            new Pos(face.getModX(), face.getModY(), face.getModZ()), held, device.get());
    }

    @EventHandler
    public void onInteractEntity(PlayerInteractEntityEvent event) {
        // Vertical belts are checked first; the rest of this handler runs only for entities the
        // logistics service knows.
        Optional<VerticalBelt> belt = vertical.byInteraction(event.getRightClicked().getUniqueId());
        if (belt.isPresent()) {
            placeOnVerticalBelt(event, belt.get());
            return;
        }
        Optional<LogisticsDevice> device = service.byInteraction(event.getRightClicked().getUniqueId());
        if (device.isEmpty()) {
            return;
        }
        // Cancelled for any logistics device entity before the route check, so even a click that
        // is filtered out does nothing else.
        event.setCancelled(true);
        // Only a right click that the route maps to OPEN goes on; the second argument tells
        // whether the main hand was used.
        if (InteractionRoute.of(InteractionRoute.Click.RIGHT, event.getHand() == EquipmentSlot.HAND)
                != InteractionRoute.OPEN) {
            return;
        }
        Player player = event.getPlayer();
        ItemStack held = player.getInventory().getItemInMainHand();
        Optional<LogisticsIds.Device> heldDevice = logisticsOf(held);
        // Holding a logistics item places it against the clicked device; otherwise a splitter opens its menu.
        if (heldDevice.isPresent()) {
            LogisticsDevice target = device.get();
            // Placement targets the clicked device's own block, with the face chosen from the
            // player's aim at that cell.
            Location block = new Location(Bukkit.getWorld(target.world()), target.pos().x(), target.pos().y(),
                target.pos().z());
            placement.place(player, block, faceOf(player, target.pos()), held, heldDevice.get());
            return;
        }
        if (device.get().kind() == LogisticsIds.Kind.SPLITTER) {
            new SplitterMenu(device.get(), service, refs).open(player);
        }
    }

    /** Places a held side device (picker or splitter) against a clicked vertical belt. */
    private void placeOnVerticalBelt(PlayerInteractEntityEvent event, VerticalBelt belt) {
        // Off-hand events are ignored, and the event is cancelled only once a side device is held,
        // so other items keep their normal interaction with the belt.
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        Player player = event.getPlayer();
        ItemStack held = player.getInventory().getItemInMainHand();
        Optional<LogisticsIds.Device> device = logisticsOf(held)
            .filter(found -> LogisticsIds.takesSide(found.kind()));
        if (device.isEmpty()) {
            return;
        }

        event.setCancelled(true);
        // If the belt's world is not loaded nothing is placed, though the click stays cancelled.
        World world = Bukkit.getWorld(belt.world());
        if (world == null) {
            return;
        }
        Pos cell = belt.pos();
        placement.place(player, new Location(world, cell.x(), cell.y(), cell.z()), faceOf(player, cell),
            held, device.get());
    }

    /** Sneak-clicking a machine's or energy device's interaction entity with a side device places it on that host. */
    @EventHandler(ignoreCancelled = true)
    public void onInteractPort(PlayerInteractEntityEvent event) {
        Player player = event.getPlayer();
        // Only main-hand sneak-clicks qualify; without sneaking the click is left to the host's
        // own handlers.
        if (event.getHand() != EquipmentSlot.HAND || !player.isSneaking()) {
            return;
        }
        Optional<Location> host = hostOf(event.getRightClicked());
        if (host.isEmpty()) {
            return;
        }
        ItemStack held = player.getInventory().getItemInMainHand();
        Optional<LogisticsIds.Device> device = logisticsOf(held)
            .filter(found -> LogisticsIds.takesSide(found.kind()));
        if (device.isEmpty()) {
            return;
        }
        event.setCancelled(true);
        Location block = host.get();
        // The host's block location becomes the target cell for both the placement and the
        // aim-based face.
        placement.place(player, block, faceOf(player, new Pos(
            block.getBlockX(), block.getBlockY(), block.getBlockZ())), held, device.get());
    }

    @EventHandler(ignoreCancelled = true)
    public void onDamage(EntityDamageByEntityEvent event) {
        // Only a player hitting an Interaction entity is considered.
        if (!(event.getDamager() instanceof Player player) || !(event.getEntity() instanceof Interaction)) {
            return;
        }
        Optional<LogisticsDevice> device = service.byInteraction(event.getEntity().getUniqueId());
        if (device.isEmpty()) {
            return;
        }
        // Cancelled whenever the entity belongs to a logistics device, so the hit never damages
        // the entity, whether or not the device then breaks.
        event.setCancelled(true);
        // Whether a left click breaks the device depends on whether a logistics item is in the hand.
        if (SidePlacement.breaksOnLeftClick(logisticsOf(player.getInventory()
                .getItemInMainHand()).isPresent())) {
            breakDevice(device.get(), player);
        }
    }

    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        // Both chunk events pass the chunk straight to the service, which does all the per-chunk
        // work.
        service.sweep(event.getChunk());
    }

    @EventHandler
    public void onChunkUnload(ChunkUnloadEvent event) {
        service.unloaded(event.getChunk());
    }

    private void breakDevice(LogisticsDevice device, Player player) {
        Location block = new Location(Bukkit.getWorld(device.world()),
            device.pos().x(), device.pos().y(), device.pos().z());

        // A fired BlockBreakEvent lets other plugins veto the removal; if it is cancelled, the
        // device stays and nothing drops.
        BlockBreakEvent event = new BlockBreakEvent(block.getBlock(), player);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return;
        }

        // The device is removed first and service.remove returns the items to give back; creative
        // players get none, and drops spawn at the block centre, offset 0.5 on each axis.
        List<ItemStack> drops = service.remove(device);
        if (player.getGameMode() != GameMode.CREATIVE && block.getWorld() != null) {
            for (ItemStack item : drops) {
                block.getWorld().dropItemNaturally(block.clone().add(0.5, 0.5, 0.5), item);
            }
        }
    }

    /** The block of the placed machine or energy device whose interaction entity this is. */
    private Optional<Location> hostOf(Entity entity) {
        if (!(entity instanceof Interaction)) {
            return Optional.empty();
        }
        // A machine counts only when the entity's id equals that machine's interaction id, so
        // other Interaction entities in the same block are rejected; failing that, energy devices
        // are looked up by interaction id.
        Optional<Location> machine = machines.at(entity.getLocation())
            .filter(placed -> entity.getUniqueId().equals(placed.interaction()))
            .map(PlacedMachine::block);
        return machine.isPresent() ? machine :
            energyDevices.byInteraction(entity.getUniqueId()).map(EnergyDevice::block);
    }

    /** The traced hit when the player aims at a placed machine block, or empty. */
    private Optional<RayTraceResult> aimedHost(Player player) {
        // Traced from the eyes up to REACH blocks, ignoring fluids; a result without a block or a
        // face counts as no aim.
        RayTraceResult hit = player.rayTraceBlocks(REACH, FluidCollisionMode.NEVER);
        if (hit == null || hit.getHitBlock() == null || hit.getHitBlockFace() == null) {
            return Optional.empty();
        }
        return machines.at(hit.getHitBlock().getLocation()).isPresent() ? Optional.of(hit) : Optional.empty();
    }

    private static Pos faceOf(RayTraceResult hit) {
        BlockFace face = hit.getHitBlockFace();
        return new Pos(face.getModX(), face.getModY(), face.getModZ());
    }

    /** The side of {@code cell} the player aims at: the traced face when the trace hits that cell, else the face the look ray enters. */
    private static Pos faceOf(Player player, Pos cell) {
        // The trace is used only when it hits the target cell itself; a trace that stops on a
        // nearer block falls back to the geometric entry face.
        RayTraceResult hit = player.rayTraceBlocks(REACH, FluidCollisionMode.NEVER);
        if (hit != null && hit.getHitBlock() != null && hit.getHitBlockFace() != null
                && hit.getHitBlock().getX() == cell.x() && hit.getHitBlock().getY() == cell.y()
                && hit.getHitBlock().getZ() == cell.z()) {
            return faceOf(hit);
        }
        Location eye = player.getEyeLocation();
        return PlacementAim.entryFace(
            new double[] {eye.getX(), eye.getY(), eye.getZ()},
            new double[] {eye.getDirection().getX(), eye.getDirection().getY(), eye.getDirection().getZ()},
            cell);
    }

    private Optional<LogisticsIds.Device> logisticsOf(ItemStack item) {
        // An item without a component id maps to null, which LogisticsIds.of turns into empty.
        return LogisticsIds.of(core.items().componentId(item).orElse(null));
    }
}
