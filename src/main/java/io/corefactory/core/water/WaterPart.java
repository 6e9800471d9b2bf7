package io.corefactory.core.water;

import java.util.Optional;

/**
 * The placeable water parts, each with its component id and the
 * {@link WaterKind} it acts as in the network.
 */
public enum WaterPart {

    /** The pipe. */
    PIPE("water_pipe", WaterKind.PIPE),

    /** The pump. */
    PUMP("water_pump", WaterKind.PUMP),

    /** The T-splitter. */
    TEE("water_splitter_t", WaterKind.SPLITTER_T),

    /** The X-splitter. */
    CROSS("water_splitter_x", WaterKind.SPLITTER_X);

    /**
     * Each id is a distinct exact string; ofComponent relies on them not repeating.
     */
    private final String componentId;
    private final WaterKind kind;

    WaterPart(String componentId, WaterKind kind) {
        this.componentId = componentId;
        this.kind = kind;
    }

    /**
     * The component id this part is known by.
     *
     * @return the component id
     */
    public String componentId() {
        return componentId;
    }

    /**
     * The kind this part acts as in the network.
     *
     * @return the kind {@link WaterRules#kindsConnect} speaks in
     */
    public WaterKind kind() {
        return kind;
    }

    /**
     * Whether this part is a splitter.
     *
     * @return {@code true} for the splitters
     */
    public boolean splitter() {
        return kind.isSplitter();
    }

    /**
     * The part a component id names, or empty for any other id.
     *
     * @param componentId a component id
     * @return the part, or empty when none has that id
     */
    public static Optional<WaterPart> ofComponent(String componentId) {
        for (WaterPart part : values()) {
            // Exact, case-sensitive match. A null id never equals a part's id, so it yields empty.
            if (part.componentId.equals(componentId)) {
                return Optional.of(part);
            }
        }
        return Optional.empty();
    }
}
