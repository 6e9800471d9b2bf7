package org.bukkit.block;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.BoundingBox;

/** Stand-in for Bukkit's {@code Block}: a view of one position of a world; equal by world and coordinates. */
public class Block {
    private static final Set<String> POWER_SOURCES = Set.of("REDSTONE_BLOCK", "REDSTONE_TORCH", "REDSTONE_WALL_TORCH");

    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public Location getLocation() { return new Location(world, x, y, z); }
    public Chunk getChunk() { return world.getChunkAt(x >> 4, z >> 4); }

    public Block getRelative(int dx, int dy, int dz) { return world.getBlockAt(x + dx, y + dy, z + dz); }

    public Block getRelative(BlockFace face) { return getRelative(face.getModX(), face.getModY(), face.getModZ()); }

    public Material getType() { return world.getType(x, y, z); }

    public BlockData getBlockData() { return world.getBlockData(x, y, z); }

    public void setType(Material type) { setType(type, true); }

    /**
     * The applyPhysics flag is ignored here, unlike Bukkit, which updates neighbouring blocks when
     * it is true.
     */
    public void setType(Material type, boolean applyPhysics) { world.setType(x, y, z, type); }

    public void setBlockData(BlockData data) { setBlockData(data, true); }

    public void setBlockData(BlockData data, boolean applyPhysics) { world.setBlockData(x, y, z, data); }

    public boolean isEmpty() { return getType().isAir(); }

    public boolean isLiquid() {
        Material type = getType();
        return type == Material.WATER || type == Material.LAVA;
    }

    /** Whether entities move through it: anything not solid. */
    public boolean isPassable() { return !getType().isSolid(); }

    /** The block's cell. */
    public BoundingBox getBoundingBox() { return BoundingBox.of(this); }

    /** Powered by a redstone source in or beside it. */
    public boolean isBlockIndirectlyPowered() {
        // Only these three blocks count as power here; Bukkit counts any redstone power reaching
        // the block, such as from levers or powered wire.
        if (POWER_SOURCES.contains(getType().name())) return true;
        for (BlockFace face : BlockFace.values()) {
            if (POWER_SOURCES.contains(getRelative(face).getType().name())) return true;
        }
        return false;
    }

    /** What breaking it would drop: the block itself as an item, nothing for air, liquids and non-items. */
    public Collection<ItemStack> getDrops(ItemStack tool) {
        // The tool is ignored here; Bukkit decides drops by the block's loot table and the tool
        // used.
        Material type = getType();
        List<ItemStack> drops = new ArrayList<>();
        if (!type.isAir() && !isLiquid() && type.isItem()) drops.add(new ItemStack(type));
        return drops;
    }

    /** A snapshot of the block; container blocks share the inventory the world keeps for them. */
    public BlockState getState() {
        Material type = getType();
        int size = ContainerState.sizeOf(type);
        if (size == 0) return new BlockState(this);
        Container first = world.standInContainer(this, block -> type.name().equals("CRAFTER")
                ? new ContainerState.CrafterState(block) : new ContainerState(block, size));
        return first instanceof ContainerState.CrafterState crafter ? new ContainerState.CrafterState(this, crafter)
                : new ContainerState(this, (ContainerState) first);
    }

    /**
     * useSnapshot is ignored here.
     */
    public BlockState getState(boolean useSnapshot) { return getState(); }

    @Override
    public boolean equals(Object o) {
        return o instanceof Block b && b.world == world && b.x == x && b.y == y && b.z == z;
    }

    @Override
    public int hashCode() { return ((world.hashCode() * 31 + x) * 31 + y) * 31 + z; }

    @Override
    public String toString() { return "Block{" + world.getName() + "," + x + "," + y + "," + z + "," + getType() + "}"; }
}
