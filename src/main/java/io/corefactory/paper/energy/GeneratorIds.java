/*
 * Maps each generator kind to the component id of the item that places it, and maps such an id
 * back to its kind.
 */
package io.corefactory.paper.energy;

import io.corefactory.core.energy.GeneratorKind;

import java.util.Optional;

/**
 * The item id that places each kind of generator.
 */
public final class GeneratorIds {
    private GeneratorIds() {
    }

    public static String componentId(GeneratorKind kind) {
        // The switch covers every kind without a default, so a new kind will not compile until it
        // is given an id.
        return switch (kind) {
            case WIND -> "wind_generator";
            case SOLAR -> "solar_panel";
            case CHARCOAL -> "charcoal_generator";
            case PETROLEUM -> "petroleum_generator";
            case DIESEL -> "diesel_generator";
            case NUCLEAR -> "nuclear_generator";
        };
    }

    /**
     * Scans every kind for a matching id. For example, "solar_panel" gives SOLAR, while null or an
     * unknown id gives empty.
     */
    public static Optional<GeneratorKind> kindOf(String componentId) {
        if (componentId == null) {
            return Optional.empty();
        }
        for (GeneratorKind kind : GeneratorKind.values()) {
            if (componentId(kind).equals(componentId)) {
                return Optional.of(kind);
            }
        }
        return Optional.empty();
    }
}
