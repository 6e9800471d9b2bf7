package org.bukkit.block.data;

/** Stand-in for Bukkit's {@code Bisected}: block data of a block made of an upper and a lower half. */
public interface Bisected {
}
