package io.corefactory.api;

import java.util.List;
import java.util.Set;

import org.bukkit.Material;

/**
 * An immutable custom TNT definition.
 *
 * @param id          stable key of the definition
 * @param displayName name shown for the TNT
 * @param lore        lore lines; copied immutably
 * @param material    the placeable charge block
 * @param fuseTicks   fuse length in ticks
 * @param radius      blast radius / effect span in blocks
 * @param mechanic    registry id of the mechanic
 * @param settings    parameters for the {@link #mechanic}
 * @param effects     effect ids layered around the mechanic; copied immutably
 */
public record TntDefinition(
        String id,
        String displayName,
        List<String> lore,
        Material material,
        int fuseTicks,
        double radius,
        String mechanic,
        MechanicSettings settings,
        Set<String> effects) {

    /**
     * List.copyOf and Set.copyOf throw on a null collection or a null element, and Set.copyOf
     * throws on duplicate effect ids. The other components are stored as given.
     */
    public TntDefinition {
        lore = List.copyOf(lore);
        effects = Set.copyOf(effects);
    }

    /**
     * Whether this definition has the named effect.
     *
     * @param effect an effect id
     * @return {@code true} if {@link #effects} contains {@code effect}
     */
    public boolean hasEffect(String effect) {
        // Passing null throws NullPointerException, because the set made by Set.copyOf rejects
        // null queries.
        return effects.contains(effect);
    }
}
