package org.bukkit.event;

/** Stand-in for Bukkit's {@code Listener}: a holder of {@link EventHandler} methods. */
public interface Listener {
}
