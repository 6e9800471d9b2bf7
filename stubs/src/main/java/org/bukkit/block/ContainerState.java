package org.bukkit.block;

import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.block.data.Directional;
import org.bukkit.inventory.DoubleChestInventory;
import org.bukkit.inventory.Inventory;

/** Stand-in state of a container block; every state taken of the same block shares the block's one inventory. */
class ContainerState extends BlockState implements Container {
    private final Inventory inventory;

    /** The block's first state: it makes the inventory and is its holder. */
    ContainerState(Block block, int size) {
        super(block);
        inventory = new Inventory(this, size, (Component) null);
    }

    /** A later state of the same block. */
    ContainerState(Block block, ContainerState first) {
        super(block);
        inventory = first.inventory;
    }

    /** The block's inventory, joined with the partner's when this chest is half of a double chest. */
    @Override
    public Inventory getInventory() {
        Block other = partner();
        if (other == null) return inventory;
        Inventory theirs = ((ContainerState) other.getState()).inventory;
        boolean first = getBlock().getX() + getBlock().getZ() < other.getX() + other.getZ();
        return first ? new DoubleChestInventory(inventory, theirs) : new DoubleChestInventory(theirs, inventory);
    }

    /** The chest beside this one, across its facing, of the same kind and facing the same way; null when none. */
    private Block partner() {
        Block block = getBlock();
        if (!block.getType().name().endsWith("CHEST") || !(block.getBlockData() instanceof Directional chest)) return null;
        boolean northSouth = chest.getFacing() == BlockFace.NORTH || chest.getFacing() == BlockFace.SOUTH;
        for (BlockFace side : northSouth ? new BlockFace[] {BlockFace.WEST, BlockFace.EAST}
                : new BlockFace[] {BlockFace.NORTH, BlockFace.SOUTH}) {
            Block beside = block.getRelative(side);
            if (beside.getBlockData().equals(block.getBlockData())) return beside;
        }
        return null;
    }

    /** Slots of the material's container, 0 when it holds none. */
    static int sizeOf(Material type) {
        String name = type.name();
        if (name.equals("ENDER_CHEST")) return 0;
        if (name.endsWith("CHEST") || name.equals("BARREL") || name.endsWith("SHULKER_BOX")) return 27;
        return switch (name) {
            case "DISPENSER", "DROPPER", "CRAFTER" -> 9;
            case "HOPPER", "BREWING_STAND" -> 5;
            case "FURNACE", "BLAST_FURNACE", "SMOKER" -> 3;
            default -> 0;
        };
    }

    /** A crafter's state: the disabled slots are kept with the first state, like the inventory. */
    static final class CrafterState extends ContainerState implements Crafter {
        private final boolean[] disabled;

        CrafterState(Block block) {
            super(block, 9);
            disabled = new boolean[9];
        }

        CrafterState(Block block, CrafterState first) {
            super(block, first);
            disabled = first.disabled;
        }

        @Override
        public boolean isSlotDisabled(int slot) { return disabled[slot]; }

        @Override
        public void setSlotDisabled(int slot, boolean value) { disabled[slot] = value; }
    }
}
