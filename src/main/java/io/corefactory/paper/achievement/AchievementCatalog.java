/*
 * Builds the full achievement list from the loaded TNT, components, machines, research and ores,
 * then indexes it for lookup by trigger and by group. build first collects display names and an
 * icon lookup, then appends fixed feats, one FORGED achievement per TNT, one USED achievement per
 * component that some recipe takes, the counting, nuclear and chain feats, and the science feats.
 * It adds the mastery GROUP achievements last and sorts everything by category. The private
 * constructor takes that sorted list and fills both indexes in the same order, which the query
 * methods then hand out as they are.
 */
package io.corefactory.paper.achievement;

import io.corefactory.api.TntDefinition;
import io.corefactory.core.CoreFactoryCore;
import io.corefactory.core.geology.OreDefinition;
import io.corefactory.core.item.ComponentDefinition;
import io.corefactory.core.process.ProcessCatalog;
import io.corefactory.core.recipe.RecipeSpec;
import io.corefactory.core.research.ResearchTree;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

import static io.corefactory.paper.achievement.Achievement.Category.CHAOS;
import static io.corefactory.paper.achievement.Achievement.Category.DETONATION;
import static io.corefactory.paper.achievement.Achievement.Category.FORGING;
import static io.corefactory.paper.achievement.Achievement.Category.LIGHTING;
import static io.corefactory.paper.achievement.Achievement.Category.MASTERY;
import static io.corefactory.paper.achievement.Achievement.Category.NUCLEAR;
import static io.corefactory.paper.achievement.Achievement.Category.STARTING;
import static io.corefactory.paper.achievement.Achievement.Category.USING;

/**
 * Every achievement, built from the loaded content so that each names TNT, components, machines and
 * research that exist, and indexed by trigger and by group. Rebuilt on every reload.
 */
public final class AchievementCatalog {

    /** The group of the per-TNT crafting achievements. */
    static final String FORGED = "forged";

    /** The group of the per-component use achievements. */
    static final String USED = "used";

    /**
     * Matches an ampersand followed by one code character: a digit, a to f, k to o, or r, in
     * either case. For example "&cBig &lBoom" becomes "Big Boom".
     */
    private static final Pattern COLOUR = Pattern.compile("&[0-9a-fk-orA-FK-OR]");

    private final List<Achievement> all;
    private final Map<Achievement.Trigger, List<Achievement>> byTrigger = new EnumMap<>(Achievement.Trigger.class);
    private final Map<String, List<Achievement>> byGroup = new LinkedHashMap<>();

    /**
     * The indexes are filled by walking the list in the order it arrived, which is the sorted
     * catalog order, so members and withTrigger return achievements in that order.
     */
    private AchievementCatalog(List<Achievement> all) {
        this.all = List.copyOf(all);
        for (Achievement achievement : all) {
            byTrigger.computeIfAbsent(achievement.trigger(), trigger -> new ArrayList<>()).add(achievement);
            if (achievement.group() != null) {
                byGroup.computeIfAbsent(achievement.group(), group -> new ArrayList<>()).add(achievement);
            }
        }
    }

