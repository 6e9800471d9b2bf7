package org.bukkit.permissions;

/** Stand-in for Bukkit's {@code PermissionDefault}: who holds a node nobody granted. */
public enum PermissionDefault { TRUE, FALSE, OP, NOT_OP }
