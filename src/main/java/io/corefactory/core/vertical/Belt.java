package io.corefactory.core.vertical;

import java.util.Objects;

/**
 * A single tower belt: the direction of its flow and its speed level.
 *
 * @param direction where items go along it
 * @param level     the speed level, {@code 1}..{@link VerticalLevels#LEVELS}
 */
public record Belt(VerticalDir direction, int level) {

    public Belt {
        Objects.requireNonNull(direction, "direction");
        // The range matches the VerticalLevels table, so looking up any belt's level never throws.
        if (level < 1 || level > VerticalLevels.LEVELS) {
            throw new IllegalArgumentException("level must be 1 to " + VerticalLevels.LEVELS + ": " + level);
        }
    }

    /** The same belt with its flow set to {@code newDirection}; the level is kept. */
    public Belt withDirection(VerticalDir newDirection) {
        // A new record is returned; the receiver keeps its direction.
        return new Belt(newDirection, level);
    }
}
