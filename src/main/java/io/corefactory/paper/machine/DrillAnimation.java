package io.corefactory.paper.machine;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.util.Transformation;
import org.joml.Vector3f;

/**
 * The drill's mining animation: a vertical bob of the bit's
 * display, one keyframe every INTERVAL_TICKS ticks and one cycle
 * of FRAMES frames while the drill runs; an idle drill returns to
 * rest. Phase follows the game tick. The running state is keyed
 * by the placed machine.
 */
public final class DrillAnimation {

    /** The ticks between animation keyframes. */
    public static final int INTERVAL_TICKS = 5;
    /** The frames in one stroke cycle: rest, half, deepest, half. */
    public static final int FRAMES = 4;
    /** The depth of the stroke, in blocks. */
    public static final double STROKE = 0.125;
    /**
     * The translation is a float and the target a double, so they are compared within a tolerance.
     */
    private static final double EPSILON = 1e-06;

    /**
     * Weak keys let a machine's entry go once nothing else holds the machine. Lookups go by
     * PlacedMachine's equals.
     */
    private final Map<PlacedMachine, Boolean> running = new WeakHashMap<>();

    /** Records whether the machine's drill is running. */
    public void report(PlacedMachine machine, boolean active) {
        running.put(machine, active);
    }

    /** Advances one machine's animation at this tick. */
    public void tick(PlacedMachine placed, long tick) {
        if (placed.display() == null) {
            return;
        }
        // A machine never reported counts as idle and settles at rest.
        animate(placed.display(), running.getOrDefault(placed, false), tick);
    }

    /** Moves the display toward its keyframe on every INTERVAL_TICKS-th tick. */
    public void animate(UUID display, boolean active, long tick) {
        if (tick % INTERVAL_TICKS != 0) {
            return;
        }
        Entity entity = Bukkit.getEntity(display);
        if (!(entity instanceof ItemDisplay shown)) {
            return;
        }
        double target = active
                ? offset((int) ((tick / INTERVAL_TICKS) % FRAMES)) : 0.0;
        Transformation current = shown.getTransformation();
        // A display already at its target is left alone, so a resting idle drill is not sent a new
        // transformation every keyframe.
        if (Math.abs(current.getTranslation().y - target) < EPSILON) {
            return;
        }
        // A zero delay and an INTERVAL_TICKS duration spread the move over the gap until the next
        // keyframe.
        shown.setInterpolationDelay(0);
        shown.setInterpolationDuration(INTERVAL_TICKS);
        // Only the translation is replaced, with x and z set to 0. Rotations and scale are kept.
        shown.setTransformation(new Transformation(new Vector3f(0.0F, (float) target, 0.0F),
                current.getLeftRotation(), current.getScale(), current.getRightRotation()));
    }

    /** The vertical offset at one frame of the cycle, from 0 down to -STROKE. */
    public static double offset(int frame) {
        // Frames 0 to 3 give 0, -0.0625, -0.125, -0.0625.
        return -STROKE * (1.0 - Math.cos(2.0 * Math.PI * frame / FRAMES)) / 2.0;
    }
}
