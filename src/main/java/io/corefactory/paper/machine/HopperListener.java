package io.corefactory.paper.machine;

import io.corefactory.core.CoreFactoryCore;
import io.corefactory.core.process.ItemRef;
import io.corefactory.core.process.ProcessDefinition;
import io.corefactory.paper.hook.ContainerProtection;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;

import org.bukkit.Material;
import org.bukkit.block.BlockState;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/** Hopper moves into and out of placed machines. Items go into a machine's slots by their role there;
 *  items without a role may leave. A refused move is cancelled; an allowed one is carried out here and the
 *  event's item is cleared. Every move of a machine with pending menu work is cancelled. */
public final class HopperListener implements Listener {

    private final CoreFactoryCore core;
    private final MachineStore store;
    private final ItemRefs refs;
    private final ContainerProtection containers;

    public HopperListener(CoreFactoryCore core, MachineStore store, ContainerProtection containers) {
        this.core = core;
        this.store = store;
        this.refs = new ItemRefs(core);
        this.containers = containers;
    }

    /**
     * Moves already cancelled by another listener are left alone.
     */
    @EventHandler(ignoreCancelled = true)
    public void onMove(InventoryMoveItemEvent event) {
        PlacedMachine from = labOf(event.getSource());
        PlacedMachine to = labOf(event.getDestination());
        if (from == null && to == null) return; // no machine takes part in the move
        // a machine with pending menu work refuses every hopper move
        if ((from != null && from.menu().hasPending()) || (to != null && to.menu().hasPending())) {
            event.setCancelled(true);
            return;
        }
        ItemStack moving = event.getItem();
        // With no source machine the destination is a machine. A move out of a machine goes to a
        // machine or a plain container.
        boolean moved = from == null ? intoLab(to, moving) : outOfLab(from, to, event.getDestination(), moving);
        // The transfer was already made here; an air item leaves nothing for the event's own move.
        if (moved) event.setItem(new ItemStack(Material.AIR));
        else event.setCancelled(true);
    }

    /** A move into a machine: refused unless the item has a role and a slot for it, then placed there. */
    private boolean intoLab(PlacedMachine to, ItemStack moving) {
        Optional<ItemRef> ref = refs.of(moving);
        Optional<Inventory> held = to.menu().barrel().inventory();
        if (ref.isEmpty() || held.isEmpty()) return false; // unknown item or no barrel inventory
        Optional<MachineSlots.Role> role = roleFor(to, ref.get());
        OptionalInt slot = role.isPresent() ? slotFor(to, held.get(), role.get(), ref.get()) : OptionalInt.empty();
        if (HopperRules.intake(role, slot.isPresent()) == HopperRules.Action.REFUSE) return false;
        // The inventory is re-read through the supplier each time the slot is used.
        BarrelSlot target = new BarrelSlot(() -> to.menu().barrel().inventory(), refs, slot.getAsInt());
        return HopperTransfer.placeOne(moving.getAmount(), target, ref.get(), refs.limit(ref.get()));
    }

    /** A move out of a machine: only items without a role there, into another machine's slot or a slot of a
     *  plain container. */
    private boolean outOfLab(PlacedMachine from, PlacedMachine to, Inventory destination, ItemStack moving) {
        Optional<ItemRef> ref = refs.of(moving);
        // Items with an input or fuel role in the source never leave by hopper.
        if (ref.isEmpty() || roleFor(from, ref.get()).isPresent()) return false;
        boolean product = HopperRules.isProduct(ref.get(), productsOf(from));
        BarrelSlot target = to == null ? null : targetSlot(to, ref.get());
        OptionalInt plain = to == null ? plainSlot(destination, ref.get()) : OptionalInt.empty();
        boolean takes = target != null || plain.isPresent();
        if (HopperRules.outflow(product, takes) == HopperRules.Action.REFUSE) return false;
        // a plain destination container must be permitted by the container protection
        if (to == null && !containers.permits(destination.getLocation(), null)) return false;
        BarrelSlot slot = target != null ? target
                : new BarrelSlot(() -> Optional.of(destination), refs, plain.getAsInt());
        return HopperTransfer.placeOne(moving.getAmount(), slot, ref.get(), refs.limit(ref.get()));
    }

    private BarrelSlot targetSlot(PlacedMachine to, ItemRef ref) {
        Optional<Inventory> held = to.menu().barrel().inventory();
        // The role is looked up in the destination machine, not the source.
        Optional<MachineSlots.Role> role = held.isPresent() ? roleFor(to, ref) : Optional.empty();
        OptionalInt slot = role.isPresent() ? slotFor(to, held.get(), role.get(), ref) : OptionalInt.empty();
        return slot.isPresent()
                ? new BarrelSlot(() -> to.menu().barrel().inventory(), refs, slot.getAsInt())
                : null;
    }

    private List<ProcessDefinition> productsOf(PlacedMachine machine) {
        return core.processes().processesFor(machine.machine().id());
    }

    /** The role an item has in this machine: input or fuel, as its menu accepts it. */
    private static Optional<MachineSlots.Role> roleFor(PlacedMachine machine, ItemRef item) {
        MachineMenu menu = machine.menu();
        return HopperRules.roleOf(ref -> menu.accepts(ref, MachineLayout.Kind.INPUT),
                ref -> menu.accepts(ref, MachineLayout.Kind.FUEL), item);
    }

    /** The inventory index of the slot of the given role that should take the item, chosen from the slots'
     *  current contents and the item's stack limit. */
    private OptionalInt slotFor(PlacedMachine machine, Inventory held, MachineSlots.Role role, ItemRef item) {
        List<Integer> indexes = machine.menu().slots().indexes(role).stream()
                .filter(slotIndex -> Barrel.has(held, slotIndex)).toList();
        List<ItemRef> refsHeld = new ArrayList<>();
        List<Integer> counts = new ArrayList<>();
        for (int index : indexes) {
            ItemStack stack = Barrel.itemAt(held, index);
            refsHeld.add(refs.of(stack).orElse(null));
            // Unreadable items count as no ref, and empty stacks count as 0.
            counts.add(ItemRefs.isEmpty(stack) ? 0 : stack.getAmount());
        }
        // Fuel slots ignore the machine's processes; input slots are chosen with them in view.
        OptionalInt position = role == MachineSlots.Role.FUEL
                ? HopperRules.insertionSlot(refsHeld, counts, item, refs.limit(item))
                : HopperRules.insertionSlot(refsHeld, counts, item, refs.limit(item), productsOf(machine));
        // The chosen position is mapped back to an inventory index. For example, indexes [3, 5, 7]
        // with position 1 gives 5.
        return position.isPresent() ? OptionalInt.of(indexes.get(position.getAsInt())) : OptionalInt.empty();
    }

    /** The slot of a plain container that should take the item, chosen from all of its contents. */
    private OptionalInt plainSlot(Inventory inventory, ItemRef item) {
        List<ItemRef> refsHeld = new ArrayList<>();
        List<Integer> counts = new ArrayList<>();
        for (ItemStack stack : inventory.getContents()) {
            refsHeld.add(refs.of(stack).orElse(null));
            counts.add(ItemRefs.isEmpty(stack) ? 0 : stack.getAmount());
        }
        return HopperRules.insertionSlot(refsHeld, counts, item, refs.limit(item));
    }

    private PlacedMachine labOf(Inventory inventory) {
        InventoryHolder holder = inventory.getHolder();
        // Only block-state holders can be machines; any other holder gives null.
        return holder instanceof BlockState state ? store.at(state.getLocation()).orElse(null) : null;
    }
}
