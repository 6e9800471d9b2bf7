package org.bukkit.event;

/** Stand-in for Bukkit's {@code Cancellable}. */
public interface Cancellable {

    boolean isCancelled();

    void setCancelled(boolean cancel);
}
