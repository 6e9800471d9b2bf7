package org.bukkit;

/** Stand-in for Bukkit's {@code FluidCollisionMode}: whether a ray trace stops at fluids. */
public enum FluidCollisionMode {
    NEVER, SOURCE_ONLY, ALWAYS
}
