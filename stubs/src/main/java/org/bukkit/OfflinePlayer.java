package org.bukkit;

import java.util.UUID;

/** Stand-in for Paper's {@code OfflinePlayer}: a player known by UUID and name, online or not. */
public interface OfflinePlayer {
    String getName();

    UUID getUniqueId();

    boolean isOnline();

    boolean hasPlayedBefore();

    /** A player who never joined (what the server answers for an unknown UUID or name). */
    static OfflinePlayer standInUnknown(UUID id, String name) {
        return new OfflinePlayer() {
            public String getName() { return name; }
            public UUID getUniqueId() { return id; }
            public boolean isOnline() { return false; }
            public boolean hasPlayedBefore() { return false; }
        };
    }
}
