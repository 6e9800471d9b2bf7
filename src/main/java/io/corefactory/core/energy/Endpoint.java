package io.corefactory.core.energy;

import java.util.Objects;

/**
 * A device endpoint: its id, kind and block.
 */
public record Endpoint(String id, DeviceKind kind, Pos pos) {

    /**
     * Only presence is checked here. Whether the kind is wirable is not enforced.
     */
    public Endpoint {
        Checks.id(id, "endpoint id");
        Objects.requireNonNull(kind, "endpoint kind");
        Objects.requireNonNull(pos, "endpoint pos");
    }
}
