package io.corefactory.core.engine;

import io.corefactory.api.ProtectionService;
import io.corefactory.core.config.CoreSettings;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;

/**
 * Block protection and anchors.
 *
 * <p>There is no code path in this class that consults who owns a block. Protection is
 * a property of the block — the unbreakable list, anchor fields and the registered
 * claim guards — never of the owner.
 */
public final class ProtectionImpl implements ProtectionService {

    /** A spherical block-protection field around an anchor. */
    public record Field(Location centre, double radius) { }

    /** External claims a server may protect its blocks with. */
    private final java.util.List<ClaimGuard> guards = new java.util.ArrayList<>();

    /**
     * Replaced whole on reconfigure and never changed in place here.
     */
    private Set<Material> unbreakable;
    /** Anchor fields by key; adding under an existing key replaces the earlier field. */
    private final Map<String, Field> anchors = new LinkedHashMap<>();

    public ProtectionImpl(CoreSettings settings) {
        this.unbreakable = settings.unbreakable();
    }

    /** Adopts reloaded protection lists. */
    public void reconfigure(CoreSettings settings) {
        this.unbreakable = settings.unbreakable();
    }

    /**
     * A block is protected if it is in the unbreakable list, sits in an anchor field,
     * or any registered claim guard wants it kept — no part of that depends on who
     * owns the block.
     */
    @Override
    public boolean isProtected(Block block) {
        // The cheap list lookup comes first, and the anchor scan is skipped when no anchor exists.
        if (unbreakable.contains(block.getType())
                || (!anchors.isEmpty() && inAnchorField(block.getLocation()))) {
            return true;
        }
        // Guards are asked in registration order, and the first one that protects ends the search.
        for (ClaimGuard guard : guards) {
            if (guard.protects(block)) {
                return true;
            }
        }
        return false;
    }

    /** Registers an external claim system's per-block guard. */
    public void addGuard(ClaimGuard guard) {
        guards.add(guard);
    }

    /** Lets each guard drop its per-tick state. */
    public void beginTick() {
        for (ClaimGuard guard : guards) {
            guard.beginTick();
        }
    }

    /** Whether a location lies inside any anchor's protection sphere. */
    @Override
    public boolean inAnchorField(Location location) {
        if (anchors.isEmpty()) {
            return false;
        }
        for (Field field : anchors.values()) {
            // The world check comes first because Bukkit refuses distances between locations in
            // different worlds; a radius of 5 covers squared distances up to 25.
            if (field.centre().getWorld() == location.getWorld()
                    && field.centre().distanceSquared(location) <= field.radius() * field.radius()) {
                return true;
            }
        }
        return false;
    }

    /** Records an anchor's protection field, replacing an earlier one with the same key. */
    public void addAnchor(String key, Location centre, double radius) {
        // A LinkedHashMap keeps a replaced field at its key's original place in iteration order.
        anchors.put(key, new Field(centre, radius));
    }

    /** Drops the anchor field recorded under a key, if any. */
    public void removeAnchor(String key) {
        anchors.remove(key);
    }

    /** Forgets every anchor field. */
    public void clearAnchors() {
        anchors.clear();
    }
}
