package io.corefactory.core.engine;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;

/**
 * An observer of CoreFactory's own detonations, for addons that want to react to a
 * charge going off.
 */
@FunctionalInterface
public interface DetonationObserver {

    /**
     * Called when a charge detonates.
     *
     * @param world   the world the charge went off in
     * @param origin  the point the explosion originated from
     * @param power   the explosion's power
     * @param source  the source entity, or {@code null} if there is none
     */
    void onDetonation(World world, Location origin, double power, Entity source);
}
