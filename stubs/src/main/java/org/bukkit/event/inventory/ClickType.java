package org.bukkit.event.inventory;

/** Stand-in for Paper's {@code ClickType}: how a slot was clicked. */
public enum ClickType {
    LEFT, SHIFT_LEFT, RIGHT, SHIFT_RIGHT, WINDOW_BORDER_LEFT, WINDOW_BORDER_RIGHT, MIDDLE, NUMBER_KEY, DOUBLE_CLICK, DROP,
    CONTROL_DROP, CREATIVE, SWAP_OFFHAND, UNKNOWN;

    public boolean isRightClick() {
        // Unlike Bukkit, this also counts WINDOW_BORDER_RIGHT as a right click.
        return this == RIGHT || this == SHIFT_RIGHT || this == WINDOW_BORDER_RIGHT;
    }
}
