package io.corefactory.paper.turret;

import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.LivingEntity;

/**
 * Applies a turret's damage to a living target in two steps: absorption
 * hearts are consumed first, and the remainder is then removed as health.
 */
public final class TurretStrike {

    /** Damage dealt by the finishing vanilla hit. */
    private static final double KILL_BLOW_DAMAGE = 1000.0;

    private TurretStrike() {
    }

    /**
     * Strikes with {@code amount} of damage and returns the total actually
     * removed from the target: absorption hearts plus health. A dead entity,
     * or a non-positive amount, takes nothing from health.
     */
    public static double strike(LivingEntity struck, double amount) {
        // Written as a negated comparison so NaN is rejected along with zero and negatives.
        if (!(amount > 0.0)) {
            return 0.0;
        }

        // A negative absorption reading is treated as none.
        double absorption = Math.max(0.0, struck.getAbsorptionAmount());
        double fromAbsorption = Math.min(absorption, amount);
        if (fromAbsorption > 0.0) {
            struck.setAbsorptionAmount(absorption - fromAbsorption);
        }
        double remaining = amount - fromAbsorption;

        double health = struck.getHealth();
        if (remaining <= 0.0 || health <= 0.0) {
            return fromAbsorption;
        }
        // A non-lethal hit sets health directly, capped at max health. For example, health 10 and
        // remaining 4 leaves 6.
        if (health - remaining > 0.0) {
            struck.setHealth(Math.min(maxHealthOf(struck), health - remaining));
            // Read back, since the health may not have changed as asked.
            return fromAbsorption + Math.max(0.0, health - struck.getHealth());
        }

        // A hit that would reach zero goes through a vanilla hit instead. For example, health 6
        // and remaining 8 goes here.
        return fromAbsorption + killBlow(struck, health);
    }

    /**
     * Drops the target to one health point and finishes it with a large
     * vanilla hit, returning the health actually lost.
     */
    private static double killBlow(LivingEntity struck, double health) {
        struck.setHealth(1.0);
        // Clears the hurt cooldown so the finishing hit is not ignored.
        struck.setNoDamageTicks(0);
        struck.damage(KILL_BLOW_DAMAGE);

        double after = struck.getHealth();
        // If the target survives the hit, only the health it actually lost is counted.
        return Math.max(0.0, health - Math.max(0.0, after));
    }

    /** The target's armour value, or zero without the attribute. */
    public static double armourOf(LivingEntity living) {
        AttributeInstance armour = living.getAttribute(Attribute.ARMOR);
        return armour == null ? 0.0 : armour.getValue();
    }

    /** The target's armour toughness, or zero without the attribute. */
    public static double toughnessOf(LivingEntity living) {
        AttributeInstance toughness = living.getAttribute(Attribute.ARMOR_TOUGHNESS);
        return toughness == null ? 0.0 : toughness.getValue();
    }

    private static double maxHealthOf(LivingEntity living) {
        AttributeInstance maxHealth = living.getAttribute(Attribute.MAX_HEALTH);
        // Without a max-health attribute, the current health is the cap, so a hit never raises it.
        return maxHealth == null ? living.getHealth() : maxHealth.getValue();
    }
}
