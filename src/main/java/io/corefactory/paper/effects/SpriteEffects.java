package io.corefactory.paper.effects;

import io.corefactory.core.engine.VisualCatalog;
import io.corefactory.core.engine.Visuals;
import io.corefactory.core.item.ItemFactory;
import io.corefactory.paper.TickScheduler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Display;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Transformation;
import org.bukkit.util.Vector;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * A {@link Visuals} adapter that shows catalog effects as item display sprites. Each placement of
 * an effect spawns after its delay, grows from its start pose to its end pose, and shrinks away
 * before it is removed.
 *
 * <p>Transforms are interpolated client side, so a pose change sent once moves smoothly. The
 * number of live sprites is capped; effects that would go over the cap are dropped.
 */
public final class SpriteEffects implements Visuals {

    private static final String TICK_NAME = "sprites";

    private final Plugin plugin;
    private final TickScheduler ticks;
    private final boolean enabled;
    private final int maxSprites;
    private final Map<String, ItemStack> items = new HashMap<>();
    private final List<Sprite> live = new ArrayList<>();
    private int reserved;
    private boolean warnedFull;
    private boolean started;

    public SpriteEffects(Plugin plugin, TickScheduler ticks, boolean enabled, int maxSprites) {
        this.plugin = plugin;
        this.ticks = ticks;
        this.enabled = enabled;
        // Clamped so a zero or negative setting still allows one sprite.
        this.maxSprites = Math.max(1, maxSprites);
    }

    public void start() {
        // Calling start twice registers the tick once. A disabled instance never ticks.
        if (enabled && !started) {
            ticks.register(TICK_NAME, 1, this::tick);
            started = true;
        }
    }

    public void stop() {
        if (started) {
            ticks.remove(TICK_NAME);
            started = false;
        }
        for (Sprite sprite : live) {
            // Sprites still waiting out their delay have no entity yet.
            if (sprite.display != null) sprite.display.remove();
        }
        live.clear();
        reserved = 0;
    }

    @Override
    public void play(String effect, Location at, double scale) {
        if (!enabled) return;
        // Entities may only be spawned on the main thread. The location is copied because the
        // caller may change it before the task runs.
        if (!Bukkit.isPrimaryThread()) {
            Location copy = at.clone();
            Bukkit.getScheduler().runTask(plugin, () -> play(effect, copy, scale));
            return;
        }
        Optional<VisualCatalog.Effect> found = VisualCatalog.find(effect);
        World world = at.getWorld();
        if (found.isEmpty() || world == null
                || !world.isChunkLoaded(at.getBlockX() >> 4, at.getBlockZ() >> 4)) {
            return;
        }
        var placements = VisualCatalog.placements(found.get(), scale);
        // The budget counts every placement, including ones not yet spawned. An effect that does
        // not fit whole is dropped whole. With a cap of 64 and 60 reserved, 5 placements are
        // refused.
        if (reserved + placements.size() > maxSprites) {
            if (!warnedFull) {
                // Never reset, so the warning appears once per instance.
                warnedFull = true;
                plugin.getLogger().warning("Sprite effects reached effects.max-sprites (" + maxSprites
                        + "). Newer effects are dropped until some finish. Raise the cap to show more.");
            }
            return;
        }
        // One copy is shared by every placement of this effect and never changed.
        Location origin = at.clone();
        for (var placement : placements) {
            live.add(new Sprite(origin, placement));
        }
        reserved += placements.size();
    }

