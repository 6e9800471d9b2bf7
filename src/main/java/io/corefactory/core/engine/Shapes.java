package io.corefactory.core.engine;

/** Enumerates the block positions inside a shape without allocating per-block vectors. */
public final class Shapes {

    private Shapes() { }

    /**
     * Enumerates the blocks inside a sphere.
     *
     * @param cx centre x
     * @param cy centre y
     * @param cz centre z
     * @param r  radius in blocks
     * @param minY lowest Y to visit (inclusive)
     * @param maxY highest Y to visit (inclusive)
     * @param visitor called once per block inside the sphere
     */
    public static void sphere(int cx, int cy, int cz, double r,
                              int minY, int maxY, Voxel visitor) {
        double r2 = r * r;
        // The test uses offsets between whole block coordinates, not block centres: with r of 1,
        // the centre and six face neighbours pass, while edge neighbours at 1.41 do not.
        scan(cx, cy, cz, r, minY, maxY, (dx, dy, dz) -> dx * dx + dy * dy + dz * dz <= r2, visitor);
    }

    /**
     * Visits every block in the cube of half-size {@code ceil(reach)} around the centre,
     * clipped to {@code minY..maxY}, whose offset the filter accepts.
     */
    public static void scan(int cx, int cy, int cz, double reach,
                            int minY, int maxY, Offset filter, Voxel visitor) {
        // Rounded up so a fractional radius still reaches its outer blocks: reach 2.5 scans a 7 by
        // 7 by 7 cube, 343 positions.
        int ri = (int) Math.ceil(reach);
        // Only Y is clipped to the world's range; X and Z are not bounded.
        int yFrom = Math.max(minY, cy - ri);
        int yTo = Math.min(maxY, cy + ri);
        for (int y = yFrom; y <= yTo; y++) {
            double dy = y - cy;
            for (int x = cx - ri; x <= cx + ri; x++) {
                double dx = x - cx;
                for (int z = cz - ri; z <= cz + ri; z++) {
                    if (filter.test(dx, dy, z - cz)) {
                        visitor.accept(x, y, z);
                    }
                }
            }
        }
    }

    /** A test on a position's offset from the shape's centre. */
    @FunctionalInterface
    public interface Offset {
        boolean test(double dx, double dy, double dz);
    }

    /** Called once per block position inside the shape. */
    @FunctionalInterface
    public interface Voxel {

        /**
         * Called with each integer block position.
         *
         * @param x block x
         * @param y block y
         * @param z block z
         */
        void accept(int x, int y, int z);
    }
}
