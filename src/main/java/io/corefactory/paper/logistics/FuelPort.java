/*
 * Gates items into a generator's tank: an item is taken only while the tank is below
 * GeneratorFuel.CAP and the generator kind's fuel rules accept it, after which one unit is added
 * to the tank. Nothing ever comes out, and the stored count is read straight from the tank.
 */
package io.corefactory.paper.logistics;

import io.corefactory.core.energy.GeneratorFuel;
import io.corefactory.core.energy.GeneratorKind;
import io.corefactory.core.logistics.Item;
import io.corefactory.core.logistics.Port;

import java.util.Objects;

/**
 * A generator's fuel input: it takes items the generator burns until its tank holds 64, and never
 * gives anything out.
 */
public final class FuelPort implements Port {

    /** The storage the accepted fuel goes into. */
    public interface Tank {
        int count();

        void addOne();
    }

    private final GeneratorKind kind;
    private final Tank tank;

    public FuelPort(GeneratorKind kind, Tank tank) {
        this.kind = Objects.requireNonNull(kind, "kind");
        this.tank = Objects.requireNonNull(tank, "tank");
    }

    @Override
    public boolean accepts(Item item) {
        if (tank.count() >= GeneratorFuel.CAP) {
            return false;
        }
        // A generator kind with no fuel source takes nothing at all.
        return GeneratorFuel.sourceOf(kind)
                .map(src -> GeneratorFuel.accepts(kind, sourceOf(item), item.id()))
                .orElse(false);
    }

    @Override
    public void accept(Item item) {
        // The check is repeated here, so callers should test accepts first, or this throws.
        if (!accepts(item)) {
            throw new IllegalStateException("the generator does not take " + item.id());
        }
        tank.addOne();
    }

    @Override
    public Item peekOutput() {
        return null;
    }

    @Override
    public Item takeOutput() {
        return null;
    }

    @Override
    public int storedCount() {
        return tank.count();
    }

    /**
     * Any kind other than "COMPONENT", null included, is treated as a material.
     */
    private static GeneratorFuel.Source sourceOf(Item item) {
        return "COMPONENT".equals(item.kind())
                ? GeneratorFuel.Source.COMPONENT
                : GeneratorFuel.Source.MATERIAL;
    }
}
