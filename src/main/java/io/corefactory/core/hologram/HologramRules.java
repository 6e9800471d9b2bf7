package io.corefactory.core.hologram;

import io.corefactory.core.process.MachineState;
import io.corefactory.core.process.ProcessEngine;

/**
 * The hologram's pure show/hide rule.
 */
public final class HologramRules {

    private HologramRules() {
    }

    /**
     * Whether a machine should carry a hologram: it is running a process, or its contents select one.
     *
     * @param engine the engine whose {@link ProcessEngine#select selector} ranks the machine's contents
     * @param state  the machine's state
     */
    public static boolean shouldShow(final ProcessEngine engine, final MachineState state) {
        // A running process short-circuits, so select is consulted only when processId is null.
        return state.processId() != null || engine.select(state).isPresent();
    }
}
