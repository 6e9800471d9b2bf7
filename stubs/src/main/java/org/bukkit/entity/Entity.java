/*
 * Keeps one entity's identity, place, motion and flags in fields, with a simple tick that moves
 * falling kinds and lands them on solid blocks.
 */
package org.bukkit.entity;

import java.util.UUID;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/** Stand-in for Paper's {@code Entity}: a UUID, world, location, velocity and data container kept in memory. */
public class Entity {
    private final UUID id;
    private final PersistentDataContainer data = new PersistentDataContainer();
    protected World world;
    protected Location location;
    private boolean valid;
    private boolean removed;
    private Vector velocity = new Vector();
    private boolean gravity = true;
    private boolean onGround;
    private int fireTicks;
    private Component customName;
    private boolean persistent = true;
    private boolean visibleByDefault = true;

    public Entity() {
        this(UUID.randomUUID());
    }

    protected Entity(UUID id) {
        this.id = id;
    }

    /** Called by World.spawn: places the entity and makes it valid. */
    public void standInSpawn(World world, Location location) {
        this.world = world;
        this.location = location;
        this.valid = true;
    }

    /** One server tick: entities that fall move under gravity and land on solid blocks. */
    public void standInTick() {
        if (!isValid() || !standInFalls()) return;
        if (gravity) velocity.setY(velocity.getY() - 0.04);
        Location next = location.clone().add(velocity.getX(), velocity.getY(), velocity.getZ());
        Block under = world.getBlockAt(next.getBlockX(), (int) Math.floor(next.getY() - 1.0E-3), next.getBlockZ());
        if (velocity.getY() <= 0 && under.getType().isSolid()) {
            next.setY(under.getY() + 1);
            velocity = new Vector(velocity.getX() * 0.5, 0, velocity.getZ() * 0.5);
            location = next;
            onGround = true;
            standInLanded(under);
            return;
        }
        onGround = false;
        location = next;
        velocity.multiply(0.98);
    }

    /** Whether this kind moves under gravity (items, primed TNT, falling blocks). */
    protected boolean standInFalls() {
        return false;
    }

    /** Called when a falling entity lands on the given block. */
    protected void standInLanded(Block ground) {
    }

    public double standInWidth() {
        return 0.6;
    }

    public double standInHeight() {
        return 1.8;
    }

    public EntityType getType() {
        return EntityType.UNKNOWN;
    }

    public UUID getUniqueId() {
        return id;
    }

    public String getName() {
        // An unnamed entity gives its enum type name, such as ZOMBIE, where Paper gives the type's
        // display name.
        return customName == null ? getType().name() : PlainTextComponentSerializer.plainText().serialize(customName);
    }

    public World getWorld() {
        return world;
    }

    public Location getLocation() {
        return location == null ? null : location.clone();
    }

    public double getX() {
        return location.getX();
    }

    public double getY() {
        return location.getY();
    }

    public double getZ() {
        return location.getZ();
    }

    /**
     * Always moves and returns true, even for a removed entity, for which Paper returns false.
     */
    public boolean teleport(Location to) {
        World target = to.getWorld() == null ? world : to.getWorld();
        if (world != null && target != world) {
            target.standInAdd(this); // a move between worlds
        }
        world = target;
        location = to.clone();
        return true;
    }

    public BoundingBox getBoundingBox() {
        double w = standInWidth() / 2;
        return new BoundingBox(location.getX() - w, location.getY(), location.getZ() - w,
                location.getX() + w, location.getY() + standInHeight(), location.getZ() + w);
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    public void remove() {
        removed = true;
        valid = false;
    }

    public boolean isValid() {
        return valid && !isDead();
    }

    public boolean isDead() {
        return removed;
    }

    public Vector getVelocity() {
        return velocity.clone();
    }

    public void setVelocity(Vector velocity) {
        this.velocity = velocity.clone();
    }

    public boolean hasGravity() {
        return gravity;
    }

    public void setGravity(boolean gravity) {
        this.gravity = gravity;
    }

    public boolean isOnGround() {
        return onGround;
    }

    /** A non-persistent entity goes when its chunk unloads (the stand-in saves no entities). */
    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    public boolean isPersistent() {
        return persistent;
    }

    /** Client-side visibility only. */
    public void setVisibleByDefault(boolean visible) {
        visibleByDefault = visible;
    }

    public boolean isVisibleByDefault() {
        return visibleByDefault;
    }

    public int getFireTicks() {
        return fireTicks;
    }

    /**
     * The ticks stay as set: nothing here counts them down, while the server lowers them as the
     * entity burns.
     */
    public void setFireTicks(int ticks) {
        this.fireTicks = ticks;
    }

    /** Fall damage is not modelled. */
    public void setFallDistance(float distance) {
    }

    public Component customName() {
        return customName;
    }

    public void customName(Component name) {
        this.customName = name;
    }
}
