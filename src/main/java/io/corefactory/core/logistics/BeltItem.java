package io.corefactory.core.logistics;

/** A read-only view of one item on a unit: its position along the unit, 0.0 entry to 1.0 exit. */
public record BeltItem(Item item, double position) {}
