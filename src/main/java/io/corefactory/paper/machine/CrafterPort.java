package io.corefactory.paper.machine;

import io.corefactory.core.logistics.CrafterGrid;
import io.corefactory.core.logistics.Item;
import io.corefactory.core.logistics.PickRule;
import io.corefactory.core.logistics.Port;
import io.corefactory.core.process.Stack;
import io.corefactory.paper.hook.ContainerProtection;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Crafter;

/**
 * A crafter block driven as a port: its nine slots are read and
 * written through a CrafterGrid. The block is re-read on every
 * access, so the port never holds a stale block state.
 */
public final class CrafterPort implements Port {

    /** The crafter's nine grid slots. */
    private static final int SIZE = 9;

    private final UUID world;
    private final int x;
    private final int y;
    private final int z;
    private final ItemRefs refs;
    private final ContainerProtection protection;
    private final UUID putOwner;
    private final UUID takeOwner;

    private CrafterPort(UUID world, int x, int y, int z, ItemRefs refs,
            ContainerProtection protection, UUID putOwner, UUID takeOwner) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.refs = refs;
        this.protection = protection;
        this.putOwner = putOwner;
        this.takeOwner = takeOwner;
    }

    /**
     * A port over a crafter block, or empty when the block is not
     * a nine-slot crafter this port can drive. Inserting is checked
     * against the protection for putOwner, taking for takeOwner.
     */
    public static Optional<CrafterPort> of(Block block, ItemRefs refs,
            ContainerProtection protection, UUID putOwner, UUID takeOwner) {
        Objects.requireNonNull(block, "block");
        // getState(false) asks for the live state rather than a snapshot, so slot writes reach the
        // block itself.
        if (!StorageKinds.isCrafter(block.getType().name())
                || !(block.getState(false) instanceof Crafter crafter)) {
            return Optional.empty();
        }
        // The grid addresses slots 0 to 8, so any other inventory size is refused here and not
        // driven.
        if (crafter.getInventory().getSize() != SIZE) {
            return Optional.empty();
        }
        return Optional.of(new CrafterPort(block.getWorld().getUID(),
                block.getX(), block.getY(), block.getZ(),
                refs, protection, putOwner, takeOwner));
    }

    @Override
    public boolean accepts(Item item) {
        // Here an unloaded crafter or a claim refuses the item. accept throws in the same cases,
        // so callers check this first.
        Optional<Crafter> crafter = live();
        return crafter.isPresent()
                && permitted(crafter.get(), putOwner)
                && grid(crafter.get()).accepts(item);
    }

    @Override
    public void accept(Item item) {
        Crafter crafter = live().orElseThrow(() -> new IllegalStateException(
                "the crafter is not loaded: " + item.id()));
        if (!permitted(crafter, putOwner)) {
            throw new IllegalStateException(
                    "a claim protects the crafter of " + item.id());
        }
        grid(crafter).accept(item);
    }

    @Override
    public Item peekOutput() {
        Optional<Crafter> crafter = live();
        if (crafter.isEmpty()) {
            return null;
        }
        Item item = grid(crafter.get()).peekOutput();
        // A verdict other than TAKE reports no output, so a protected crafter looks empty instead
        // of failing.
        return PickRule.decide(item, permitted(crafter.get(), takeOwner))
                == PickRule.Verdict.TAKE ? item : null;
    }

    @Override
    public Item takeOutput() {
        Crafter crafter = live().orElseThrow(
                () -> new IllegalStateException("the crafter is not loaded"));
        CrafterGrid grid = grid(crafter);
        // Peeking first lets an empty grid return null before protection is checked. Only a real
        // output the claim forbids throws.
        Item item = grid.peekOutput();
        if (item == null) {
            return null;
        }
        if (PickRule.decide(item, permitted(crafter, takeOwner))
                != PickRule.Verdict.TAKE) {
            throw new IllegalStateException(
                    "a claim protects the crafter of " + item.id());
        }
        return grid.takeOutput();
    }

    @Override
    public int storedCount() {
        // An unloaded or replaced crafter counts as holding nothing.
        return live().map(crafter -> grid(crafter).storedCount()).orElse(0);
    }

    /**
     * The crafter's live state wrapped as a grid: the nine slots
     * read and written through, each slot's disabled state copied,
     * and the item limits.
     */
    private CrafterGrid grid(Crafter crafter) {
        // The grid is rebuilt from the live block on every call, so slot disabling changed in game
        // shows up on the next access.
        List<Stack> slots = new ArrayList<>();
        boolean[] disabled = new boolean[SIZE];
        for (int index = 0; index < SIZE; index++) {
            slots.add(new StorageSlot(crafter.getInventory(), refs, index));
            disabled[index] = crafter.isSlotDisabled(index);
        }
        return new CrafterGrid(slots, disabled, refs::limit);
    }

    private boolean permitted(Crafter crafter, UUID who) {
        return protection.permits(crafter.getLocation(), who);
    }

    /** The live crafter at the recorded position, if its chunk is loaded. */
    private Optional<Crafter> live() {
        World loaded = Bukkit.getWorld(world);
        // x >> 4 is floor division by 16, so it also holds for negatives: x = -1 gives chunk -1. A
        // position in an unloaded chunk reads as absent.
        if (loaded == null || !loaded.isChunkLoaded(x >> 4, z >> 4)) {
            return Optional.empty();
        }
        Block block = loaded.getBlockAt(x, y, z);
        // The block may have been replaced since the port was made, so its type is checked again.
        if (!StorageKinds.isCrafter(block.getType().name())) {
            return Optional.empty();
        }
        return block.getState(false) instanceof Crafter crafter
                ? Optional.of(crafter) : Optional.empty();
    }
}
