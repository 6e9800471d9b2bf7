package io.corefactory.core.geology;

import java.util.List;

/**
 * The loaded {@code ores.yml} definitions.
 *
 * <p>An ore's index in {@link #ores()} is the number packed into every planned placement, so it must stay
 * stable for as long as the placements stored against it do. Config order is that identity.
 */
public final class GeologyService {

    private final List<OreDefinition> ores;

    public GeologyService(final List<OreDefinition> ores) {
        // The limit is 256 because index 255 is the largest that fits in 8 bits. parse also stops
        // at 256.
        if (ores.size() > 256) {
            // The ore index is packed into 8 bits.
            throw new IllegalArgumentException("at most 256 ores are supported, got " + ores.size());
        }
        // The list is an immutable copy, so later changes to the argument cannot shift any ore's
        // index.
        this.ores = List.copyOf(ores);
    }

    public List<OreDefinition> ores() {
        return ores;
    }

    /** The ore at a config index. Throws if the index is out of range. */
    public OreDefinition ore(final int index) {
        return ores.get(index);
    }

    /** The config index of an ore id, or -1. */
    public int indexOf(final String id) {
        // If ids repeat, the first match wins.
        for (int i = 0; i < ores.size(); i++) {
            if (ores.get(i).id().equals(id)) {
                return i;
            }
        }
        return -1;
    }
}
