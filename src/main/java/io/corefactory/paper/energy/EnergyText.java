/*
 * Formats accumulator, pylon and grid readings into lines of &-coded text. The accumulator, pylon
 * and waiting builders each return exactly two lines, the second empty when there is nothing more
 * to show, and withGrid appends a coloured grid line to any such list.
 */
package io.corefactory.paper.energy;

import io.corefactory.core.energy.GridResult;
import io.corefactory.core.energy.Units;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the lines the holograms show, as plain strings with no Bukkit types.
 */
public final class EnergyText {
    /** How many lines an accumulator hologram shows. */
    public static final int ACCUMULATOR_LINES = 2;

    /** How many lines a pylon hologram shows. */
    public static final int PYLON_LINES = 2;

    private static final String FLASH = "&6&lDischarge started";

    private EnergyText() {
    }

    public static List<String> accumulator(
            int level, double storedWh, double capacityWh, boolean charging, boolean discharging, boolean flashing) {
        // A capacity of zero or below gives 0 instead of a division, and overfilling is capped.
        // For example, 1500 Wh stored against 1000 Wh of capacity shows as 1.0.
        double fraction = capacityWh <= 0.0 ? 0.0 : Math.min(1.0, storedWh / capacityWh);
        // The empty second line keeps the count at ACCUMULATOR_LINES when there is no flash.
        return List.of(
                "&7Accumulator " + EnergyLevels.roman(level) + "  &f"
                        + Units.energyText(storedWh) + " &7/ " + Units.energyText(capacityWh)
                        + "  " + Units.percentText(fraction) + "  " + state(charging, discharging),
                flashing ? FLASH : "");
    }

    public static String state(boolean charging, boolean discharging) {
        // Discharging takes precedence when both flags are set.
        if (discharging) {
            return "&cdischarging";
        }
        return charging ? "&acharging" : "&7idle";
    }

    /** The pylon's lines before the first tick has supplied a reading. */
    public static List<String> pylonWaiting() {
        return List.of("&7Pylon  &8waiting for the first tick", "");
    }

    public static List<String> pylon(int gridId, GridResult reading) {
        if (reading == null) {
            return pylonWaiting();
        }
        return List.of(
                "&7Grid #" + gridId + "  &f" + Units.voltageText(reading.voltageV())
                        + "  " + Units.currentText(reading.currentA()),
                "&f" + Units.powerText(reading.deliveredW()) + " &7of " + Units.powerText(reading.grid().capacityW()));
    }

    public static String grid(double voltageV, double demandW, double satisfaction) {
        // A ratio of 1.0 or more is green, anything above 0 yellow, and 0 or below red. For
        // example, 0.5 gives "&e".
        String colour = satisfaction >= 1.0 ? "&a" : satisfaction > 0.0 ? "&e" : "&c";
        return colour + "Grid " + Units.voltageText(voltageV) + "  "
                + Units.powerText(demandW) + "  " + Units.percentText(satisfaction);
    }

    /** Appends a grid line to a position's own hologram lines. */
    public static List<String> withGrid(List<String> lines, double voltageV, double demandW, double satisfaction) {
        // The input list is copied, so it is left unchanged, and the result is unmodifiable.
        List<String> all = new ArrayList<>(lines);
        all.add(grid(voltageV, demandW, satisfaction));
        return List.copyOf(all);
    }
}
