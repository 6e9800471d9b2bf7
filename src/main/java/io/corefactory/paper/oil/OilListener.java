/*
 * Turns player input into oil-part placement and removal, and passes chunk load and unload
 * straight to OilService. A right-click on a block face or on an oil device's Interaction entity,
 * while holding an item whose component id maps to an OilPart, works out a target spot and a face
 * and hands them to the shared OilPlacement. A hit on an oil device entity is always cancelled. If
 * the player is not holding an oil part, the hit fires a BlockBreakEvent, and only if no listener
 * cancels it does OilService remove the device and return the drops to scatter.
 */
package io.corefactory.paper.oil;

import io.corefactory.core.CoreFactoryCore;
import io.corefactory.core.energy.Pos;
import io.corefactory.core.oil.OilPart;
import io.corefactory.core.research.ResearchService;
import io.corefactory.core.water.Face;
import io.corefactory.core.water.WaterOrientation;
import io.corefactory.paper.energy.DeviceRegistry;
import io.corefactory.paper.machine.MachineStore;
import io.corefactory.paper.water.WaterService;

import java.util.List;
import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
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

/** Places oil parts, breaks them on hit, and forwards chunk load and unload. */
public final class OilListener implements Listener {
    private final CoreFactoryCore core;
    private final OilService service;
    private final MachineStore machines;
    private final OilPlacement placement;

    public OilListener(
            CoreFactoryCore core,
            OilService service,
            WaterService water,
            MachineStore machines,
            DeviceRegistry devices,
            ResearchService research) {
        this.core = core;
        this.service = service;
        this.machines = machines;
        // The placement helper gets the same collaborators as this listener, so block clicks and
        // entity clicks are checked against one set of rules.
        placement = new OilPlacement(core, service, water, machines, devices, research);
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        Action action = event.getAction();
        // Bukkit raises this event once per hand, so keeping only the main hand stops one
        // right-click from placing twice.
        if (event.getHand() != EquipmentSlot.HAND
                || (action != Action.RIGHT_CLICK_BLOCK && action != Action.RIGHT_CLICK_AIR)) {
            return;
        }
        ItemStack held = event.getItem();
        Optional<OilPart> part = partOf(held);
        if (part.isEmpty()) {
            return;
        }
        Player player = event.getPlayer();

        Block clicked = event.getClickedBlock();
        // Air clicks get past the first filter but stop here, because placement needs a block to
        // place against.
        if (action != Action.RIGHT_CLICK_BLOCK || clicked == null) {
            return;
        }
        if (machines.at(clicked.getLocation()).isPresent()) {
            // Clicks on a machine are not placements.
            return;
        }
        // Cancelling before placement stops vanilla from also using the held item, even when
        // OilPlacement later refuses the spot.
        event.setCancelled(true);
        event.setUseItemInHand(Event.Result.DENY);

        // The face can be null, and UP is then used as the fallback.
        BlockFace blockFace = event.getBlockFace() == null ? BlockFace.UP : event.getBlockFace();
        Face face = WaterOrientation.dominantFace(blockFace.getModX(), blockFace.getModY(), blockFace.getModZ());
        // The target is the neighbour across the clicked face: clicking the top of the block at
        // (10, 64, 3) gives mods (0, 1, 0) and a target of (10, 65, 3).
        Location target = clicked.getLocation().add(blockFace.getModX(), blockFace.getModY(), blockFace.getModZ());
        placement.place(player, target, clicked.getLocation(), face, held, part.get());
    }

    /** Right-click on an oil entity extends through the aimed face. */
    @EventHandler
    public void onInteractEntity(PlayerInteractEntityEvent event) {
        Optional<OilDevice> device = deviceOf(event.getRightClicked());
        if (device.isEmpty()) {
            return;
        }
        // The interaction is cancelled before the hand check, so an off-hand click on an oil
        // entity is also swallowed.
        event.setCancelled(true);
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        Player player = event.getPlayer();
        ItemStack held = player.getInventory().getItemInMainHand();
        Optional<OilPart> part = partOf(held);
        if (part.isEmpty()) {
            return;
        }
        OilDevice target = device.get();
        Location block = service.location(target);
        // The side the player looks from picks the face, and the new part goes one position
        // further through that side of the device.
        Face aim = aimFace(player, block);
        Pos next = aim.step(target.pos());
        Location spot = new Location(block.getWorld(), next.x(), next.y(), next.z());
        placement.place(player, spot, block, aim, held, part.get());
    }

    /** Hitting an oil device breaks it, unless the player holds an oil part. */
    @EventHandler
    public void onDamage(EntityDamageByEntityEvent event) {
        // Only hits made directly by a player count; any other damage to the entity is left
        // untouched.
        if (!(event.getDamager() instanceof Player player)) {
            return;
        }
        Optional<OilDevice> device = deviceOf(event.getEntity());
        if (device.isEmpty()) {
            return;
        }
        // Oil entities never take damage. Holding an oil part turns the hit into a no-op, so a
        // player can aim at a device to extend it without breaking it.
        event.setCancelled(true);
        if (partOf(player.getInventory().getItemInMainHand()).isPresent()) {
            return;
        }
        breakDevice(device.get(), player);
    }

    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        service.onChunkLoad(event.getChunk());
    }

    @EventHandler
    public void onChunkUnload(ChunkUnloadEvent event) {
        service.onChunkUnload(event.getChunk());
    }

    private void breakDevice(OilDevice device, Player player) {
        Location block = service.location(device);
        // A synthetic break event lets protection listeners veto removal of the device's block
        // position.
        BlockBreakEvent event = new BlockBreakEvent(block.getBlock(), player);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return;
        }
        List<ItemStack> drops = service.remove(device);
        // Creative players get no drops. The null-world check guards the dropItemNaturally call.
        if (player.getGameMode() != GameMode.CREATIVE && block.getWorld() != null) {
            for (ItemStack item : drops) {
                // Each drop spawns at the block's centre, offset by 0.5 on every axis.
                block.getWorld().dropItemNaturally(block.clone().add(0.5, 0.5, 0.5), item);
            }
        }
    }

    /**
     * The vector runs from the block centre to the eye, and its largest component chooses the
     * face, so looking from above picks the vertical face.
     */
    private static Face aimFace(Player player, Location block) {
        Location eye = player.getEyeLocation();
        return WaterOrientation.dominantFace(
                eye.getX() - (block.getX() + 0.5), eye.getY() - (block.getY() + 0.5), eye.getZ() - (block.getZ() + 0.5));
    }

    private Optional<OilPart> partOf(ItemStack item) {
        if (item == null) {
            return Optional.empty();
        }
        // An item counts as an oil part only when it has a component id and OilPart recognises
        // that id.
        return core.items().componentId(item).flatMap(OilPart::ofComponent);
    }

    private Optional<OilDevice> deviceOf(Entity entity) {
        // Only Interaction entities are checked. An entity tag that points to an id OilService no
        // longer knows also yields empty.
        if (!(entity instanceof Interaction)) {
            return Optional.empty();
        }
        return OilEntities.deviceOf(entity).flatMap(service::byId);
    }
}
