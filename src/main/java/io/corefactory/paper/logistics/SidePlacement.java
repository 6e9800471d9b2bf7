package io.corefactory.paper.logistics;

import io.corefactory.core.energy.Pos;
import io.corefactory.core.logistics.Dir;

import java.util.Optional;

/**
 * Where a picker or splitter placed against a cell faces, and whether it fits there. The side it
 * touches comes from the aim: the clicked cell is on that side.
 */
public final class SidePlacement {

    /** What the clicked cell offers a device placed beside it. */
    public enum Input {
        /** A belt flowing into the device. */
        BELT_INTO,
        /** The side of a straight belt, or of a vertical belt. */
        BELT_SIDE,
        /** A machine or a generator. */
        PORT,
        /** Anything else, such as a container or a belt side that gives nothing. */
        OTHER
    }

    /** What occupies the cell a device would take. */
    public enum Space { DEVICE, SOLID, ENTITY, FREE }

    private SidePlacement() {
    }

    /**
     * How a belt flowing {@code beltDir} presents to a device placed {@code toward} it, that is on
     * its side in that direction: OTHER when nothing can be taken there.
     */
    public static Input beltInput(Dir beltDir, Dir toward, boolean straight) {
        if (beltDir == toward) return Input.BELT_INTO;
        return straight && beltDir != toward.opposite() ? Input.BELT_SIDE : Input.OTHER;
    }

    /** A left click breaks a device unless a logistics item is in the hand, which places instead. */
    public static boolean breaksOnLeftClick(boolean holdingLogisticsItem) {
        return !holdingLogisticsItem;
    }

    /** The horizontal direction of a face normal, or empty for the top and bottom. */
    static Optional<Dir> dirOf(Pos face) {
        for (Dir dir : Dir.values()) {
            if (dir.step(new Pos(0, 0, 0)).equals(face)) return Optional.of(dir);
        }
        return Optional.empty();
    }

    /**
     * The direction of a picker or splitter placed against a cell, or empty when it does not fit.
     * Items move away from the clicked cell, or toward the player on a top or bottom face: a
     * picker takes from that cell, a splitter is fed from it, except that a splitter at a port
     * delivers straight into it.
     *
     * @param toward the clicked face's direction, from the clicked cell to the device; null for
     *     the top or bottom face
     * @param input what the clicked cell offers, {@link LogisticsService#inputAt}
     * @param onBelt whether a regular belt stands on the clicked cell
     * @param facing {@code Dir.fromPlacement} of the player's yaw
     */
    static Optional<Dir> sideDir(LogisticsIds.Kind kind, Dir toward, Input input,
            boolean onBelt, Dir facing) {
        // A machine is only reached from its sides.
        if (toward == null) {
            if (input == Input.PORT) return Optional.empty();
            return Optional.of(kind == LogisticsIds.Kind.PICKER ? facing.opposite() : facing);
        }
        if (onBelt && input == Input.OTHER) return Optional.empty();
        if (kind == LogisticsIds.Kind.PICKER) return Optional.of(toward.opposite());
        return switch (input) {
            case BELT_INTO, OTHER -> Optional.of(toward);
            case PORT -> Optional.of(toward.opposite());
            case BELT_SIDE -> Optional.empty();
        };
    }
}
