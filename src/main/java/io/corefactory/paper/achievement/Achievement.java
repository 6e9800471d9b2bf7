package io.corefactory.paper.achievement;

import java.util.Locale;

import org.bukkit.inventory.ItemStack;

/**
 * One achievement: what counts toward it and how much of it is needed.
 *
 * @param group  the group it belongs to, which a {@link Trigger#GROUP} achievement names as its
 *               param; null when it belongs to none
 * @param param  what the trigger must report: an id, {@code "*"} for anything, the chain depth for
 *               {@link Trigger#CHAIN}, the group name for {@link Trigger#GROUP}
 * @param goal   how many times it must be reported
 * @param major  shown as a challenge
 */
public record Achievement(String id, Category category, String group, String title, String description,
                          ItemStack icon, Trigger trigger, String param, int goal, boolean major) {

    /** The tab an achievement sits under. */
    public enum Category {
        STARTING, FORGING, USING, LIGHTING, DETONATION, NUCLEAR, CHAOS, SCIENCE, MASTERY;

        /** The name shown, e.g. "Science". */
        public String label() {
            return name().charAt(0) + name().substring(1).toLowerCase(Locale.ROOT);
        }
    }

    /** What a player does to make progress. */
    public enum Trigger {
        CRAFT, USE, IGNITE, DETONATE, NUKE, VILLAGE, SURVIVE, LINK, THROW, CHAIN, MINE, PRODUCE, MAKE,
        RESEARCH, PLACE, PLACE_EACH,
        /** Every member of the group named by the param is unlocked. */
        GROUP
    }
}
