package org.bukkit.event.inventory;

/** Stand-in for Paper's {@code DragType}: how a drag spreads the cursor. */
public enum DragType {
    /** One item a slot (right button). */
    SINGLE,
    /** The cursor shared evenly (left button). */
    EVEN
}
