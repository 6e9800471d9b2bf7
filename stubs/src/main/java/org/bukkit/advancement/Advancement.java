package org.bukkit.advancement;

import java.util.Collection;
import java.util.List;
import org.bukkit.NamespacedKey;

/** Stand-in for Paper's {@code Advancement}: a key and its criteria names (the host builds them from datapacks). */
public class Advancement {
    private final NamespacedKey key;
    private final List<String> criteria;

    public Advancement(NamespacedKey key, Collection<String> criteria) {
        this.key = key;
        this.criteria = List.copyOf(criteria);
    }

    public NamespacedKey getKey() {
        return key;
    }

    public Collection<String> getCriteria() {
        return criteria;
    }
}
