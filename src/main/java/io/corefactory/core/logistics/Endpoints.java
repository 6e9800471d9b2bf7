package io.corefactory.core.logistics;

import io.corefactory.core.energy.Pos;

import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * The logistics endpoints of the placed units: pickers, splitters, duplexes, and port positions.
 */
public record Endpoints(
    List<Picker> pickers, List<Splitter> splitters, List<Duplex> duplexes, Set<Pos> ports) {

    public Endpoints {
        // Copies make the record unmodifiable. List.copyOf and Set.copyOf also reject null
        // elements, and duplicate port positions collapse into one.
        pickers = List.copyOf(Objects.requireNonNull(pickers, "pickers"));
        splitters = List.copyOf(Objects.requireNonNull(splitters, "splitters"));
        duplexes = List.copyOf(Objects.requireNonNull(duplexes, "duplexes"));
        ports = Set.copyOf(Objects.requireNonNull(ports, "ports"));
    }

    /**
     * Shorthand for a set of endpoints that has no duplexes.
     */
    public Endpoints(List<Picker> pickers, List<Splitter> splitters, Set<Pos> ports) {
        this(pickers, splitters, List.of(), ports);
    }

    /** An empty set of endpoints — no pickers, splitters, duplexes, or ports. */
    public static Endpoints none() {
        return new Endpoints(List.of(), List.of(), List.of(), Set.of());
    }
}
