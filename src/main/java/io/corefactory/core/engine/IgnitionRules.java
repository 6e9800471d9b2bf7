package io.corefactory.core.engine;

import java.util.EnumSet;
import java.util.Set;

import org.bukkit.event.block.BlockIgniteEvent;

/**
 * Whether an {@link org.bukkit.event.block.BlockIgniteEvent} should ignite a
 * CoreFactory charge — kept free of server state, so the gate is testable without a
 * running server.
 *
 * <p>Every {@link BlockIgniteEvent.IgniteCause} is currently handled; the
 * {@link Verdict#UNHANDLED_CAUSE} path only applies to causes outside that set.
 */
public final class IgnitionRules {

    /** Why a block-ignite was, or was not, turned into a detonation. */
    public enum Verdict {
        IGNITE, NOT_CUSTOM, UNHANDLED_CAUSE, ALREADY_IGNITED, SAME_TICK
    }

    /**
     * Holds every cause, so a non-null cause always passes the handled-cause gate.
     */
    private static final Set<BlockIgniteEvent.IgniteCause> HANDLED =
            EnumSet.allOf(BlockIgniteEvent.IgniteCause.class);

    private IgnitionRules() { }

    /**
     * Whether the given ignition should be turned into a charge detonation.
     *
     * @param customTnt       the target block holds CoreFactory-owned TNT
     * @param cause           the event cause; {@code null} treated as permissive
     * @param alreadyIgnited  the charge is already ignited
     * @param detonatedThisTick the charge has already detonated this tick
     * @return the verdict, {@link Verdict#IGNITE} only when every gate opens
     */
    public static Verdict decide(boolean customTnt, BlockIgniteEvent.IgniteCause cause, boolean alreadyIgnited,
                                 boolean detonatedThisTick) {
        // Gates run in this order and the verdict names the first that fails: a charge that is
        // already ignited and has also detonated this tick reports ALREADY_IGNITED.
        if (!customTnt) {
            return Verdict.NOT_CUSTOM;
        }
        // An explicit cause outside the handled set is refused; a null cause is let through.
        if (cause != null && !HANDLED.contains(cause)) {
            return Verdict.UNHANDLED_CAUSE;
        }
        if (alreadyIgnited) {
            return Verdict.ALREADY_IGNITED;
        }
        if (detonatedThisTick) {
            return Verdict.SAME_TICK;
        }
        return Verdict.IGNITE;
    }
}
