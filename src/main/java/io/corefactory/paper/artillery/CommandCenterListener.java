/*
 * Wires command centers into Bukkit events: chunk loads and unloads are forwarded to the center
 * registry, and a main-hand right-click with the command-center item places a center against the
 * clicked face. Placement first passes PlacementRules and then a synthetic BlockPlaceEvent, so
 * protection plugins can veto it. Center blocks, blocks covered by a center's wall, and the wall
 * entities are shielded from placement, breaking, hanging removal and damage. The center's
 * Interaction entity opens the main dialog when right-clicked and breaks the center when hit, both
 * only for the owner or a friend, and entity clicks are left alone while the player is targeting.
 */
package io.corefactory.paper.artillery;

import io.corefactory.core.CoreFactoryCore;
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
import org.bukkit.event.hanging.HangingBreakEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * The command center's Bukkit wiring: placement, the protection of its
 * blocks and wall entities, the chunk lifecycle, breaking, and the menu
 * opening.
 */
public final class CommandCenterListener implements Listener {

    private final CoreFactoryCore core;
    private final CommandCenterService service;
    /**
     * The device, machine and turret registries are consulted only by occupied, to keep a center
     * from sharing a block with any of them.
     */
    private final DeviceRegistry devices;
    private final MachineStore machines;
    private final TurretRegistry turrets;
    private final ResearchService research;
    private final CommandCenterDialogs dialogs;
    /**
     * Only asked whether a player is currently targeting, so entity clicks can be left to that
     * mode.
     */
    private final ListeningMode targeting;
    private final FriendAccess friends;

    public CommandCenterListener(CoreFactoryCore core,
                                 CommandCenterService service,
                                 DeviceRegistry devices,
                                 MachineStore machines,
                                 TurretRegistry turrets,
                                 ResearchService research,
                                 CommandCenterDialogs dialogs,
                                 ListeningMode targeting,
                                 FriendAccess friends) {
        this.core = core;
        this.service = service;
        this.devices = devices;
        this.machines = machines;
        this.turrets = turrets;
        this.research = research;
        this.dialogs = dialogs;
        this.targeting = targeting;
        this.friends = friends;
    }

