package com.sk89q.worldguard.protection.flags;

/** Stand-in for WorldGuard's {@code Flag}: a named region setting. */
public abstract class Flag<T> {
    private final String name;

    protected Flag(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The value in effect where no region sets it, or null. */
    public T getDefault() {
        return null;
    }
}
