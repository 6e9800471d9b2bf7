package io.corefactory.paper.artillery;

import io.corefactory.core.artillery.ArtilleryShell;
import io.corefactory.core.artillery.ChargeTier;

import java.util.List;
import java.util.UUID;

/**
 * One player's targeting state.
 */
final class TargetSession {

    final UUID player;
    final CommandCenter center;

    /**
     * Shell, tier, elevation and direction stay fixed for the session; only the view and the
     * cached state change.
     */
    final ArtilleryShell shell;
    final ChargeTier tier;
    final double elevation;
    /** The horizontal firing direction. */
    final double dirX;
    final double dirZ;

    TargetView view;
    /** When the player last touched the display, in millis. */
    long lastActivityMillis;
    /** The tick of this player's last click, or Long.MIN_VALUE before any. */
    long lastClickTick = Long.MIN_VALUE;

    /** The button under the pointer. */
    TargetButton hover;

    /**
     * The real surface, as map colours, the view and scale it was read at,
     * and whether a read is still running.
     */
    byte[] terrain;
    TargetView terrainView;
    /**
     * NaN compares unequal to every value, itself included, so no scale can match before the first
     * read.
     */
    double terrainBpp = Double.NaN;
    /** The tick the surface was last requested. */
    long terrainTick = Long.MIN_VALUE;
    boolean terrainLoading;

    /**
     * The last frame drawn, and what it was derived from, so an unchanged
     * view need not be drawn again.
     */
    byte[] frame;
    /**
     * Empty until the first frame is drawn, so the first key built never matches it.
     */
    List<Object> frameKey = List.of();

    TargetSession(UUID player, CommandCenter center, ArtilleryShell shell,
            ChargeTier tier, double elevation, TargetView view, double dirX,
            double dirZ, long now) {
        this.player = player;
        this.center = center;
        this.shell = shell;
        this.tier = tier;
        this.elevation = elevation;
        this.view = view;
        this.dirX = dirX;
        this.dirZ = dirZ;
        this.lastActivityMillis = now;
    }
}
