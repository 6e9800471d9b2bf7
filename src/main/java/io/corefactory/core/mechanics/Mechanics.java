/*
 * Builds the full list of built-in mechanics, each constructed from the single toolkit passed to
 * the constructor.
 */
package io.corefactory.core.mechanics;

import io.corefactory.api.DetonationContext;
import io.corefactory.api.Mechanic;

import java.util.ArrayList;
import java.util.List;

/** Entry point assembling every built-in mechanic from a shared toolkit. */
public final class Mechanics {

    private final Toolkit kit;

    public Mechanics(Toolkit kit) {
        this.kit = kit;
    }

    /**
     * Returns a new mutable list on every call, in a fixed order: Standard first, then the grouped
     * factories copied in with addAll, then the nuclear and neutron mechanics.
     */
    public List<Mechanic> all() {
        List<Mechanic> out = new ArrayList<>();
        out.add(new Standard(kit));
        out.addAll(StructuralMechanics.all(kit));
        out.addAll(TerrainMechanics.all(kit));
        out.addAll(EntityMechanics.all(kit));
        out.addAll(LogicMechanics.all(kit));
        out.addAll(UtilityMechanics.all(kit));
        out.addAll(MilitaryMechanics.all(kit));
        out.add(new NuclearMechanic(kit));
        out.add(new NeutronMechanic(kit));
        return out;
    }

    /** A plain spherical blast with the standard damage default. */
    static final class Standard extends AbstractMechanic {
        Standard(Toolkit kit) {
            super("standard", "A sphere of blast: destroys blocks, damages nearby entities.", kit);
        }

        @Override
        public void detonate(DetonationContext context) {
            // 12.0 is the damage used when the definition's settings give no damage value.
            standardBlast(context, 12.0);
        }
    }
}
