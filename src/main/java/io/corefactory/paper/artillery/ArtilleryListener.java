/*
 * Bukkit listener that turns world events around artillery pieces into calls on ArtilleryService.
 * Chunk loads and unloads are handed to the piece registry and the flight tracker. A right click
 * on a block with an artillery item runs a fixed set of checks: placement rules, a free column for
 * tall pieces, and a synthetic BlockPlaceEvent. Only then does it place the piece and use up one
 * item. The spawned Interaction entity routes right clicks to toggling and hits to breaking, and
 * both are limited to the owner or the owner's friends. The other device registries are consulted
 * only to decide whether a spot is occupied.
 */
package io.corefactory.paper.artillery;

import io.corefactory.core.CoreFactoryCore;
import io.corefactory.core.artillery.ArtilleryLevel;
import io.corefactory.core.research.ResearchService;
import io.corefactory.core.text.Text;
import io.corefactory.paper.energy.DeviceRegistry;
import io.corefactory.paper.energy.PlacementRules;
import io.corefactory.paper.friends.FriendAccess;
import io.corefactory.paper.machine.MachineStore;
import io.corefactory.paper.research.ResearchHints;
import io.corefactory.paper.turret.TurretRegistry;

import java.util.List;
import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * Everything that touches an artillery piece in the world: set down, switched
 * on or off, and broken.
 *
 * <p>A piece may be taller than one block, so placement also needs the air
 * above the spot to be free.
 */
public final class ArtilleryListener implements Listener {

    private final CoreFactoryCore core;
    private final ArtilleryService service;
    /**
     * This and the next two registries are read only by occupied, apart from machines, which
     * onInteract also uses to skip clicks on a machine block.
     */
    private final DeviceRegistry devices;
    private final MachineStore machines;
    private final TurretRegistry turrets;
    private final ResearchService research;
    private final FriendAccess friends;

