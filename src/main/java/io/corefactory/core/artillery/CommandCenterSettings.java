package io.corefactory.core.artillery;

import io.corefactory.core.config.ConfigValues;

import java.util.List;
import java.util.Map;

/**
 * How the command center behaves: how long it listens, how wide its map is, and which
 * zoom levels the map offers.
 *
 * @param listenTimeoutSeconds      how long the command center listens, in seconds
 * @param mapRadiusBlocks           the map radius, in blocks
 * @param zoomLevelsBlocks          the zoom levels as block scales, each one larger than the last
 * @param screenRefreshTicks        how often the map repaints, in ticks
 * @param mapWallSize               the map wall's edge length, in item frames - 3 or 5
 * @param terrainReadsInFlight      how many terrain reads may run at once
 * @param terrainGenerationsInFlight how many terrain generations may run at once
 * @param terrainCacheChunks        how many chunks of map terrain are cached
 */
public record CommandCenterSettings(int listenTimeoutSeconds,
                                    double mapRadiusBlocks,
                                    List<Double> zoomLevelsBlocks,
                                    int screenRefreshTicks,
                                    int mapWallSize,
                                    int terrainReadsInFlight,
                                    int terrainGenerationsInFlight,
                                    int terrainCacheChunks) {

    /** The {@code command-center} block of {@code config.yml}. */
    public static final String SECTION = "command-center";

    /** How long, in seconds, the command center listens. */
    public static final int DEFAULT_LISTEN_TIMEOUT_SECONDS = 20;

    /** The map radius, in blocks. */
    public static final double DEFAULT_MAP_RADIUS_BLOCKS = 64;

    /** The default zoom levels, in blocks. */
    public static final List<Double> DEFAULT_ZOOM_LEVELS_BLOCKS = List.of(1.0, 2.0, 4.0);

    /** Ticks between map repaints. */
    public static final int DEFAULT_SCREEN_REFRESH_TICKS = 10;

    /** A map wall is five item frames a side. */
    public static final int DEFAULT_MAP_WALL_SIZE = 5;

    /** See the {@code terrain-reads-in-flight} key of the {@code command-center} block. */
    public static final int DEFAULT_TERRAIN_READS_IN_FLIGHT = 8;

    /** See the {@code terrain-generations-in-flight} key of the {@code command-center} block. */
    public static final int DEFAULT_TERRAIN_GENERATIONS_IN_FLIGHT = 4;

    /** See the {@code terrain-cache-chunks} key of the {@code command-center} block. */
    public static final int DEFAULT_TERRAIN_CACHE_CHUNKS = 4096;

    /**
     * The config path already keeps every value in range, so from() never reaches these throws.
     * Direct callers get an IllegalArgumentException instead.
     */
    public CommandCenterSettings(int listenTimeoutSeconds, double mapRadiusBlocks,
                                 List<Double> zoomLevelsBlocks, int screenRefreshTicks,
                                 int mapWallSize, int terrainReadsInFlight,
                                 int terrainGenerationsInFlight, int terrainCacheChunks) {
        // Copied before the checks so that the checks and the stored field see the same immutable
        // list, and later changes to the caller's list never reach the record. A null list or null
        // element throws NullPointerException here.
        zoomLevelsBlocks = List.copyOf(zoomLevelsBlocks);
        // Only emptiness is checked here. Positivity and increasing order are enforced by
        // zoomLevels() on the config path.
        if (zoomLevelsBlocks.isEmpty()) {
            throw new IllegalArgumentException("the map needs at least one zoom level");
        }
        // Must match mapWallSize(), which maps other sizes to the default before this check.
        if (mapWallSize != 3 && mapWallSize != 5) {
            throw new IllegalArgumentException("the map wall is 3 or 5 item frames a side");
        }
        if (terrainReadsInFlight < 1 || terrainGenerationsInFlight < 1 || terrainCacheChunks < 1) {
            throw new IllegalArgumentException("the map's reads, generations and cache need at least one each");
        }
        this.listenTimeoutSeconds = listenTimeoutSeconds;
        this.mapRadiusBlocks = mapRadiusBlocks;
        this.zoomLevelsBlocks = zoomLevelsBlocks;
        this.screenRefreshTicks = screenRefreshTicks;
        this.mapWallSize = mapWallSize;
        this.terrainReadsInFlight = terrainReadsInFlight;
        this.terrainGenerationsInFlight = terrainGenerationsInFlight;
        this.terrainCacheChunks = terrainCacheChunks;
    }

    /** The defaults, as if {@code config.yml} had no {@code command-center} block. */
    public static CommandCenterSettings defaults() {
        // A null config makes ConfigValues.section return an empty map, so every key takes its
        // default.
        return from(null);
    }

    /** Reads the settings out of the already-parsed {@code config.yml}; a missing or bad value keeps its default. */
    public static CommandCenterSettings from(Map<String, Object> config) {
        // A missing block, or one that is not a map, becomes an empty map rather than null.
        Map<String, Object> section = ConfigValues.section(config, SECTION);
        return new CommandCenterSettings(
                positiveInt(section, "listen-timeout-seconds", DEFAULT_LISTEN_TIMEOUT_SECONDS),
                positive(section, "map-radius-blocks", DEFAULT_MAP_RADIUS_BLOCKS),
                zoomLevels(ConfigValues.numberList(section, "zoom-levels", DEFAULT_ZOOM_LEVELS_BLOCKS)),
                positiveInt(section, "screen-refresh-ticks", DEFAULT_SCREEN_REFRESH_TICKS),
                mapWallSize(section),
                positiveInt(section, "terrain-reads-in-flight", DEFAULT_TERRAIN_READS_IN_FLIGHT),
                positiveInt(section, "terrain-generations-in-flight", DEFAULT_TERRAIN_GENERATIONS_IN_FLIGHT),
                positiveInt(section, "terrain-cache-chunks", DEFAULT_TERRAIN_CACHE_CHUNKS));
    }

    /** The wall is three or five wide; anything else falls back to the default. */
    private static int mapWallSize(Map<String, Object> section) {
        // integer() truncates, so 3.9 reads as 3, and 4 then falls back to 5.
        int size = ConfigValues.integer(section, "map-wall-size", DEFAULT_MAP_WALL_SIZE);
        return size == 3 || size == 5 ? size : DEFAULT_MAP_WALL_SIZE;
    }

    /** Empty, non-positive or not strictly increasing zoom levels all fall back to the default levels. */
    private static List<Double> zoomLevels(List<Double> configured) {
        // numberList drops non-numeric elements, so [1, "x", 4] arrives as [1.0, 4.0] and still
        // passes.
        boolean ok = !configured.isEmpty();
        for (int i = 0; ok && i < configured.size(); i++) {
            double level = configured.get(i);
            // The comparison is strictly greater, so [1, 2, 2] or [2, 1] rejects the whole list,
            // not just the bad entry.
            ok = Double.isFinite(level) && level > 0
                    && (i == 0 || level > configured.get(i - 1));
        }
        return ok ? configured : DEFAULT_ZOOM_LEVELS_BLOCKS;
    }

    private static double positive(Map<String, Object> section, String key, double fallback) {
        double value = ConfigValues.number(section, key, fallback);
        // NaN and infinity fail isFinite. Zero and negatives fail the second test.
        return Double.isFinite(value) && value > 0 ? value : fallback;
    }

    private static int positiveInt(Map<String, Object> section, String key, int fallback) {
        // intValue truncates and wraps, so 0.5 becomes 0 and falls back, and a long 4294967297
        // becomes 1.
        int value = ConfigValues.integer(section, key, fallback);
        return value > 0 ? value : fallback;
    }
}
