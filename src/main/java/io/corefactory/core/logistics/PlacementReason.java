package io.corefactory.core.logistics;

/** Result of trying to place one more element. */
public enum PlacementReason {

    /** Fits; the element may be placed. */
    OK,

    /** The cell is already taken by a belt, an endpoint or a port. */
    OCCUPIED,

    /** A cell would be fed by more than one feeder. */
    MERGE,

    /** A feeder would deliver into an element from a side it does not take input from. */
    BLOCKED
}
