package org.bukkit;

import java.util.UUID;

/** Stand-in for Paper's {@code OfflinePlayer}: a player known by UUID and name, online or not. */
public interface OfflinePlayer {
    String getName();

    UUID getUniqueId();

    boolean isOnline();

    boolean hasPlayedBefore();

    /** A player who is not online: one who joined before, or one the server never saw (for an unknown UUID or name). */
    static OfflinePlayer standInOffline(UUID id, String name, boolean playedBefore) {
        return new OfflinePlayer() {
            public String getName() { return name; }
            public UUID getUniqueId() { return id; }
            public boolean isOnline() { return false; }
            public boolean hasPlayedBefore() { return playedBefore; }
        };
    }
}
