/*
 * Formats what pickers and splitters display from plain values, keeping the & colour codes in the
 * strings for a later parse. Each line builder puts the device name with its tier and its power
 * demand first, then the status string from the matching status method.
 */
package io.corefactory.paper.logistics;

import io.corefactory.core.energy.Units;
import io.corefactory.core.logistics.LogisticsLevel;

import java.util.List;
import java.util.Locale;

/**
 * Builds the lines the picker and splitter holograms and menus show, as plain strings with no
 * Bukkit types.
 */
public final class LogisticsText {

    private LogisticsText() {
    }

    /** A device's name with its tier, e.g. {@code Splitter II}. */
    public static String name(LogisticsIds.Kind kind, LogisticsLevel level) {
        // The tier is the level's enum constant name as written, appended after the kind's title.
        return kind.title() + " " + level.name();
    }

    public static List<String> pickerLines(LogisticsLevel level, double demandW, String status) {
        return List.of("&7" + name(LogisticsIds.Kind.PICKER, level) + "  &f" + Units.powerText(demandW), status);
    }

    /**
     * A device that moved shows as moving even when blocked is also true.
     */
    public static String pickerStatus(boolean moved, boolean blocked, double itemsPerSecond) {
        if (moved) {
            // Locale.ROOT keeps a dot as the decimal mark on any server locale; 2.46 items per
            // second shows as 2.5.
            return "&aMoving  &f" + String.format(Locale.ROOT, "%.1f", itemsPerSecond) + " &7items/s";
        }
        return blocked ? "&cBlocked: the output is full" : "&7Waiting for items";
    }

    public static List<String> splitterLines(LogisticsLevel level, double demandW, int leftTypes,
            int rightTypes, String status) {
        // The middle line counts the types on each list, not the items passing through.
        return List.of("&7" + name(LogisticsIds.Kind.SPLITTER, level) + "  &f" + Units.powerText(demandW),
                "&aLeft &f" + leftTypes + " &7types  &6Right &f" + rightTypes + " &7types", status);
    }

    public static String splitterStatus(boolean moved, boolean blocked) {
        if (moved) {
            return "&aSorting";
        }
        return blocked ? "&cBlocked: the output is full" : "&7Waiting for items";
    }
}
