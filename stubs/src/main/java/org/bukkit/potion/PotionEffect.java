package org.bukkit.potion;

/** Stand-in for Paper's {@code PotionEffect}: type, duration in ticks and amplifier. */
public class PotionEffect {
    private final PotionEffectType type;
    private final int duration;

    public PotionEffect(PotionEffectType type, int duration, int amplifier) {
        this.type = type;
        this.duration = duration;
    }

    public PotionEffectType getType() {
        return type;
    }

    public int getDuration() {
        return duration;
    }
}