    /** The catalog for the content now loaded, science feats included. */
    public static AchievementCatalog build(CoreFactoryCore core, ResearchTree tree, ProcessCatalog processes,
                                           List<OreDefinition> ores) {
        // Machine names are put after component names, so a machine whose id matches a component's
        // id gives its name to that id.
        Map<String, String> names = new LinkedHashMap<>();
        core.componentDefinitions().forEach((id, component) -> names.put(id, component.displayName()));
        processes.machines().forEach(machine -> names.put(machine.id(), machine.name()));
        // An icon is the TNT item for the id if there is one, else the component item, else the
        // science fallback icon.
        Function<String, ItemStack> icons = id -> core.createTntItem(id, 1)
                .or(() -> core.createComponentItem(id, 1))
                .orElseGet(ScienceFeats::fallbackIcon);
        // This one ItemStack instance is shared as the icon of several achievements.
        ItemStack tnt = new ItemStack(Material.TNT);

        List<Achievement> out = new ArrayList<>();
        out.add(feat("first_craft", STARTING, "Getting Started", "Craft any CoreFactory item.",
                new ItemStack(Material.CRAFTING_TABLE), Achievement.Trigger.CRAFT, "*", 1, false));
        out.add(feat("first_ignite", STARTING, "Light It Up", "Light any custom TNT.",
                new ItemStack(Material.FLINT_AND_STEEL), Achievement.Trigger.IGNITE, "*", 1, false));
        out.add(feat("first_detonation", STARTING, "Kaboom", "Set off any custom TNT.", tnt,
                Achievement.Trigger.DETONATE, "*", 1, false));

        // Each id becomes the param, so only CRAFT reports for that exact TNT id count toward it.
        // Membership in FORGED is what forge_all later checks.
        for (TntDefinition definition : core.definitions()) {
            out.add(new Achievement("craft_" + definition.id(), FORGING, FORGED, "Forged: " + definition.displayName(),
                    "Craft " + plain(definition.displayName()) + ".", icons.apply(definition.id()),
                    Achievement.Trigger.CRAFT, definition.id(), 1, false));
        }
        // Ids arrive sorted, because usedComponents returns a TreeSet. An id with no known name is
        // shown as the id itself.
        for (String id : usedComponents(core)) {
            String name = names.getOrDefault(id, id);
            out.add(new Achievement("use_" + id, USING, USED, "Used: " + name,
                    "Craft something with " + plain(name) + ".", icons.apply(id),
                    Achievement.Trigger.USE, id, 1, false));
        }

        out.add(feat("ignite_10", LIGHTING, "Pyromaniac", "Light 10 custom TNT.",
                new ItemStack(Material.FLINT_AND_STEEL), Achievement.Trigger.IGNITE, "*", 10, false));
        out.add(feat("ignite_100", LIGHTING, "Arsonist", "Light 100 custom TNT.",
                new ItemStack(Material.FLINT_AND_STEEL), Achievement.Trigger.IGNITE, "*", 100, true));
        out.add(feat("detonate_10", DETONATION, "Demolition Crew", "Set off 10 custom TNT.", tnt,
                Achievement.Trigger.DETONATE, "*", 10, false));
        out.add(feat("detonate_100", DETONATION, "Demolition Expert", "Set off 100 custom TNT.", tnt,
                Achievement.Trigger.DETONATE, "*", 100, true));

        // The tracker reports these for TNT of the nuclear mechanic only.
        core.definitions().stream().filter(definition -> "nuclear".equals(definition.mechanic())).findFirst()
                .ifPresent(nuke -> {
                    ItemStack icon = icons.apply(nuke.id());
                    out.add(feat("first_nuke", NUCLEAR, "Atomic Age", "Set off a nuclear bomb.", icon,
                            Achievement.Trigger.NUKE, "*", 1, true));
                    out.add(feat("nuke_village", NUCLEAR, "Collateral Damage",
                            "Kill three villagers with one nuclear blast.", icon, Achievement.Trigger.VILLAGE, "*", 1,
                            false));
                    out.add(feat("survive_nuke", NUCLEAR, "Duck and Cover", "Live through a nuclear blast up close.",
                            icon, Achievement.Trigger.SURVIVE, "*", 1, false));
                });

        out.add(feat("link_fuse", CHAOS, "Daisy Chain", "Link two placed TNT.", new ItemStack(Material.TRIPWIRE_HOOK),
                Achievement.Trigger.LINK, "link", 1, false));
        out.add(feat("throw_tnt", CHAOS, "Catch!", "Throw a custom TNT.", tnt, Achievement.Trigger.THROW, "*", 1,
                false));
        // Chains deeper than the configured limit never go off.
        int deepest = core.settings().maxChainDepth();
        // The TreeSet drops duplicates and orders the depths. With a limit of 5 this gives depths
        // 3 and 5, and only depth 5 is major. With a limit of 2 or 3 there is a single
        // achievement, and it is major.
        for (int depth : new TreeSet<>(List.of(Math.min(3, deepest), deepest))) {
            out.add(feat("chain_" + depth, CHAOS, "Chain Reaction " + depth,
                    "Set off a chain reaction " + depth + " blasts deep.", tnt, Achievement.Trigger.CHAIN,
                    String.valueOf(depth), 1, depth == deepest));
        }

        // The science feats get the same names map and icon lookup, so machines and components are
        // titled and pictured the same way there.
        out.addAll(ScienceFeats.build(new ScienceFeats.Sources(tree, processes.machines(), ores, core.definitions(),
                names, icons)));

        // forge_all is added only when at least one TNT is loaded, so its group has members.
        if (!core.definitions().isEmpty()) {
            out.add(feat("forge_all", MASTERY, "Master Forger", "Craft every kind of TNT.",
                    new ItemStack(Material.NETHER_STAR), Achievement.Trigger.GROUP, FORGED, 1, true));
        }
        // This looks at everything built so far, science feats included, for a member of USED
        // before adding use_all.
        if (out.stream().anyMatch(achievement -> USED.equals(achievement.group()))) {
            out.add(feat("use_all", MASTERY, "Master Builder", "Craft with every component.",
                    new ItemStack(Material.NETHER_STAR), Achievement.Trigger.GROUP, USED, 1, true));
        }
        // Enum comparison follows the declaration order of Category, and List.sort is stable, so
        // achievements within a category keep the order they were added in.
        out.sort(Comparator.comparing(Achievement::category));
        return new AchievementCatalog(out);
    }

