package io.corefactory.paper.machine;

import io.corefactory.core.process.ItemRef;
import io.corefactory.core.process.Stack;

import java.util.List;
import java.util.Set;

import org.bukkit.Material;

/** Whether a machine's firebox is lit, and the item that shows it. Pure — reading the slots stays with the
 *  menu. */
public final class Firebox {

    private Firebox() {}

    /** The firebox is lit while the roast advances with fuel in the stock. */
    public static boolean lit(boolean roastAdvanced, int fuelItems) {
        // Fuel alone is not enough; the roast must also have advanced this tick.
        return roastAdvanced && fuelItems > 0;
    }

    /** The total count of fuel items across the given slots. */
    public static int fuelItems(List<Stack> fuel, Set<ItemRef> fuels) {
        int total = 0;
        for (Stack slot : fuel) {
            // Slots with no item, a zero count or a non-fuel item are skipped.
            if (slot.ref() != null && slot.count() > 0 && fuels.contains(slot.ref())) total += slot.count();
        }
        return total;
    }

    /** {@code BLAZE_POWDER} shows a lit firebox, {@code GUNPOWDER} an unlit one. */
    public static Material material(boolean lit) {
        return lit ? Material.BLAZE_POWDER : Material.GUNPOWDER;
    }
}
