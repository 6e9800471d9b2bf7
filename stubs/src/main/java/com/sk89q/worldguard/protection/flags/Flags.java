package com.sk89q.worldguard.protection.flags;

/** Stand-in for WorldGuard's {@code Flags}: the flags the plug-in reads. */
public final class Flags {
    public static final StateFlag TNT = new StateFlag("tnt", true);

    private Flags() {
    }
}
