package org.bukkit.permissions;

/** Stand-in for Bukkit's {@code Permissible}: something that holds permission nodes. */
public interface Permissible {

    boolean hasPermission(String name);
}
