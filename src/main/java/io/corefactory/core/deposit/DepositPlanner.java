package io.corefactory.core.deposit;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * The deterministic layout of deposits: a hash of the place decides, so a chunk's deposits exist
 * before any player has visited them and nothing needs storing for them.
 *
 * <p>The world is divided into a lattice of cells, each holding at most one deposit. The result of a
 * cell does not depend on what is loaded next to it, which keeps chunk boundaries invisible.
 */
public final class DepositPlanner {

    /** Blocks per side of a chunk. */
    public static final int CHUNK_SIZE = 16;

    /** The golden-ratio increment of SplitMix64. */
    private static final long GAMMA = 0x9E3779B97F4A7C15L;
    /**
     * Each index keys one independent draw from a cell's hash. Changing any of them re-lays the
     * deposits of every existing world.
     */
    private static final int PRESENCE = 0;
    private static final int ORE_KIND = 1;
    private static final int ORE_CHOICE = 2;
    private static final int RADIUS = 3;
    private static final int CENTRE_X = 4;
    private static final int CENTRE_Z = 5;
    private static final int AMOUNT = 6;

    private DepositPlanner() {}

    /**
     * Every deposit overlapping one chunk, per the shared settings: the cells whose discs could
     * reach the chunk are consulted and their hashed deposits kept.
     *
     * @param solidOres the solid ore ids with their weights already applied, oil excluded
     * @param oilOre    the oil ore id, drawn from its own {@code oil-share}
     */
    public static List<Deposit> planChunk(
            long seed, String world, int chunkX, int chunkZ, List<String> solidOres, String oilOre,
            DepositSettings settings) {
        checkInputs(world, solidOres, oilOre, settings);
        // Inclusive block bounds of the chunk.
        int minX = chunkX * CHUNK_SIZE;
        int minZ = chunkZ * CHUNK_SIZE;
        int maxX = minX + CHUNK_SIZE - 1;
        int maxZ = minZ + CHUNK_SIZE - 1;

        // A disc's centre lies in its own cell and its radius is at most maxRadius, so only cells
        // within maxRadius of the chunk can send a disc into it.
        int reach = settings.maxRadius();
        // floorDiv keeps negative coordinates in the right cell. Block -1 with a cell size of 160
        // is cell -1, where plain division would give 0.
        int cellMinX = Math.floorDiv(minX - reach, settings.cellSize());
        int cellMaxX = Math.floorDiv(maxX + reach, settings.cellSize());
        int cellMinZ = Math.floorDiv(minZ - reach, settings.cellSize());
        int cellMaxZ = Math.floorDiv(maxZ + reach, settings.cellSize());

        List<Deposit> found = new ArrayList<>();
        for (int cx = cellMinX; cx <= cellMaxX; cx++) {
            for (int cz = cellMinZ; cz <= cellMaxZ; cz++) {
                Optional<Deposit> deposit = cell(seed, world, cx, cz, solidOres, oilOre, settings);
                // A cell's deposit may lie wholly outside this chunk, so it is tested against the
                // chunk's rectangle.
                if (deposit.isPresent() && touches(deposit.get(), minX, minZ, maxX, maxZ)) {
                    found.add(deposit.get());
                }
            }
        }
        // The caller gets an unmodifiable list.
        return List.copyOf(found);
    }

