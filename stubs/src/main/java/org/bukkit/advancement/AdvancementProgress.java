package org.bukkit.advancement;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/** Stand-in for Paper's {@code AdvancementProgress}: one player's awarded criteria of an advancement. */
public class AdvancementProgress {
    private final Advancement advancement;
    private final Set<String> awarded = new LinkedHashSet<>();

    public AdvancementProgress(Advancement advancement) {
        this.advancement = advancement;
    }

    public Advancement getAdvancement() {
        return advancement;
    }

    /** Awards a criterion; false when it is unknown or already awarded. */
    public boolean awardCriteria(String criterion) {
        return advancement.getCriteria().contains(criterion) && awarded.add(criterion);
    }

    public Collection<String> getAwardedCriteria() {
        return Set.copyOf(awarded);
    }

    public boolean isDone() {
        return awarded.containsAll(advancement.getCriteria());
    }
}