    // ---------------------------------------------------------- chunk lifecycle

    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        service.centers().sweep(event.getChunk());
    }

    @EventHandler
    public void onChunkUnload(ChunkUnloadEvent event) {
        service.centers().unloaded(event.getChunk());
    }

    // --------------------------------------------------------------- placement

    /** Place a command centre against the face of the clicked block. */
    @EventHandler(ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        // Only main-hand clicks on a block are handled, so the matching off-hand event cannot
        // place a second center.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK
                || event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        ItemStack held = event.getItem();
        Block clicked = event.getClickedBlock();
        // The held item counts as a command center only when its component id passes
        // ArtilleryIds.isCommandCenter.
        boolean isCenter = held != null
                && core.items().componentId(held)
                        .filter(ArtilleryIds::isCommandCenter).isPresent();
        // Clicking a machine block with the item is left untouched, so the machine's own click
        // handling still runs.
        if (clicked == null || !isCenter
                || machines.at(clicked.getLocation()).isPresent()) return;

        // Our item: nothing else may act on it.
        event.setCancelled(true);
        // Denying the held item's use stops the item itself from doing anything on this click as
        // well.
        event.setUseItemInHand(Event.Result.DENY);
        Player player = event.getPlayer();

        // The center goes into the neighbour on the clicked face, or the block above when no face
        // is reported.
        Block target = clicked.getRelative(
                event.getBlockFace() == null ? BlockFace.UP : event.getBlockFace());
        Location spot = target.getLocation();
        String itemId = "command_center";

        // Refusals are checked before the protection event: disabled world, non-air target, an
        // existing device, then missing research.
        Optional<PlacementRules.Refusal> refusal = PlacementRules.before(
                core.isDisabledWorld(target.getWorld()),
                target.getType().isAir(),
                occupied(spot),
                research.isUnlocked(player.getUniqueId(), itemId));
        if (refusal.isPresent()) {
            refuse(player, itemId, refusal.get());
            return;
        }

        // A one-item copy is handed to the synthetic event, so the stack actually held is not
        // changed by it.
        ItemStack one = held.clone();
        one.setAmount(1);
        BlockState replaced = target.getState();
        // The synthetic event is built with canBuild true and goes through every listener; if any
        // cancels it, the spot is reported as protected.
        BlockPlaceEvent check = new BlockPlaceEvent(target, replaced, clicked,
                one, player, true, EquipmentSlot.HAND);
        Bukkit.getPluginManager().callEvent(check);
        if (check.isCancelled()) {
            refuse(player, itemId, PlacementRules.Refusal.PROTECTED);
            return;
        }

        // The item is taken only after the service places the center, and never in creative mode.
        service.place(spot, player.getUniqueId());
        if (player.getGameMode() != GameMode.CREATIVE) take(player);
        player.swingMainHand();
    }

    /** No other block may be placed on a command center's block or its wall. */
    @EventHandler(ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        // Both the center's own block and any block its wall covers are refused.
        Location at = event.getBlockPlaced().getLocation();
        if (service.centers().at(at).isEmpty()
                && !service.centers().wallCovers(at)) {
            return;
        }
        event.setCancelled(true);
        event.getPlayer().sendMessage(Text.parse(
                "&cThat block belongs to the artillery command center."));
    }

    // ---------------------------------------------------------- block breaking

    /** Blocks covered by a command center's wall cannot be broken. */
    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        // Only wall-covered blocks are cancelled here; the handler does not ignore cancelled
        // events, so it runs on those as well.
        if (service.centers().wallCovers(event.getBlock().getLocation())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onHangingBreak(HangingBreakEvent event) {
        if (service.centers().isWallEntity(event.getEntity())) {
            event.setCancelled(true);
        }
    }

    // ----------------------------------------------------------------- clicks.

    @EventHandler
    public void onInteractEntity(PlayerInteractEntityEvent event) {
        // While targeting, clicks belong to the targeting mode.
        if (targeting.isTargeting(event.getPlayer().getUniqueId())) return;

        // Wall entities swallow clicks, so nothing else can act on them.
        if (service.centers().isWallEntity(event.getRightClicked())) {
            event.setCancelled(true);
            return;
        }
        Optional<CommandCenter> found = service.centers()
                .byInteraction(event.getRightClicked().getUniqueId());
        if (found.isEmpty()) return;

        // Cancelled for both hands, but only the main hand opens the dialog, so one click opens
        // one menu.
        event.setCancelled(true);
        if (event.getHand() != EquipmentSlot.HAND) return;

        Player player = event.getPlayer();
        CommandCenter center = found.get();
        // Use is limited to the owner or the owner's friends as judged by FriendAccess.
        if (!friends.mayUse(center.owner(), player.getUniqueId())) {
            player.sendMessage(Text.parse(
                    "&cOnly the owner or a friend of the owner can use this command center."));
            return;
        }
        dialogs.main(player, center);
    }

    // -------------------------------------------------------------- breaking

    @EventHandler(ignoreCancelled = true)
    public void onDamage(EntityDamageByEntityEvent event) {
        // The wall entities cannot be damaged.
        if (service.centers().isWallEntity(event.getEntity())) {
            event.setCancelled(true);
            return;
        }
        // Breaking needs a player hitting an Interaction entity; anything else falls through
        // unchanged.
        if (!(event.getDamager() instanceof Player player)
                || !(event.getEntity() instanceof Interaction)) {
            return;
        }
        Optional<CommandCenter> found = service.centers()
                .byInteraction(event.getEntity().getUniqueId());
        if (found.isEmpty()) return;

        event.setCancelled(true);
        breakCenter(found.get(), player);
    }

    /**
     * Access is checked first; the center's block is then offered to other plugins as a
     * BlockBreakEvent, and only if that goes through is the center removed.
     */
    private void breakCenter(CommandCenter center, Player player) {
        if (!friends.mayUse(center.owner(), player.getUniqueId())) {
            player.sendMessage(Text.parse(
                    "&cOnly the owner or a friend of the owner can break this command center."));
            return;
        }
        Location block = service.centers().blockOf(center);
        // With no block location known for the center, nothing happens.
        if (block == null) return;

        BlockBreakEvent event = new BlockBreakEvent(block.getBlock(), player);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return;
        // The registry is checked again after the event, so a center gone by then is not removed a
        // second time.
        if (service.centers().byId(center.id()).isEmpty()) return;

        // Removal returns the drops; creative players get nothing, everyone else gets them dropped
        // from the block's centre, half a block in on each axis.
        List<ItemStack> drops = service.remove(center);
        if (player.getGameMode() != GameMode.CREATIVE) {
            for (ItemStack item : drops) {
                block.getWorld().dropItemNaturally(block.clone().add(0.5, 0.5, 0.5), item);
            }
        }
    }

    // ---------------------------------------------------------------- helpers

    private boolean occupied(Location at) {
        // A spot is occupied if any of the five registries has something there.
        return service.centers().at(at).isPresent()
                || service.artillery().registry().at(at).isPresent()
                || devices.at(at).isPresent()
                || machines.at(at).isPresent()
                || turrets.at(at).isPresent();
    }

    private void refuse(Player player, String itemId,
                        PlacementRules.Refusal refusal) {
        // Each refusal gets its own message; LOCKED sends a research hint only when a research
        // node exists for the item.
        switch (refusal) {
            case DISABLED_WORLD ->
                    player.sendMessage(core.messages().get("disabled-world"));
            case NOT_AIR -> player.sendMessage(Text.parse(
                    "&cThat spot is taken: the block beside the face you aim at must be air."));
            case OCCUPIED -> player.sendMessage(Text.parse(
                    "&cA device already stands there."));
            case LOCKED -> research.nodeFor(player.getUniqueId(), itemId)
                    .ifPresent(node -> player.sendMessage(
                            ResearchHints.requires(node)));
            case PROTECTED -> player.sendMessage(Text.parse(
                    "&cThis spot is protected."));
            default -> { }
        }
    }

    /**
     * Reads the main hand again at placement time: a stack of one or fewer is cleared, a larger
     * one loses one item.
     */
    private static void take(Player player) {
        ItemStack inHand = player.getInventory().getItemInMainHand();
        if (inHand.getAmount() <= 1) {
            player.getInventory().setItemInMainHand(null);
        } else {
            inHand.setAmount(inHand.getAmount() - 1);
        }
    }
}
