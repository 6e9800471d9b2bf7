package io.corefactory.paper.listener;

import io.corefactory.core.CoreFactoryCore;
import io.corefactory.core.item.PlaceableItems;
import io.corefactory.core.text.Text;

import java.util.Optional;
import java.util.function.Predicate;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockDispenseEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * Keeps CoreFactory items from being placed as blocks, or dispensed, where they are not meant
 * to be.
 *
 * <p>Only stacks that {@link PlaceableItems} recognises as CoreFactory items are answered for;
 * every other item is left alone.</p>
 */
public final class PlaceableItemGuard implements Listener {

    private final CoreFactoryCore core;
    private final Predicate<String> machine;

    /**
     * @param core the item factory, which names what a stack is
     * @param machine whether a machine id belongs to this deployment
     */
    public PlaceableItemGuard(final CoreFactoryCore core, final Predicate<String> machine) {
        this.core = core;
        this.machine = machine;
    }

    // The decision lives in PlaceableItems; this listener unwraps its events to plain values
    // and acts on the answer.

    /**
     * Cancels placing a CoreFactory item that {@link PlaceableItems} does not allow, and a
     * device component placed from the off hand.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onPlace(final BlockPlaceEvent event) {
        // This runs at LOWEST, so the cancel lands before PlacementListener, which ignores
        // cancelled events and so never registers a refused item.
        final Optional<PlaceableItems.Identity> identity = PlaceableItems.identityOf(core.items(), event.getItemInHand());
        if (identity.isEmpty()) {
            return;
        }
        // Only a component whose id is a device is bound to the main hand. Other kinds may be
        // placed from either hand.
        final boolean device = identity.get().kind() == PlaceableItems.Kind.COMPONENT
                && PlaceableItems.isDevice(identity.get().id());
        final boolean mainHand = event.getHand() == EquipmentSlot.HAND;
        // For example, an allowed device component placed from the off hand is still cancelled.
        if (PlaceableItems.allowed(identity.get().kind(), identity.get().id(), machine)
                && (mainHand || !device)) {
            return;
        }
        event.setCancelled(true);
        event.getPlayer().sendMessage(Text.parse("&cThis item cannot be placed."));
    }

    /**
     * Stops a dispenser from dispensing a block-form CoreFactory stack.
     */
    @EventHandler(ignoreCancelled = true)
    public void onDispense(final BlockDispenseEvent event) {
        final ItemStack item = event.getItem();
        // Only block-form stacks are stopped. A CoreFactory item that is not a block dispenses
        // normally.
        if (item.getType().isBlock() && PlaceableItems.identityOf(core.items(), item).isPresent()) {
            event.setCancelled(true);
        }
    }
}
