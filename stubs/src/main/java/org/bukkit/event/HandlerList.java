package org.bukkit.event;

/** Stand-in for Bukkit's {@code HandlerList}; the stand-in plug-in manager keeps the handlers itself. */
public class HandlerList {
}
