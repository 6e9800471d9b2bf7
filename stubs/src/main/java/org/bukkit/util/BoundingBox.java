package org.bukkit.util;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;

/** Stand-in for Bukkit's {@code BoundingBox}: an axis-aligned box. */
public class BoundingBox {
    private final double minX, minY, minZ, maxX, maxY, maxZ;

    public BoundingBox(double x1, double y1, double z1, double x2, double y2, double z2) {
        minX = Math.min(x1, x2); minY = Math.min(y1, y2); minZ = Math.min(z1, z2);
        maxX = Math.max(x1, x2); maxY = Math.max(y1, y2); maxZ = Math.max(z1, z2);
    }

    /** The whole cell of a block, whatever its shape. */
    public static BoundingBox of(Block block) {
        return new BoundingBox(block.getX(), block.getY(), block.getZ(), block.getX() + 1, block.getY() + 1, block.getZ() + 1);
    }

    public Vector getMin() { return new Vector(minX, minY, minZ); }
    public Vector getMax() { return new Vector(maxX, maxY, maxZ); }
    public double getCenterX() { return (minX + maxX) / 2; }
    public double getCenterY() { return (minY + maxY) / 2; }
    public double getCenterZ() { return (minZ + maxZ) / 2; }
    public Vector getCenter() { return new Vector(getCenterX(), getCenterY(), getCenterZ()); }

    public boolean overlaps(BoundingBox o) {
        return minX < o.maxX && maxX > o.minX && minY < o.maxY && maxY > o.minY && minZ < o.maxZ && maxZ > o.minZ;
    }

    /** A copy grown by {@code d} on every side. */
    public BoundingBox expand(double d) {
        // This returns a new box, whereas Bukkit's expand(double) grows this box in place and
        // returns it.
        return new BoundingBox(minX - d, minY - d, minZ - d, maxX + d, maxY + d, maxZ + d);
    }

    /** The first point where the ray enters the box (slab method), or null when it misses within the distance. */
    public RayTraceResult rayTrace(Vector start, Vector direction, double maxDistance) {
        // Nothing here checks that the direction is non-zero, so a zero vector normalizes to NaN;
        // Bukkit's rayTrace rejects it with an exception.
        Vector d = direction.clone().normalize();
        double[] s = {start.getX(), start.getY(), start.getZ()}, v = {d.getX(), d.getY(), d.getZ()};
        double[] lo = {minX, minY, minZ}, hi = {maxX, maxY, maxZ};
        double tMin = 0, tMax = maxDistance;
        int axis = -1;
        boolean fromLow = false;
        for (int i = 0; i < 3; i++) {
            if (v[i] == 0) {
                if (s[i] < lo[i] || s[i] > hi[i]) return null;
                continue;
            }
            double t1 = (lo[i] - s[i]) / v[i], t2 = (hi[i] - s[i]) / v[i];
            boolean low = t1 < t2;
            double near = Math.min(t1, t2), far = Math.max(t1, t2);
            if (near > tMin) { tMin = near; axis = i; fromLow = low; }
            tMax = Math.min(tMax, far);
            if (tMin > tMax) return null;
        }
        if (axis < 0) { // the ray starts inside: it counts as entering through the face it runs away from
            axis = Math.abs(v[0]) >= Math.abs(v[1]) && Math.abs(v[0]) >= Math.abs(v[2]) ? 0 : Math.abs(v[1]) >= Math.abs(v[2]) ? 1 : 2;
            fromLow = v[axis] > 0;
        }
        BlockFace face = switch (axis) {
            case 0 -> fromLow ? BlockFace.WEST : BlockFace.EAST;
            case 1 -> fromLow ? BlockFace.DOWN : BlockFace.UP;
            default -> fromLow ? BlockFace.NORTH : BlockFace.SOUTH;
        };
        return new RayTraceResult(start.clone().add(d.multiply(tMin)), null, face, null);
    }

    @Override
    public String toString() {
        return "BoundingBox[" + minX + "," + minY + "," + minZ + " .. " + maxX + "," + maxY + "," + maxZ + "]";
    }
}
