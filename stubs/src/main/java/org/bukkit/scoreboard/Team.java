package org.bukkit.scoreboard;

import java.util.LinkedHashSet;
import java.util.Set;

/** Stand-in for Paper's {@code Team}: a named set of entries; an entry is on one team per board. */
public class Team {
    private final String name;
    private final Set<String> entries = new LinkedHashSet<>();

    Team(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean hasEntry(String entry) {
        return entries.contains(entry);
    }
}
