package io.corefactory.paper.machine;

import io.corefactory.core.CoreFactoryCore;
import io.corefactory.core.device.Footprint;
import io.corefactory.core.text.Text;
import io.corefactory.paper.device.DevicePart;

import java.util.List;
import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * Interactions with placed machines through their interaction entities. A right-click opens the
 * menu; a sneaking right-click with a block held places the block on the aimed face by hand; a hit
 * breaks the machine. Pure decisions live in {@link ClickDecision} and {@link InteractionRoute}.
 */
public final class MachineInteractions implements Listener {

    private final MachineStore store;
    private final MachineListener machines;
    private final HandPlacement hands;

    public MachineInteractions(CoreFactoryCore items, MachineStore store, MachineListener machines) {
        this.store = store;
        this.machines = machines;
        this.hands = new HandPlacement(items);
    }

    @EventHandler(ignoreCancelled = true)
    public void onInteractEntity(PlayerInteractEntityEvent event) {
        // This event is always a right-click, so only the hand decides the route.
        InteractionRoute route = InteractionRoute.of(InteractionRoute.Click.RIGHT,
                event.getHand() == EquipmentSlot.HAND);
        if (route != InteractionRoute.OPEN) {
            return; // off-hand plays no action
        }
        Optional<PlacedMachine> found = machineOf(event.getRightClicked());
        if (found.isEmpty()) {
            return;
        }
        Player player = event.getPlayer();
        ItemStack held = player.getInventory().getItemInMainHand();
        Block block = found.get().block().getBlock();
        ClickDecision.Held kind = hands.heldKind(held);
        // The face is only looked up when sneaking with a block. Otherwise ClickDecision sees no
        // face.
        Optional<BlockFace> face = player.isSneaking() && kind == ClickDecision.Held.BLOCK
                ? hands.aimedFace(player, block) : Optional.empty();
        // The block next to the machine on the aimed face must be free to place into.
        boolean free = face.isPresent() && HandPlacement.free(block.getRelative(face.get()));
        switch (ClickDecision.of(player.isSneaking(), kind, face.isPresent(), free)) {
            case OPEN_MENU -> {
                // The event is cancelled only when openMenu reports true. Otherwise the
                // interaction goes on as usual.
                if (machines.openMenu(found.get(), player, held)) {
                    event.setCancelled(true);
                }
            }
            case PLACE_BY_HAND -> {
                hands.place(player, block, face.get(), held);
                event.setCancelled(true);
            }
            case PASS_THROUGH -> {
                // Only a held block gets the no-room message. Other items pass through silently.
                if (kind == ClickDecision.Held.BLOCK) {
                    player.sendMessage(Text.parse("&cThere is no room to place that block here."));
                }
            }
            default -> {}
        }
    }

    /** A player's hit on a machine's interaction entity breaks the whole machine. */
    @EventHandler(ignoreCancelled = true)
    public void onDamage(EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof Player player)) {
            return;
        }
        Optional<PlacedMachine> found = machineOf(event.getEntity());
        if (found.isEmpty()) {
            return;
        }
        // The event is cancelled before the break check, so the entity takes no damage even when
        // the break is denied.
        event.setCancelled(true);
        breakMachine(found.get(), player);
    }

    /** Removes the machine through the store, dropping it unless the player is in creative mode. */
    private void breakMachine(PlacedMachine machine, Player player) {
        int height = Footprint.heightOf(machine.machine().id());
        // Every footprint block is checked before anything is removed. A single denial leaves the
        // machine whole.
        if (!checkBreak(DevicePart.blocksOf(machine.block(), height), player)) {
            return; // a listener denied one of the footprint breaks
        }
        // The second argument drops the machine for every mode except creative.
        store.remove(machine, player.getGameMode() != GameMode.CREATIVE);
        Block origin = machine.block().getBlock();
        // The origin block is set to air only if no machine is left registered there after the
        // removal.
        if (store.at(machine.block()).isEmpty()) {
            origin.setType(Material.AIR);
        }
    }

    /**
     * Fires a break event for each footprint block, so protection plugins can deny the break of any
     * of them.
     */
    private boolean checkBreak(List<Location> blocks, Player player) {
        // holdBreaks is set around the synthetic break events and reset in finally, even on an
        // early return or an exception from a listener.
        machines.holdBreaks(true);
        try {
            for (Location location : blocks) {
                BlockBreakEvent denial = new BlockBreakEvent(location.getBlock(), player);
                Bukkit.getPluginManager().callEvent(denial);
                if (denial.isCancelled()) {
                    // The loop stops at the first denial, so later footprint blocks get no event.
                    return false;
                }
            }
            return true;
        } finally {
            machines.holdBreaks(false);
        }
    }

    /** The machine an interaction entity belongs to, if it is this entity that sits at its block. */
    private Optional<PlacedMachine> machineOf(Entity entity) {
        if (!(entity instanceof Interaction)) {
            return Optional.empty();
        }
        // Matching the UUID means another Interaction entity at the same location does not count
        // as the machine's.
        return store.at(entity.getLocation()).filter(placed -> entity.getUniqueId().equals(placed.interaction()));
    }
}
