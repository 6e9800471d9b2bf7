package org.bukkit.block;

/** Stand-in for Bukkit's {@code Crafter}: a crafter block state with disabled slots. */
public interface Crafter extends Container {
    boolean isSlotDisabled(int slot);

    void setSlotDisabled(int slot, boolean disabled);
}
