package io.corefactory.core.drill;

import io.corefactory.core.geology.Placement;

/**
 * The 3D box a placed drill works inside: a square area around its block, reaching {@code depth}
 * blocks down from the drill's own layer.
 *
 * <p>Pure geometry, no Bukkit.
 */
public record DrillBox(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {

    /**
     * The box of {@code spec} around the drill at ({@code x}, {@code y}, {@code z}): {@code area}
     * blocks wide around the drill (the low side takes the extra block of an even width),
     * {@code depth} blocks high ending at the drill's own layer.
     */
    public static DrillBox around(int x, int y, int z, DrillSpec spec) {
        // An area of 10 gives 5 blocks below x and 4 above (x-5..x+4). An odd area of 9 gives 4 on
        // each side.
        int low = spec.area() / 2;
        int high = spec.area() - 1 - low;
        // The drill's layer is the top of the box. At y=64 with depth 48, the box runs from 17 to
        // 64, which is 48 layers.
        return new DrillBox(x - low, y - spec.depth() + 1, z - low, x + high, y, z + high);
    }

    /** Whether the block position lies inside the box. */
    public boolean contains(int x, int y, int z) {
        // All six bounds are inclusive.
        return x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
    }

    /** Whether the placement's position lies inside the box. */
    public boolean contains(Placement position) {
        return contains(position.x(), position.y(), position.z());
    }
}
