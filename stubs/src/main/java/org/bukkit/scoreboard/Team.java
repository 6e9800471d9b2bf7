package org.bukkit.scoreboard;

import java.util.LinkedHashSet;
import java.util.Set;

/** Stand-in for Paper's {@code Team}: a named set of entries; an entry is on one team per board. */
public class Team {
    private final Scoreboard board;
    private final String name;
    private final Set<String> entries = new LinkedHashSet<>();

    Team(Scoreboard board, String name) {
        this.board = board;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void addEntry(String entry) {
        Team old = board.getEntryTeam(entry);
        if (old != null) old.removeEntry(entry);
        entries.add(entry);
    }

    public boolean removeEntry(String entry) {
        return entries.remove(entry);
    }

    public boolean hasEntry(String entry) {
        return entries.contains(entry);
    }
}
