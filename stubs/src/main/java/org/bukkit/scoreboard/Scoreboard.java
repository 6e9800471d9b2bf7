package org.bukkit.scoreboard;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for Paper's {@code Scoreboard}: teams by name. */
public class Scoreboard {
    private final Map<String, Team> teams = new LinkedHashMap<>();

    /** The team an entry (player name) belongs to, or null. */
    public Team getEntryTeam(String entry) {
        return teams.values().stream().filter(team -> team.hasEntry(entry)).findFirst().orElse(null);
    }
}
