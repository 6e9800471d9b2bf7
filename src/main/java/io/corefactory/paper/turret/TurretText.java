package io.corefactory.paper.turret;

import io.corefactory.core.turret.Magazine;
import io.corefactory.core.turret.RoundType;

import java.util.List;
import java.util.Locale;

/**
 * The legacy-colour text shown for a turret.
 */
public final class TurretText {

    public static final String NAME = "&6Machine Gun Turret";
    public static final String LASER_NAME = "&cLaser Turret";
    public static final String RAILGUN_NAME = "&4Rail Gun";

    private TurretText() {}

    /** The plate's name line. */
    public static String nameOf(TurretKind kind) {
        return switch (kind) {
            case MACHINE_GUN -> NAME;
            case LASER -> LASER_NAME;
            case RAILGUN -> RAILGUN_NAME;
        };
    }

    /**
     * The lines shown for a turret: its name and level, its rounds or a power
     * note, and its status. A laser turret has no rounds to show.
     */
    public static List<String> lines(TurretKind kind, int level, Magazine magazine,
                                     TurretStatus status, double satisfaction) {
        // For example, "&6Machine Gun Turret &7L3".
        String head = nameOf(kind) + " &7L" + level;
        // Only a machine gun reads the magazine. Railgun and laser show a power note in its place.
        if (kind == TurretKind.RAILGUN) {
            return List.of(head, "&7Runs on power, charges before each shot",
                    statusLine(status, satisfaction));
        }
        if (kind == TurretKind.LASER) {
            return List.of(head, "&7Runs on power, no rounds", statusLine(status, satisfaction));
        }
        return List.of(head, roundsLine(magazine), statusLine(status, satisfaction));
    }

    /**
     * The round count, or a note that there are none loaded.
     */
    public static String roundsLine(Magazine magazine) {
        // With no round type, the count and capacity are still shown, followed by the note.
        String loaded = magazine.type() == null ? "no rounds loaded" : roundName(magazine.type());
        return "&7Rounds: &f" + magazine.count() + "&7/&f" + magazine.capacity() + " &8(" + loaded + "&8)";
    }

    /**
     * The live power readout: a named status and the share of the draw that
     * was met, as a percentage.
     */
    public static String statusLine(TurretStatus status, double satisfaction) {
        double share = Math.max(0.0, Math.min(1.0, satisfaction));
        // A satisfaction of 0.456 shows 46%. Values outside 0..1 show 0% or 100%.
        int percent = (int) Math.round(share * 100.0);
        // The slowed note appears only when the draw is partly met. Zero and full show none.
        String throttle = share > 0.0 && share < 1.0 ? " (fire slowed by the power)" : "";
        return "&7Status: &f" + status.text() + "&7 - power &f" + percent + "%" + throttle;
    }

    /** A readable name for the loaded round. */
    public static String roundName(RoundType type) {
        String spaced = type.configKey().replace('-', ' ');
        // Hyphens become spaces and only the first letter is capitalised. For example,
        // "hollow-point" becomes "Hollow point".
        return Character.toUpperCase(spaced.charAt(0)) + spaced.substring(1).toLowerCase(Locale.ROOT);
    }
}
