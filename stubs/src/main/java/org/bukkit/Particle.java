package org.bukkit;

/** Stand-in for Bukkit's {@code Particle}: the particles the plug-in names (spawned particles are dropped). */
public enum Particle {
    BLOCK, CAMPFIRE_COSY_SMOKE, CLOUD, COMPOSTER, CRIT, DUST, DUST_COLOR_TRANSITION, ELECTRIC_SPARK, END_ROD, EXPLOSION,
    EXPLOSION_EMITTER, FLAME, FLASH, LARGE_SMOKE, LAVA, PORTAL, SMOKE, SONIC_BOOM;

    /** Colour and size of a dust particle. */
    public static class DustOptions {
        private final Color color;
        private final float size;

        public DustOptions(Color color, float size) {
            this.color = color;
            this.size = size;
        }
    }

    /** A dust particle fading from one colour to another. */
    public static class DustTransition extends DustOptions {
        private final Color toColor;

        public DustTransition(Color fromColor, Color toColor, float size) {
            super(fromColor, size);
            this.toColor = toColor;
        }
    }
}
