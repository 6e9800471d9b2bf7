/*
 * Block data as a material plus the few properties its subclasses keep, printed and parsed as
 * Minecraft-style strings.
 */
package org.bukkit.block.data;

import java.util.Locale;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.SoundGroup;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.type.Bed;
import org.bukkit.block.data.type.Hopper;
import org.bukkit.block.data.type.Light;
import org.bukkit.block.data.type.Slab;
import org.bukkit.block.data.type.Stairs;

/** Stand-in for Bukkit's {@code BlockData}: a material and its block properties; equal by material and properties. */
public class BlockData implements Cloneable {
    private final Material material;

    public BlockData(Material material) {
        this.material = material;
    }

    /** Stand-in for {@code Material.createBlockData()}: the data type that the material's block has, with defaults. */
    public static BlockData standInCreate(Material material) {
        String name = material.name();
        if (name.equals("LIGHT")) return new Light(material);
        if (name.equals("HOPPER")) return new Hopper(material);
        if (name.endsWith("_BED")) return new Bed(material);
        if (name.endsWith("_STAIRS")) return new Stairs(material);
        if (name.endsWith("_SLAB")) return new Slab(material);
        if (name.endsWith("_DOOR") || name.equals("TALL_GRASS") || name.equals("LARGE_FERN") || name.equals("SUNFLOWER")
                || name.equals("LILAC") || name.equals("ROSE_BUSH") || name.equals("PEONY")
                || name.equals("TALL_SEAGRASS") || name.equals("PITCHER_PLANT")) {
            return new Halved(material);
        }
        if (name.endsWith("CHEST") || name.endsWith("FURNACE") || name.equals("SMOKER") || name.equals("DISPENSER")
                || name.equals("DROPPER") || name.equals("OBSERVER") || name.endsWith("PISTON")
                || name.equals("BARREL") || name.endsWith("_WALL_TORCH") || name.endsWith("GLAZED_TERRACOTTA")) {
            return new Faced(material);
        }
        // Other materials get plain data whose string lists no properties, where Bukkit prints the
        // block's full state, such as a log's axis.
        return new BlockData(material);
    }

    /** The block data that {@link #getAsString} wrote, such as {@code minecraft:barrel[facing=up]}. */
    public static BlockData standInParse(String text) {
        int open = text.indexOf('[');
        BlockData data = standInCreate(Material.matchMaterial(open < 0 ? text : text.substring(0, open)));
        for (String property : open < 0 ? new String[0] : text.substring(open + 1, text.length() - 1).split(",")) {
            String[] pair = property.split("=", 2);
            // Only facing and level are read here; Bukkit's parser applies every property the
            // block has.
            if (pair[0].equals("facing") && data instanceof Directional directional) {
                directional.setFacing(BlockFace.valueOf(pair[1].toUpperCase(Locale.ROOT)));
            } else if (pair[0].equals("level") && data instanceof Light light) {
                light.setLevel(Integer.parseInt(pair[1]));
            }
        }
        return data;
    }

    public Material getMaterial() { return material; }

    /** The block's properties as {@code name=value} pairs, in the form Minecraft writes them. */
    protected String standInProperties() { return ""; }

    public String getAsString() {
        String properties = standInProperties();
        return material.getKey() + (properties.isEmpty() ? "" : "[" + properties + "]");
    }

    /**
     * Every block reports the same stone sound group here, unlike Bukkit, which gives each block
     * its own.
     */
    public SoundGroup getSoundGroup() { return new SoundGroup(1.0f, 1.0f, Sound.BLOCK_STONE_PLACE); }

    @Override
    public BlockData clone() {
        try {
            return (BlockData) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlockData d && d.getClass() == getClass() && d.getAsString().equals(getAsString());
    }

    @Override
    public int hashCode() { return getAsString().hashCode(); }

    @Override
    public String toString() { return getAsString(); }

    protected static String standInFacing(BlockFace facing) { return "facing=" + facing.name().toLowerCase(Locale.ROOT); }

    /** A block that faces one way (dispensers, furnaces, chests, ...). */
    private static final class Faced extends BlockData implements Directional {
        private BlockFace facing = BlockFace.NORTH;

        Faced(Material material) { super(material); }

        @Override
        public BlockFace getFacing() { return facing; }

        @Override
        public void setFacing(BlockFace facing) { this.facing = facing; }

        @Override
        protected String standInProperties() { return standInFacing(facing); }
    }

    /** A block of two halves (doors, tall plants). */
    private static final class Halved extends BlockData implements Bisected {
        Halved(Material material) { super(material); }
    }
}
