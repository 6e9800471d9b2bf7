package org.bukkit.potion;

/** Stand-in for Paper's {@code PotionEffectType}: the effects the plug-in gives or checks. */
public class PotionEffectType {
    /**
     * This stub has only these seven effect types and no registry lookup, while the server has
     * many more.
     */
    public static final PotionEffectType BLINDNESS = new PotionEffectType("blindness");
    public static final PotionEffectType FIRE_RESISTANCE = new PotionEffectType("fire_resistance");
    public static final PotionEffectType LEVITATION = new PotionEffectType("levitation");
    public static final PotionEffectType NAUSEA = new PotionEffectType("nausea");
    public static final PotionEffectType POISON = new PotionEffectType("poison");
    public static final PotionEffectType SLOWNESS = new PotionEffectType("slowness");
    public static final PotionEffectType WITHER = new PotionEffectType("wither");

    private final String name;

    private PotionEffectType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "minecraft:" + name;
    }
}
