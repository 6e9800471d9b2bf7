package io.corefactory.paper.vertical;

import io.corefactory.core.energy.Pos;
import io.corefactory.core.logistics.Item;
import io.corefactory.core.logistics.Port;

import java.util.Optional;
import java.util.UUID;

/**
 * A tower's view of its surroundings.
 *
 * <p>It answers whether an ordinary belt stands at a cell, can put an item onto
 * such a belt, and hands back the {@link Port} of whatever stands at a cell.
 */
public interface TowerNeighbours {
    /** Whether an ordinary belt stands at this cell. */
    boolean isRegularBelt(UUID world, Pos cell);

    /**
     * Place an item onto the ordinary belt standing at this cell.
     *
     * @return whether the item was taken
     */
    boolean putOnRegularBelt(UUID world, Pos cell, Item item);

    /** The port at this cell that the given actor may use. */
    Optional<Port> portAt(UUID world, Pos cell, UUID actor);

    /** The port at this cell that the tower may take items from. */
    Optional<Port> sourceAt(UUID world, Pos cell, UUID actor);
}
