package com.sk89q.worldguard.domains;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

/** Stand-in for WorldGuard's {@code DefaultDomain}: the players of a region's members or owners. */
public class DefaultDomain {
    private final Set<UUID> players = new LinkedHashSet<>();

    public boolean contains(UUID id) {
        return players.contains(id);
    }
}
