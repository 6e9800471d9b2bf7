package org.bukkit.damage;

import org.bukkit.Location;

/** Stand-in for Paper's {@code DamageSource}: a damage type and where the damage came from. */
public class DamageSource {
    private final DamageType type;
    private final Location location;

    private DamageSource(DamageType type, Location location) {
        this.type = type;
        this.location = location;
    }

    public static Builder builder(DamageType type) {
        return new Builder(type);
    }

    public DamageType getDamageType() {
        return type;
    }

    public Location getDamageLocation() {
        return location == null ? null : location.clone();
    }

    /** Builds a damage source. */
    public static final class Builder {
        private final DamageType type;
        private Location location;

        private Builder(DamageType type) {
            this.type = type;
        }

        public Builder withDamageLocation(Location location) {
            this.location = location.clone();
            return this;
        }

        public DamageSource build() {
            return new DamageSource(type, location);
        }
    }
}