    private void tick() {
        Iterator<Sprite> it = live.iterator();
        while (it.hasNext()) {
            Sprite sprite = it.next();
            // Age is raised first, so a delay of 0 spawns on the first tick.
            sprite.age++;
            var placement = sprite.placement;
            if (sprite.display != null && !sprite.display.isValid()) {
                // Something else removed the entity: drop the handle and the budget rather than
                // poking a removed entity every tick until the sprite happens to expire.
                it.remove();
                reserved--;
                continue;
            }
            if (sprite.display == null && sprite.age >= placement.delay()) {
                // spawn returns null while the chunk is unloaded. It is retried each tick until
                // the lifetime ends, and the budget stays held meanwhile.
                sprite.display = spawn(sprite);
                sprite.spawnedAge = sprite.age;
            } else if (sprite.display != null && !sprite.grown && sprite.age > sprite.spawnedAge) {
                // The spawn tick sets the start pose; a tick later that has reached the client, so
                // the interpolation toward the end pose has a real starting point.
                grow(sprite.display, placement);
                sprite.grown = true;
            } else if (sprite.display != null && sprite.grown && !sprite.shrinking && placement.fade() > 0
                    && sprite.age >= placement.delay() + placement.lifetime() - placement.fade()) {
                // Dissolve away rather than hold to the last tick and vanish at full size.
                shrink(sprite.display, placement);
                sprite.shrinking = true;
            }
            // Removal happens at this age whether or not the sprite ever spawned. Each sprite
            // frees its budget exactly once, here or at the invalid check.
            if (sprite.age >= placement.delay() + placement.lifetime()) {
                if (sprite.display != null) sprite.display.remove();
                it.remove();
                reserved--;
            }
        }
    }

    private ItemDisplay spawn(Sprite sprite) {
        Location origin = sprite.origin;
        World world = origin.getWorld();
        if (world == null || !world.isChunkLoaded(origin.getBlockX() >> 4, origin.getBlockZ() >> 4)) {
            return null;
        }
        var item = item(sprite.placement.sprite());
        var placement = sprite.placement;
        return world.spawn(origin, ItemDisplay.class, display -> {
            display.setItemStack(item);
            display.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.GUI);
            display.setBillboard(Display.Billboard.CENTER);
            // Full brightness, so the sprite is not dimmed by whatever block it spawns in.
            display.setBrightness(new Display.Brightness(15, 15));
            // Zero interpolation so the start pose shows at once instead of animating in from the
            // default.
            display.setInterpolationDelay(0);
            display.setInterpolationDuration(0);
            display.setTransformation(transform(placement.from(), placement.startScale()));
            // Not saved with the chunk, so no sprite outlives a restart.
            display.setPersistent(false);
        });
    }

    private static void grow(ItemDisplay display, VisualCatalog.Placement placement) {
        display.setInterpolationDelay(0);
        // Growth starts one tick after spawn, so it takes lifetime - 1 ticks: 19 for a lifetime of
        // 20, and never less than 1.
        display.setInterpolationDuration(Math.max(1, placement.lifetime() - 1));
        display.setTransformation(transform(placement.offset(), placement.endScale()));
    }

    private static void shrink(ItemDisplay display, VisualCatalog.Placement placement) {
        display.setInterpolationDelay(0);
        display.setInterpolationDuration(placement.fade());
        // A scale of 0 shrinks the sprite to nothing over the fade.
        display.setTransformation(transform(placement.offset(), 0));
    }

    /** The item for a sprite, built once per sprite id and reused. */
    private ItemStack item(String sprite) {
        // One stack per sprite id, reused by every display that shows it.
        return items.computeIfAbsent(sprite, id -> {
            ItemStack stack = new ItemStack(Material.PAPER);
            ItemMeta meta = stack.getItemMeta();
            meta.setItemModel(new NamespacedKey("corefactory", ItemFactory.modelKey("particle", id)));
            stack.setItemMeta(meta);
            return stack;
        });
    }

    /** A pure scale-and-translate pose. */
    private static Transformation transform(Vector at, double size) {
        // Uniform scale on all axes, with no rotation.
        float s = (float) size;
        return new Transformation(
                new Vector3f((float) at.getX(), (float) at.getY(), (float) at.getZ()),
                new Quaternionf(),
                new Vector3f(s, s, s),
                new Quaternionf());
    }

    /** One placement of an effect: the entity it spawns and the state it moves through. */
    private static final class Sprite {
        private final Location origin;
        private final VisualCatalog.Placement placement;
        private int age;
        /**
         * Stays -1 until an entity has been spawned.
         */
        private int spawnedAge = -1;
        private boolean grown;
        private boolean shrinking;
        private ItemDisplay display;

        private Sprite(Location origin, VisualCatalog.Placement placement) {
            this.origin = origin;
            this.placement = placement;
        }
    }
}
