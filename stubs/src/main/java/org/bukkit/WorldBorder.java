package org.bukkit;

/** Stand-in for Bukkit's {@code WorldBorder}: a square centred on a point. */
public class WorldBorder {
    private final World world;
    /**
     * These are fixed here with no setters, unlike Bukkit's border, which can be moved and
     * resized.
     */
    private double centerX;
    private double centerZ;
    private double size = 59_999_968;

    public WorldBorder(World world) {
        this.world = world;
    }

    public Location getCenter() { return new Location(world, centerX, 0, centerZ); }

    public double getSize() { return size; }
}
