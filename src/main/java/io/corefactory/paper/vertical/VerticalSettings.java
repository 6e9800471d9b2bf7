package io.corefactory.paper.vertical;

import io.corefactory.core.vertical.VerticalLevels;

import java.util.List;
import java.util.logging.Logger;

import org.bukkit.configuration.file.FileConfiguration;

/** The vertical belt section of config.yml.
 *
 * <p>Levels arrive as parallel lists of speeds and capacities and are
 * validated by {@link VerticalLevels#of}. An invalid set logs a warning
 * and the defaults are used instead. */
public record VerticalSettings(VerticalLevels levels, int maxDisplays) {

    /** The levels used when the configured ones are not valid. */
    public static final double[] DEFAULT_SPEEDS = {1.875, 3.75, 7.5};
    /**
     * Index i of the speeds pairs with index i of the capacities, giving three default levels.
     */
    public static final int[] DEFAULT_CAPACITIES = {4, 8, 12};
    public static final int DEFAULT_MAX_DISPLAYS = 600;

    public static VerticalSettings from(FileConfiguration config, Logger log) {
        // A missing key gives an empty list, which {@code VerticalLevels.of} then judges.
        List<Double> speedList = config.getDoubleList("vertical-belt.speed");
        List<Integer> capacityList = config.getIntegerList("vertical-belt.capacity");
        double[] speeds = speedList.stream().mapToDouble(Double::doubleValue).toArray();
        int[] capacities = capacityList.stream().mapToInt(Integer::intValue).toArray();
        VerticalLevels levels;
        // Only IllegalArgumentException falls back to the defaults. The configured lists are then
        // ignored entirely.
        try {
            levels = VerticalLevels.of(speeds, capacities);
        } catch (IllegalArgumentException e) {
            log.warning("vertical-belt in config.yml is not valid and the defaults are used: "
                + e.getMessage());
            levels = VerticalLevels.of(DEFAULT_SPEEDS, DEFAULT_CAPACITIES);
        }
        return new VerticalSettings(levels,
            Math.max(0, config.getInt("vertical-belt.max-item-displays", DEFAULT_MAX_DISPLAYS)));
    }
}
