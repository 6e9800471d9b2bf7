/*
 * Groups TNT mechanic ids into nine families, each with a display title. build uses a family's
 * declaration order to sort the TNTs that are neither nukes nor exotic.
 */
package io.corefactory.paper.gui.catalog;

/**
 * A rough grouping of TNT mechanics, used for sorting and labelling.
 */
public enum MechanicFamily {

    STRUCTURAL("Structural and physics"),
    TERRAIN("Terrain morphing"),
    ENTITY("Entity and status"),
    TIMING("Timing and logic"),
    VISUAL("Visual and audio"),
    UTILITY("Utility and economy"),
    MILITARY("Military"),
    NUCLEAR("Nuclear"),
    UNCLASSIFIED("Unclassified");

    private final String title;

    MechanicFamily(String title) {
        this.title = title;
    }

    public String title() {
        return title;
    }

    /**
     * Exact, case-sensitive match on the mechanic id; any unlisted id becomes UNCLASSIFIED, and a
     * null id throws NullPointerException from the string switch.
     */
    public static MechanicFamily of(String mechanicId) {
        return switch (mechanicId) {
            case "chain_reaction", "shaped_charge", "gravity_well", "implosion",
                    "fuse_linked", "delayed_cascade", "four_dimensional" -> STRUCTURAL;
            case "vitrify", "liquefy", "terraform", "randomize", "sculpt" -> TERRAIN;
            case "concussion", "launch", "teleport", "gravity_flip" -> ENTITY;
            case "conditional", "proximity_tnt", "pulse_tnt", "mirror_tnt" -> TIMING;
            // The only mechanic filed as visual.
            case "standard" -> VISUAL;
            case "harvest", "sorting", "marker", "anchor" -> UTILITY;
            case "biological", "napalm" -> MILITARY;
            case "nuclear", "neutron" -> NUCLEAR;
            default -> UNCLASSIFIED;
        };
    }
}
