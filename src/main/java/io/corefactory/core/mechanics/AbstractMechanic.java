package io.corefactory.core.mechanics;

import io.corefactory.api.BlockChangeSet;
import io.corefactory.api.DetonationContext;
import io.corefactory.api.Mechanic;

import java.util.Collection;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Shared helpers so concrete mechanics stay short and focused. */
public abstract class AbstractMechanic implements Mechanic {

    private final String id;
    private final String summary;
    protected final Toolkit kit;

    protected AbstractMechanic(String id, String summary, Toolkit kit) {
        this.id = id;
        this.summary = summary;
        this.kit = kit;
    }

    @Override
    public final String id() { return id; }

    @Override
    public final String summary() { return summary; }

    /** Radius/damage-driven sphere blast; the workhorse most mechanics build upon. */
    protected void standardBlast(DetonationContext ctx, double defaultDamage) {
        // The chain delay per block defaults to 2.0, and the completion callback is empty, so
        // callers get no hook after the blast finishes.
        kit.blast().run(ctx, ctx.tnt().radius(), damage(ctx, defaultDamage),
                ctx.settings().getDouble("chain-delay-per-block", 2.0), set -> { });
    }

    /** Reads the damage setting, with a per-mechanic default. */
    protected static double damage(DetonationContext ctx, double fallback) {
        return ctx.settings().getDouble("damage", fallback);
    }

    /** Submits a change set to the world. */
    protected static void submit(DetonationContext ctx, BlockChangeSet set) {
        // The completion callback does nothing, so the caller is not told when the change set is
        // applied.
        ctx.api().submitBlockChanges(ctx.world(), set, () -> { });
    }

    /** Whether a block may be altered at all: not air, not TNT, and not protected. */
    protected static boolean breakable(DetonationContext ctx, Block block) {
        Material type = block.getType();
        // TNT is never counted as breakable, so callers that use this check leave other TNT in
        // place.
        return !type.isAir() && type != Material.TNT
                && !ctx.api().protection().isProtected(block);
    }

    protected static Material material(String name, Material fallback) {
        // A null or unrecognised name falls back, so a bad setting never yields a null material.
        Material material = name == null ? null : Material.matchMaterial(name);
        return material == null ? fallback : material;
    }

    protected static BlockData data(String name, Material fallback) {
        return material(name, fallback).createBlockData();
    }

    /** Hands items to a player when possible, otherwise drops them at the given location. */
    protected static void deliver(Location at, Entity recipient, Collection<ItemStack> items) {
        // Returns before the location's world is read when there is nothing to hand out.
        if (items.isEmpty()) {
            return;
        }
        World world = at.getWorld();
        if (recipient instanceof Player player) {
            // addItem returns whatever did not fit, and only those leftovers are dropped at the
            // location.
            Map<Integer, ItemStack> leftovers = player.getInventory().addItem(items.toArray(new ItemStack[0]));
            leftovers.values().forEach(item -> world.dropItemNaturally(at, item));
        } else {
            items.forEach(item -> world.dropItemNaturally(at, item));
        }
    }

    protected static boolean isContainerType(Material material) {
        // This matches on the end of the enum name, so TRAPPED_CHEST, ENDER_CHEST and every
        // coloured shulker box count too.
        String name = material.name();
        return name.endsWith("CHEST") || name.endsWith("BARREL") || name.endsWith("SHULKER_BOX");
    }
}