    public ArtilleryListener(
            CoreFactoryCore core,
            ArtilleryService service,
            DeviceRegistry devices,
            MachineStore machines,
            TurretRegistry turrets,
            ResearchService research,
            FriendAccess friends) {
        this.core = core;
        this.service = service;
        this.devices = devices;
        this.machines = machines;
        this.turrets = turrets;
        this.research = research;
        this.friends = friends;
    }

    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        service.registry().sweep(event.getChunk());
        service.flights().sweep(event.getChunk());
    }

    @EventHandler
    public void onChunkUnload(ChunkUnloadEvent event) {
        service.registry().unloaded(event.getChunk());
    }

    /** Places a piece against the face of the block the player clicked. */
    @EventHandler(ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        // Bukkit fires this event once per hand, so the off-hand call is ignored to avoid placing
        // twice.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        ItemStack held = event.getItem();
        Block clicked = event.getClickedBlock();
        // The level is empty when nothing is held, when the item carries no component id, or when
        // that id names no artillery level.
        Optional<ArtilleryLevel> level = held == null
                ? Optional.empty()
                : core.items().componentId(held).flatMap(ArtilleryIds::levelOfItem);
        // A click on a machine returns without cancelling, so the machine's own handling still
        // sees the event.
        if (clicked == null || level.isEmpty() || machines.at(clicked.getLocation()).isPresent()) {
            return;
        }

        // Cancelling before any refusal keeps the item's normal use from happening even when
        // placement is refused.
        event.setCancelled(true);
        event.setUseItemInHand(Event.Result.DENY);
        Player player = event.getPlayer();
        // With no reported face the piece goes on top of the clicked block.
        Block target = clicked.getRelative(event.getBlockFace() == null ? BlockFace.UP : event.getBlockFace());
        Location spot = target.getLocation();
        String itemId = ArtilleryIds.itemOf(level.get());

        Optional<PlacementRules.Refusal> refusal = PlacementRules.before(
                core.isDisabledWorld(target.getWorld()),
                target.getType().isAir(),
                occupied(spot),
                research.isUnlocked(player.getUniqueId(), itemId));
        if (refusal.isPresent()) {
            refuse(player, itemId, refusal.get());
            return;
        }

        // One block is already known to be air, so only the extra rows are checked: a height of
        // 2.5 gives ceil 3, minus 1, so 2 blocks above; a height of 1.0 gives 0 and the loop is
        // skipped.
        int above = (int) Math.ceil(service.settings().heightOf(level.get())) - 1;
        for (int i = 1; i <= above; i++) {
            Block block = target.getRelative(0, i, 0);
            if (!block.getType().isAir() || occupied(block.getLocation())) {
                player.sendMessage(Text.parse(
                        "&cThis piece is taller than one block: the air above the spot must be free."));
                return;
            }
        }

        // A one-item copy stands in for the placed block in the event while the stack in hand is
        // left untouched.
        ItemStack one = held.clone();
        one.setAmount(1);
        BlockState replaced = target.getState();
        // Calling a real BlockPlaceEvent lets other plugins veto the spot; any cancellation is
        // reported as PROTECTED.
        BlockPlaceEvent check = new BlockPlaceEvent(target, replaced, clicked, one, player, true, EquipmentSlot.HAND);
        Bukkit.getPluginManager().callEvent(check);
        if (check.isCancelled()) {
            refuse(player, itemId, PlacementRules.Refusal.PROTECTED);
            return;
        }

        service.place(spot, player.getUniqueId(), level.get());
        // Creative players keep the item.
        if (player.getGameMode() != GameMode.CREATIVE) {
            take(player);
        }
        player.swingMainHand();
    }

    /** Nothing is placed over a piece. */
    @EventHandler(ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        // Refuses any block placed on a location the piece registry holds.
        if (service.registry().at(event.getBlockPlaced().getLocation()).isEmpty()) {
            return;
        }
        event.setCancelled(true);
        event.getPlayer().sendMessage(Text.parse("&cThat block belongs to the artillery."));
    }

    /** Right click: switch on or off. Only the owner or a friend of the owner may. */
    @EventHandler
    public void onInteractEntity(PlayerInteractEntityEvent event) {
        Optional<ArtilleryDevice> found = service.registry().byInteraction(event.getRightClicked().getUniqueId());
        if (found.isEmpty()) {
            return;
        }
        // Both hands' events are cancelled, but only the main hand toggles, so one click never
        // flips the piece twice.
        event.setCancelled(true);
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        Player player = event.getPlayer();
        ArtilleryDevice device = found.get();
        if (!friends.mayUse(device.owner(), player.getUniqueId())) {
            player.sendMessage(Text.parse("&cOnly the owner or a friend of the owner can switch this piece."));
            return;
        }
        service.setOn(device, !device.on());
        // The message reads device.on() after setOn, so it reports the state the device holds once
        // setOn returns.
        player.sendMessage(Text.parse(device.on()
                ? "&aThe piece is switched on."
                : "&7The piece is switched off."));
    }

    /** Left click: the piece comes apart and drops its items. Only the owner or a friend of the owner may. */
    @EventHandler(ignoreCancelled = true)
    public void onDamage(EntityDamageByEntityEvent event) {
        // Only a player hitting an Interaction entity can break a piece.
        if (!(event.getDamager() instanceof Player player) || !(event.getEntity() instanceof Interaction)) {
            return;
        }
        Optional<ArtilleryDevice> found = service.registry().byInteraction(event.getEntity().getUniqueId());
        if (found.isEmpty()) {
            return;
        }
        // Cancelling keeps the hit from damaging the Interaction entity itself.
        event.setCancelled(true);
        breakPiece(found.get(), player);
    }

    private void breakPiece(ArtilleryDevice device, Player player) {
        if (!friends.mayUse(device.owner(), player.getUniqueId())) {
            player.sendMessage(Text.parse("&cOnly the owner or a friend of the owner can break this piece."));
            return;
        }
        // Without a block location there is no block to test against protection, so nothing
        // happens.
        Location block = service.registry().blockOf(device);
        if (block == null) {
            return;
        }
        BlockBreakEvent event = new BlockBreakEvent(block.getBlock(), player);
        Bukkit.getPluginManager().callEvent(event);
        // The device is looked up again by id, because it may no longer be registered by the time
        // the break event returns.
        if (event.isCancelled() || service.registry().byId(device.id()).isEmpty()) {
            return;
        }

        // Removal happens in every game mode; only the drops are withheld in creative.
        List<ItemStack> drops = service.remove(device);
        if (player.getGameMode() != GameMode.CREATIVE) {
            for (ItemStack item : drops) {
                // Items spawn from the centre of the piece's block.
                block.getWorld().dropItemNaturally(block.clone().add(0.5, 0.5, 0.5), item);
            }
        }
    }

    /** Whether any artillery piece, center, device, machine or turret already holds {@code at}. */
    private boolean occupied(Location at) {
        // The checks run in order and stop at the first registry that holds the spot.
        return service.registry().at(at).isPresent()
                || service.centers().at(at).isPresent()
                || devices.at(at).isPresent()
                || machines.at(at).isPresent()
                || turrets.at(at).isPresent();
    }

    private void refuse(Player player, String itemId, PlacementRules.Refusal refusal) {
        switch (refusal) {
            case DISABLED_WORLD -> player.sendMessage(core.messages().get("disabled-world"));
            case NOT_AIR -> player.sendMessage(Text.parse(
                    "&cThat spot is taken: the block beside the face you aim at must be air."));
            case OCCUPIED -> player.sendMessage(Text.parse("&cA device already stands there."));
            // When no research node is found for the item, the player gets no message.
            case LOCKED -> research.nodeFor(player.getUniqueId(), itemId)
                    .ifPresent(node -> player.sendMessage(ResearchHints.requires(node)));
            case PROTECTED -> player.sendMessage(Text.parse("&cThis spot is protected."));
        }
    }

    private static void take(Player player) {
        ItemStack inHand = player.getInventory().getItemInMainHand();
        // This reads the live main-hand stack: a last item clears the slot, and a larger stack is
        // decremented in place.
        if (inHand.getAmount() <= 1) {
            player.getInventory().setItemInMainHand(null);
        } else {
            inHand.setAmount(inHand.getAmount() - 1);
        }
    }
}