    /**
     * The deposit rooted in one cell, if the field scattered one there; otherwise empty. The id it
     * carries is the cell's hash. The deposit is returned whether or not it overlaps any given chunk.
     */
    static Optional<Deposit> cell(
            long seed, String world, int cellX, int cellZ, List<String> solidOres, String oilOre,
            DepositSettings settings) {
        long hash = cellHash(seed, world, cellX, cellZ);
        // density is the chance a cell holds a deposit. Because unit is below 1, a density of 1
        // fills every cell and a density of 0 fills none.
        if (unit(hash, PRESENCE) >= settings.density()) {
            return Optional.empty();
        }

        // Oil is drawn from its own share; otherwise one of the weighted solid ores is picked.
        boolean oil = unit(hash, ORE_KIND) < settings.oilShare();
        String ore = oil ? oilOre : solidOres.get(pick(hash, ORE_CHOICE, solidOres.size()));

        // The radius range is inclusive. With 24 to 48 there are 25 choices, so pick returns 0 to
        // 24.
        int radius = settings.minRadius() + pick(hash, RADIUS, settings.maxRadius() - settings.minRadius() + 1);
        // The centre stays at least one radius inside its cell, so the disc lies within the cell.
        int margin = radius;
        // Settings require cellSize >= 2 * maxRadius, so range is at least 1. Example: a cell of
        // 160 with radius 48 gives 65 offsets, putting the centre 48 to 112 blocks from the cell's
        // start.
        int range = settings.cellSize() - 2 * margin + 1;
        int centreX = cellX * settings.cellSize() + margin + pick(hash, CENTRE_X, range);
        int centreZ = cellZ * settings.cellSize() + margin + pick(hash, CENTRE_Z, range);

        long amount = logUniformAmount(hash, settings);
        // A newly derived deposit is full, so its initial and remaining amounts are equal.
        return Optional.of(new Deposit(hash, world, centreX, centreZ, radius, ore, amount, amount));
    }

    private static boolean touches(Deposit deposit, int minX, int minZ, int maxX, int maxZ) {
        // Clamping the centre into the rectangle gives its nearest point to the centre. The disc
        // touches the chunk when that point is within the radius.
        long dx = Math.max(minX, Math.min(deposit.centreX(), maxX)) - (long) deposit.centreX();
        long dz = Math.max(minZ, Math.min(deposit.centreZ(), maxZ)) - (long) deposit.centreZ();
        return dx * dx + dz * dz <= (long) deposit.radius() * deposit.radius();
    }

    /**
     * A log-uniform amount: the same number of deposits across every order of magnitude of the range.
     * A linear roll would make nearly every deposit large.
     */
    private static long logUniformAmount(long hash, DepositSettings settings) {
        double low = Math.log(settings.minAmount());
        double high = Math.log(settings.maxAmount());
        // Example: with 500,000 to 25,000,000, a draw of 0.5 gives their geometric mean, about
        // 3,535,534.
        double amount = Math.exp(low + unit(hash, AMOUNT) * (high - low));
        long rounded = Math.round(amount);
        // The clamp absorbs floating rounding at either end. When minAmount equals maxAmount,
        // every deposit gets that amount.
        return Math.max(settings.minAmount(), Math.min(settings.maxAmount(), rounded));
    }

    /**
     * The cell's identity: its ids packed into one long, then folded with the seed and the world so
     * that every input moves every bit.
     */
    private static long cellHash(long seed, String world, int cellX, int cellZ) {
        // The world is folded in so that worlds sharing a seed get different layouts.
        long worldHash = mix(seed ^ mix(world.hashCode()));
        // cellZ is masked because a negative int would otherwise sign-extend over cellX's upper
        // bits. A cellZ of -1 would set all 64.
        long cell = ((long) cellX << 32) | (cellZ & 0xFFFFFFFFL);
        return mix(worldHash + cell);
    }

    /** The uniform [0, 1) value for one decision in a cell; {@code draw} distinguishes the decisions. */
    private static double unit(long hash, int draw) {
        // The top 53 bits scaled by 2^-53 give an exact double in [0, 1). The +1 offsets draw 0
        // away from the bare hash.
        return (mix(hash + (draw + 1) * GAMMA) >>> 11) * 0x1.0p-53;
    }

    private static int pick(long hash, int draw, int bound) {
        // bound must be at least 1. The min guards against the product rounding up to bound
        // itself.
        return Math.min(bound - 1, (int) (unit(hash, draw) * bound));
    }

    /** SplitMix64's finaliser, a strong 64-bit avalanche so neighbouring cells decorrelate. */
    private static long mix(long value) {
        long z = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    private static void checkInputs(String world, List<String> solidOres, String oilOre, DepositSettings settings) {
        Objects.requireNonNull(world, "world");
        Objects.requireNonNull(oilOre, "oilOre");
        Objects.requireNonNull(settings, "settings");
        // pick needs a non-empty list.
        if (solidOres == null || solidOres.isEmpty()) {
            throw new IllegalArgumentException("A deposit needs at least one solid ore to choose from");
        }
        for (String ore : solidOres) {
            Objects.requireNonNull(ore, "solid ore id");
        }
    }
}
