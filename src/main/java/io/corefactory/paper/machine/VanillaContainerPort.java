package io.corefactory.paper.machine;

import io.corefactory.core.logistics.Item;
import io.corefactory.core.logistics.PickRule;
import io.corefactory.core.logistics.Port;
import io.corefactory.core.logistics.PortItems;
import io.corefactory.core.logistics.StorageRules;
import io.corefactory.core.process.ItemRef;
import io.corefactory.core.process.Stack;
import io.corefactory.paper.hook.ContainerProtection;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.DoubleChest;
import org.bukkit.inventory.DoubleChestInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/** The {@link Port} an ordinary storage container offers to a pipe network.
 * Deposits go to the slot {@link StorageRules} picks; withdrawals take from the first slot holding a recognised item.
 * A container that is unloaded or no longer storage refuses both ends. */
public final class VanillaContainerPort implements Port {
    /**
     * The block is kept by world id and coordinates, and every call looks it up again through
     * live().
     */
    private final UUID world;
    private final int x, y, z;
    private final ItemRefs refs;
    private final ContainerProtection protection;
    /** The owners whose claim permissions are checked for depositing and for taking. */
    private final UUID putOwner, takeOwner;

    private VanillaContainerPort(UUID world, int x, int y, int z, ItemRefs refs, ContainerProtection protection,
            UUID putOwner, UUID takeOwner) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.refs = refs;
        this.protection = protection;
        this.putOwner = putOwner;
        this.takeOwner = takeOwner;
    }

    /** @param putOwner the owner checked when depositing here
     * @param takeOwner the owner checked when taking from here */
    public static Optional<VanillaContainerPort> of(Block block, ItemRefs refs, ContainerProtection protection,
            UUID putOwner, UUID takeOwner) {
        Objects.requireNonNull(block, "block");
        // The block must both be a storage kind by name and have a Container state.
        if (!StorageKinds.isStorage(block.getType().name()) || !(block.getState() instanceof Container)) return Optional.empty();
        return Optional.of(new VanillaContainerPort(block.getWorld().getUID(), block.getX(), block.getY(), block.getZ(),
                refs, protection, putOwner, takeOwner));
    }

    @Override
    public boolean accepts(Item item) {
        Optional<Container> container = live();
        if (container.isEmpty() || !permitted(container.get(), putOwner)) return false;
        // Only the claim and the slot choice are checked here; nothing is moved.
        return slotOf(container.get(), PortItems.refOf(item)).isPresent();
    }

    @Override
    public void accept(Item item) {
        ItemRef ref = PortItems.refOf(item);
        // Unlike accepts, each refusal here throws instead of returning false.
        Container container = live().orElseThrow(() -> new IllegalStateException("the container is not loaded: " + item.id()));
        if (!permitted(container, putOwner)) throw new IllegalStateException("a claim protects the container of " + item.id());
        OptionalInt slot = slotOf(container, ref);
        // A missing slot and a failed placement both end in the same exception.
        if (slot.isEmpty() || !HopperTransfer.placeOne(1,
                new StorageSlot(container.getInventory(), refs, slot.getAsInt()), ref, refs.limit(ref)))
            throw new IllegalStateException("the container does not take " + item.id());
    }

    @Override
    public Item peekOutput() {
        Optional<Container> container = live();
        if (container.isEmpty()) return null;
        OptionalInt index = takeableSlot(container.get());
        if (index.isEmpty()) return null;
        // takeableSlot only returns a slot whose ref is not null.
        Item item = PortItems.itemOf(new StorageSlot(container.get().getInventory(), refs, index.getAsInt()).ref());
        // A refusal by the claim shows as no output rather than an exception.
        return PickRule.decide(item, permitted(container.get(), takeOwner)) == PickRule.Verdict.TAKE ? item : null;
    }

    @Override
    public Item takeOutput() {
        // The container not being loaded throws, nothing takeable returns null, and a refused
        // claim throws.
        Container container = live().orElseThrow(() -> new IllegalStateException("the container is not loaded"));
        OptionalInt index = takeableSlot(container);
        if (index.isEmpty()) return null;
        StorageSlot slot = new StorageSlot(container.getInventory(), refs, index.getAsInt());
        ItemRef ref = slot.ref();
        Item item = PortItems.itemOf(ref);
        // This is the same decision peekOutput makes, so a peek and the following take agree.
        if (PickRule.decide(item, permitted(container, takeOwner)) != PickRule.Verdict.TAKE)
            throw new IllegalStateException("a claim protects the container of " + item.id());
        if (!HopperTransfer.takeOne(slot, ref)) throw new IllegalStateException("the container did not give " + item.id());
        return item;
    }

    @Override
    public int storedCount() {
        Optional<Container> container = live();
        if (container.isEmpty()) return 0;
        int count = 0;
        // Every non-empty stack is counted, including items takeableSlot would skip. For example,
        // stacks of 64 and 10 give 74.
        for (ItemStack item : container.get().getInventory().getContents())
            if (!ItemRefs.isEmpty(item)) count += item.getAmount();
        return count;
    }

    /** Whether every block of the container permits {@code who}.
     * A double chest is one {@link Inventory} over two blocks that may lie in different claims, so both halves are checked. */
    private boolean permitted(Container container, UUID who) {
        Inventory inventory = container.getInventory();
        // A double chest inventory with no holder falls through to the container's own location.
        if (inventory instanceof DoubleChestInventory combined && combined.getHolder() != null) {
            DoubleChest chest = combined.getHolder();
            return halfPermits(chest.getLeftSide(), who) && halfPermits(chest.getRightSide(), who);
        }
        return protection.permits(container.getLocation(), who);
    }

    /** One half of a double chest, decided at its block's location. */
    private boolean halfPermits(InventoryHolder half, UUID who) {
        // A null location is passed on, and ContainerProtection decides what that means.
        Location location = half instanceof BlockState state ? state.getLocation() : null; // a holder that is not a BlockState has no location
        return protection.permits(location, who);
    }

    /** The first slot holding a recognised item, {@link OptionalInt#empty()} when there is none. */
    private OptionalInt takeableSlot(Container container) {
        Inventory inventory = container.getInventory();
        for (int index = 0; index < inventory.getSize(); index++)
            if (new StorageSlot(inventory, refs, index).ref() != null) return OptionalInt.of(index);
        return OptionalInt.empty();
    }

    /**
     * This is the slot a deposit of ref goes to. It is empty when the storage kind refuses the ref
     * or StorageRules finds no slot.
     */
    private OptionalInt slotOf(Container container, ItemRef ref) {
        // Some storage kinds refuse certain items outright.
        if (StorageKinds.refuses(container.getType().name(), ref)) return OptionalInt.empty();
        Inventory inventory = container.getInventory();
        java.util.List<Stack> stacks = new java.util.ArrayList<>();
        // Empty slots are included so StorageRules can choose one.
        for (int index = 0; index < inventory.getSize(); index++) stacks.add(new StorageSlot(inventory, refs, index));
        return StorageRules.slotFor(refs.limit(ref), stacks, ref);
    }

    private Optional<Container> live() {
        World loaded = Bukkit.getWorld(world);
        // The shift gives the chunk coordinate, rounding down for negatives. For example, x 37 is
        // chunk 2 and x -1 is chunk -1.
        if (loaded == null || !loaded.isChunkLoaded(x >> 4, z >> 4)) return Optional.empty(); // no force-loading
        Block block = loaded.getBlockAt(x, y, z);
        if (!StorageKinds.isStorage(block.getType().name())) return Optional.empty(); // the block is no longer storage
        // The state is read again on every call rather than cached.
        return block.getState() instanceof Container container ? Optional.of(container) : Optional.empty();
    }
}
