package org.bukkit.attribute;

/** Stand-in for Paper's {@code AttributeInstance}: a base value (no modifiers in the stand-in). */
public class AttributeInstance {
    private final Attribute attribute;
    private final double base;

    public AttributeInstance(Attribute attribute, double base) {
        this.attribute = attribute;
        this.base = base;
    }

    public Attribute getAttribute() {
        return attribute;
    }

    public double getValue() {
        return base;
    }
}
