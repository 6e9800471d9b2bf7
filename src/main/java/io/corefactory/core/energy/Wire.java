package io.corefactory.core.energy;

/** A wire between two devices, by their ids. */
public record Wire(String id, String from, String to) {

    public Wire {
        Checks.id(id, "wire id");
        Checks.id(from, "wire from");
        Checks.id(to, "wire to");
    }
}
