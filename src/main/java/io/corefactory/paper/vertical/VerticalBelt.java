/*
 * Holds one vertical belt's fixed identity (id, world, cell, level and owner) together with its
 * mutable direction and the ids of its display and interaction entities. Only code in this package
 * can change the mutable fields, through the package-private setters; other code can only read
 * them. belt() builds a new core Belt on every call, so it always reflects the direction last set.
 */
package io.corefactory.paper.vertical;

import io.corefactory.core.energy.Pos;
import io.corefactory.core.vertical.Belt;
import io.corefactory.core.vertical.VerticalDir;

import java.util.UUID;

/**
 * The published view of one vertical belt; its setters are package-private.
 */
public final class VerticalBelt {
    private final String id;
    private final UUID world;
    private final Pos pos;
    private final int level;
    private final UUID owner;

    private VerticalDir direction;
    /**
     * Display and interaction ids stay null until their setters run; the constructor leaves both
     * unset.
     */
    private UUID display;
    private UUID interaction;

    VerticalBelt(String id, UUID world, Pos pos, int level, VerticalDir direction, UUID owner) {
        this.id = id;
        this.world = world;
        this.pos = pos;
        this.level = level;
        this.direction = direction;
        this.owner = owner;
    }

    public String id() {
        return id;
    }

    public UUID world() {
        return world;
    }

    public Pos pos() {
        return pos;
    }

    public int level() {
        return level;
    }

    public UUID owner() {
        return owner;
    }

    public VerticalDir direction() {
        return direction;
    }

    /** The core belt for this cell, built fresh from the current direction and level. */
    Belt belt() {
        return new Belt(direction, level);
    }

    void setDirection(VerticalDir direction) {
        this.direction = direction;
    }

    public UUID display() {
        return display;
    }

    void setDisplay(UUID display) {
        this.display = display;
    }

    public UUID interaction() {
        return interaction;
    }

    void setInteraction(UUID interaction) {
        this.interaction = interaction;
    }
}
