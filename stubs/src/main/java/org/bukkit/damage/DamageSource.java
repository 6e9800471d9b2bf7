package org.bukkit.damage;

import org.bukkit.Location;

/** Stand-in for Paper's {@code DamageSource}: nothing in the stand-in reads its type or place. */
public class DamageSource {
    private DamageSource() {
    }

    public static Builder builder(DamageType type) {
        return new Builder();
    }

    /** Builds a damage source. */
    public static final class Builder {
        private Builder() {
        }

        public Builder withDamageLocation(Location location) {
            return this;
        }

        public DamageSource build() {
            return new DamageSource();
        }
    }
}
