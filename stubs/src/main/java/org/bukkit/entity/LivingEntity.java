/*
 * Living entity state kept in plain fields; unlike Paper, damage fires no EntityDamageEvent and
 * ignores any source it is given.
 */
package org.bukkit.entity;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.damage.DamageSource;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.RayTraceResult;

/** Stand-in for Paper's {@code LivingEntity}: health, absorption, attributes and potion effects kept in memory. */
public class LivingEntity extends Entity {
    private final Map<Attribute, AttributeInstance> attributes = new EnumMap<>(Attribute.class);
    /** Effects with the tick they were added at. */
    private final Map<PotionEffectType, PotionEffect> effects = new HashMap<>();
    private final Map<PotionEffectType, Integer> effectStart = new HashMap<>();
    private double health;
    private double absorption;

    public LivingEntity() {
        this(UUID.randomUUID());
    }

    protected LivingEntity(UUID id) {
        super(id);
        for (Attribute attribute : Attribute.values()) {
            attributes.put(attribute, new AttributeInstance(attribute, attribute == Attribute.MAX_HEALTH ? 20 : 0));
        }
        health = 20;
    }

    public AttributeInstance getAttribute(Attribute attribute) {
        return attributes.get(attribute);
    }

    public double getHealth() {
        return health;
    }

    public void setHealth(double health) {
        if (health < 0 || health > getAttribute(Attribute.MAX_HEALTH).getValue()) {
            throw new IllegalArgumentException("Health must be between 0 and max health: " + health);
        }
        boolean dies = this.health > 0 && health == 0;
        this.health = health;
        if (dies) died();
    }

    /** Called once when health reaches zero. */
    protected void died() {
    }

    public double getAbsorptionAmount() {
        return absorption;
    }

    public void setAbsorptionAmount(double amount) {
        this.absorption = Math.max(0, amount);
    }

    /** Hurt cooldowns are not modelled: every hit lands. */
    public void setNoDamageTicks(int ticks) {
    }

    /** Vanilla damage: armour reduction, then absorption, then health. */
    public void damage(double amount) {
        if (isDead() || this instanceof Player player
                && (player.getGameMode() == GameMode.CREATIVE || player.getGameMode() == GameMode.SPECTATOR)) {
            return;
        }
        double armour = getAttribute(Attribute.ARMOR).getValue();
        double toughness = getAttribute(Attribute.ARMOR_TOUGHNESS).getValue();
        // Armour points cut the damage, from armour/5 up to 20 (80%); Resistance and Protection
        // enchantments, which Paper also applies, are left out.
        double cut = Math.min(20, Math.max(armour / 5, armour - 4 * amount / (toughness + 8)));
        double left = amount * (1 - cut / 25);
        double fromAbsorption = Math.min(absorption, left);
        absorption -= fromAbsorption;
        setHealth(Math.max(0, health - (left - fromAbsorption)));
    }

    public void damage(double amount, Entity source) {
        damage(amount);
    }

    public void damage(double amount, DamageSource source) {
        damage(amount);
    }

    @Override
    public boolean isDead() {
        return super.isDead() || health <= 0;
    }

    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        effectStart.put(effect.getType(), Bukkit.getCurrentTick());
        return true;
    }

    /** The effect while its duration lasts (server ticks since it was added); infinite when negative. */
    public PotionEffect getPotionEffect(PotionEffectType type) {
        // Returns the effect as added, with its full duration, and drops it only when asked after
        // it has run out; Paper reports the remaining duration and removes effects as they tick
        // out.
        PotionEffect effect = effects.get(type);
        if (effect != null && effect.getDuration() >= 0
                && Bukkit.getCurrentTick() - effectStart.get(type) >= effect.getDuration()) {
            effects.remove(type);
            return null;
        }
        return effect;
    }

    public boolean hasPotionEffect(PotionEffectType type) {
        return getPotionEffect(type) != null;
    }

    public double getEyeHeight() {
        return standInHeight() * 0.85;
    }

    public Location getEyeLocation() {
        Location eye = getLocation();
        eye.add(0, getEyeHeight(), 0);
        return eye;
    }

    public RayTraceResult rayTraceBlocks(double maxDistance, FluidCollisionMode mode) {
        Location eye = getEyeLocation();
        return world.rayTraceBlocks(eye, eye.getDirection(), maxDistance, mode, false);
    }

    public Block getTargetBlockExact(int maxDistance) {
        RayTraceResult hit = rayTraceBlocks(maxDistance, FluidCollisionMode.NEVER);
        return hit == null ? null : hit.getHitBlock();
    }

    /** Arm swing: only the client sees it. */
    public void swingMainHand() {
    }
}
