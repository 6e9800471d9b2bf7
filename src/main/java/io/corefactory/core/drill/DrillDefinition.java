package io.corefactory.core.drill;

import io.corefactory.core.process.Machine;

/**
 * A drill as {@code processes.yml} defines it: its id, display name, host material, {@link DrillKind}
 * and the {@link DrillSpec} of its level.
 */
public record DrillDefinition(String id, String name, String host, DrillKind kind, DrillSpec spec) {

    /**
     * The drill as a {@link Machine}: no input or fuel slots; an ore drill has
     * {@value DrillTable#OUTPUT_SLOTS} output slots, a petroleum drill none.
     */
    public Machine machine() {
        // Only an ore drill gets output slots; a petroleum drill gets zero.
        int outputs = kind == DrillKind.ORE ? DrillTable.OUTPUT_SLOTS : 0;
        return new Machine(id, name, host, 0, outputs, 0);
    }
}
