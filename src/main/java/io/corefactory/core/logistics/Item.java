package io.corefactory.core.logistics;

import java.util.Objects;

/**
 * A thing carried on a belt: an opaque value in exactly one of two domains ({@link #MATERIAL} or
 * {@link #COMPONENT}).
 */
public record Item(String kind, String id) {

    public static final String MATERIAL = "MATERIAL";
    public static final String COMPONENT = "COMPONENT";

    public Item {
        Objects.requireNonNull(kind, "item kind");
        Objects.requireNonNull(id, "item id");
        // Kind is compared by value, so any string equal to either constant is accepted.
        if (!MATERIAL.equals(kind) && !COMPONENT.equals(kind)) {
            throw new IllegalArgumentException("item kind must be MATERIAL or COMPONENT: " + kind);
        }
        if (id.isBlank()) {
            throw new IllegalArgumentException("item id must not be blank");
        }
    }

    public static Item material(String id) { return new Item(MATERIAL, id); }

    public static Item component(String id) { return new Item(COMPONENT, id); }
}
