/*
 * Bukkit events reach the energy devices here: chunk loads and unloads go to the registry's sweep
 * and reference release, a quit clears the player's half-made wire, and closing a generator menu
 * returns its fuel slot. A right-click on a device's interaction entity either steps the player's
 * wire selection in EnergyService and reports the verdict, or opens a generator's fuel menu. A hit
 * on that entity first fires a block-break event for each block the device fills. Only if none is
 * cancelled does EnergyService remove the device and the registry list what it drops.
 */
package io.corefactory.paper.energy;

import io.corefactory.core.CoreFactoryCore;
import io.corefactory.core.energy.EnergyTable;
import io.corefactory.core.text.Text;
import io.corefactory.paper.device.DevicePart;
import io.corefactory.paper.logistics.LogisticsIds;

import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * What a player does to a placed energy device: runs a wire with the energy wire in hand,
 * opens a generator's fuel menu, or breaks the device; plus the chunk and quit upkeep.
 */
public final class DeviceListener implements Listener {

    private final CoreFactoryCore core;
    private final DeviceRegistry devices;
    private final EnergyService energy;

    public DeviceListener(CoreFactoryCore core, DeviceRegistry devices, EnergyService energy) {
        this.core = core;
        this.devices = devices;
        this.energy = energy;
    }

    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        // Marked entities in the incoming chunk that no registered device references are removed
        // as the chunk loads.
        devices.sweep(event.getChunk());
    }

    @EventHandler
    public void onChunkUnload(ChunkUnloadEvent event) {
        devices.unloaded(event.getChunk());
    }

    /** A half-made wire does not outlive its player's session. */
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        energy.forgetPlayer(event.getPlayer().getUniqueId());
    }

    /** The last viewer closing a generator's menu hands the fuel slot to the generator. */
    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        // A viewer count of one still passes, so the fuel is handed over when the player closing
        // the menu is the only one listed; with other viewers left, absorb waits.
        if (event.getInventory().getHolder() instanceof GeneratorMenu menu && event.getInventory().getViewers().size() <= 1) {
            menu.absorb();
        }
    }

    /** Wires with the energy wire in hand; otherwise opens a generator's menu. */
    @EventHandler
    public void onInteractEntity(PlayerInteractEntityEvent event) {
        // Clicks on entities that are not a device's interaction return before any cancelling,
        // leaving them to other handlers.
        Optional<EnergyDevice> found = devices.byInteraction(event.getRightClicked().getUniqueId());
        if (found.isEmpty()) return;
        Player player = event.getPlayer();
        // Null when the main-hand item has no component id.
        String held = core.items().componentId(player.getInventory().getItemInMainHand()).orElse(null);
        // Sneaking with a side-aiming tool leaves the click to that tool.
        if (player.isSneaking() && event.getHand() == EquipmentSlot.HAND && LogisticsIds.takesSideAim(held)) return;
        // The click is cancelled for both hands but only the main-hand event acts, so one click
        // wires or opens a menu once rather than twice.
        event.setCancelled(true);
        if (event.getHand() != EquipmentSlot.HAND) return;
        EnergyDevice device = found.get();
        if (EnergyService.WIRE_ITEM.equals(held)) {
            // The sneak state goes to clickWire, and the verdict it returns becomes the chat
            // message built in tell.
            tell(player, energy.clickWire(player.getUniqueId(), device, player.isSneaking()), device);
        } else if (device instanceof GeneratorDevice generator) {
            // A pylon or accumulator clicked without the wire gets nothing beyond the cancelled
            // click.
            generator.menu().open(player);
        }
    }

    /** Hitting a device's interaction breaks it, once protection allows every block it fills. */
    @EventHandler(ignoreCancelled = true)
    public void onDamage(EntityDamageByEntityEvent event) {
        // Only a player striking an interaction entity counts; once a device is found, the damage
        // itself is always cancelled.
        if (!(event.getDamager() instanceof Player player) || !(event.getEntity() instanceof Interaction)) return;
        Optional<EnergyDevice> found = devices.byInteraction(event.getEntity().getUniqueId());
        if (found.isEmpty()) return;
        event.setCancelled(true);
        EnergyDevice device = found.get();
        Location block = device.block();
        // Each block the device fills gets its own BlockBreakEvent for this player, so a
        // protection plugin guarding either block of a two-block device stops the break; the first
        // cancelled check returns before anything is removed.
        for (Location cell : DevicePart.blocksOf(block, device.height())) {
            BlockBreakEvent check = new BlockBreakEvent(cell.getBlock(), player);
            Bukkit.getPluginManager().callEvent(check);
            if (check.isCancelled()) return;
        }
        // Items drop only when removeDevice reports a removal, the player is not in creative mode
        // and the world is still there, at the centre of the base block.
        if (energy.removeDevice(device) && player.getGameMode() != GameMode.CREATIVE && block.getWorld() != null) {
            for (ItemStack item : devices.drops(device)) {
                block.getWorld().dropItemNaturally(block.clone().add(0.5, 0.5, 0.5), item);
            }
        }
    }

    private void tell(Player player, WireSelection.Result result, EnergyDevice device) {
        // A result with no start device leaves the label empty.
        String start = result.start() == null ? "" : result.start().label();
        String text = switch (result.verdict()) {
            case SELECTED -> "&aWire started at " + start + "&a. Click a second device to finish it, sneak-click to cancel.";
            case CANCELLED -> "&7Wire from " + start + " cancelled.";
            case MADE -> "&aWire made: " + start + " &a- " + energy.label(device) + "&a.";
            case OTHER_WORLD -> "&cThat device is in another world than " + start + "&c.";
            case DUPLICATE -> "&cThese two devices are already wired.";
            case IDLE -> "&7No wire is started.";
            // Refusals take their text from the check; checks with no case of their own fall to
            // the generic line.
            case REFUSED -> switch (result.check()) {
                case NOT_WIRABLE -> "&cAn accumulator takes no wire: it serves the grids whose pylons cover it.";
                case SAME_DEVICE -> "&cA wire needs two different devices.";
                case NO_PYLON -> "&cOne end of a wire must be a pylon.";
                case TOO_LONG -> "&cToo far: a wire spans at most " + EnergyTable.WIRE_MAX_LENGTH + " blocks.";
                default -> "&cNo wire can run here.";
            };
        };
        // The &-prefixed codes in these strings are left for Text.parse to read.
        player.sendMessage(Text.parse(text));
    }
}
