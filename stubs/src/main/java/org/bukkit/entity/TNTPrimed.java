/*
 * Primed TNT that falls and explodes when its fuse runs out; unlike vanilla, it takes every
 * non-liquid block but bedrock within radius 4, ignoring blast resistance, and breaks them without
 * drops.
 */
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.event.entity.EntityExplodeEvent;

/** Stand-in for Paper's {@code TNTPrimed}: falls, burns its fuse each tick and explodes like vanilla TNT. */
public class TNTPrimed extends Entity {
    private static final int POWER = 4;
    private int fuseTicks = 80;
    private Entity source;

    @Override
    public EntityType getType() {
        return EntityType.TNT;
    }

    @Override
    protected boolean standInFalls() {
        return true;
    }

    @Override
    public double standInWidth() {
        return 0.98;
    }

    @Override
    public double standInHeight() {
        return 0.98;
    }

    public void setFuseTicks(int ticks) {
        this.fuseTicks = ticks;
    }

    public Entity getSource() {
        return source;
    }

    public void setSource(Entity source) {
        this.source = source;
    }

    @Override
    public void standInTick() {
        super.standInTick();
        if (isValid() && --fuseTicks <= 0) {
            explode();
        }
    }

    /** Fires EntityExplodeEvent with the non-liquid blocks within reach; breaks them unless cancelled. */
    private void explode() {
        Location at = getLocation();
        List<Block> blocks = new ArrayList<>();
        for (int x = -POWER; x <= POWER; x++) {
            for (int y = -POWER; y <= POWER; y++) {
                for (int z = -POWER; z <= POWER; z++) {
                    if (x * x + y * y + z * z > POWER * POWER) continue;
                    Block block = world.getBlockAt(at.getBlockX() + x, at.getBlockY() + y, at.getBlockZ() + z);
                    if (!block.getType().isAir() && !block.isLiquid() && block.getType() != Material.BEDROCK) {
                        blocks.add(block);
                    }
                }
            }
        }
        EntityExplodeEvent event = new EntityExplodeEvent(this, at, blocks, 1.0F / POWER);
        Bukkit.getPluginManager().callEvent(event);
        remove();
        if (!event.isCancelled()) {
            world.createExplosion(at, POWER, false, false); // hurts living entities near by
            for (Block block : event.blockList()) {
                block.setType(Material.AIR);
            }
        }
    }
}