    /** Every achievement, by category. */
    public List<Achievement> all() {
        return all;
    }

    /** The achievements of a group, in catalog order; empty for an unknown group. */
    public List<Achievement> members(String group) {
        // This returns the index's own list, and an empty list when the group is unknown.
        return byGroup.getOrDefault(group, List.of());
    }

    /** The achievements a trigger counts toward. */
    public List<Achievement> withTrigger(Achievement.Trigger trigger) {
        return byTrigger.getOrDefault(trigger, List.of());
    }

    /** The text without its {@code &} colour codes. */
    public static String plain(String coloured) {
        return COLOUR.matcher(coloured).replaceAll("");
    }

    /**
     * Builds an achievement that belongs to no group. Only the FORGED and USED achievements are
     * created with a group.
     */
    private static Achievement feat(String id, Achievement.Category category, String title, String description,
                                    ItemStack icon, Achievement.Trigger trigger, String param, int goal, boolean major) {
        return new Achievement(id, category, null, title, description, icon, trigger, param, goal, major);
    }

    /** The components some crafting recipe takes, by id. */
    private static Set<String> usedComponents(CoreFactoryCore core) {
        // Recipes from two places are collected: every TNT recipe, and the recipe of each
        // component that has one.
        Map<String, ComponentDefinition> components = core.componentDefinitions();
        List<RecipeSpec> recipes = new ArrayList<>(core.tntRecipes().values());
        for (ComponentDefinition component : components.values()) {
            if (component.recipe() != null) {
                recipes.add(component.recipe());
            }
        }
        Set<String> used = new TreeSet<>();
        for (RecipeSpec recipe : recipes) {
            // A shaped recipe lists its references as the values of its ingredient map, while a
            // shapeless recipe lists them directly.
            for (String ref : recipe.shaped() ? recipe.ingredients().values() : recipe.ingredientList()) {
                // Only references of the form "item:<id>" are counted, and only when the id is a
                // loaded component. For example, "item:fuse" counts when "fuse" is a component,
                // and any other reference is skipped.
                if (ref.startsWith("item:") && components.containsKey(ref.substring("item:".length()))) {
                    used.add(ref.substring("item:".length()));
                }
            }
        }
        return used;
    }
}
