package org.bukkit.scoreboard;

/** Stand-in for Paper's {@code ScoreboardManager}: holds the server's main scoreboard. */
public class ScoreboardManager {
    private final Scoreboard main = new Scoreboard();

    public Scoreboard getMainScoreboard() {
        return main;
    }
}
