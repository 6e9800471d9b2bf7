/*
 * Parses the tnts.yml and items.yml maps into three insertion-ordered maps: TNT definitions, TNT
 * recipes and component definitions. Components are parsed first and on their own. Each child of
 * the tnts section must be a section and name a known mechanic. Its effects and material are then
 * normalized, and it becomes a TntDefinition, with any recipe stored under the same id.
 * parseRecipe is shared by TNTs and components and returns null when there is no recipe or its
 * type is unknown. Every warning names the offending id.
 */
package io.corefactory.core.config;

import io.corefactory.api.MechanicSettings;
import io.corefactory.api.TntDefinition;
import io.corefactory.core.item.ComponentDefinition;
import io.corefactory.core.recipe.RecipeSpec;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.Material;

/**
 * Turns raw YAML maps into definitions. Invalid entries are logged and skipped so one
 * mistyped entry never takes the whole file down with it.
 */
public final class DefinitionParser {
    /** The effect names accepted in {@code tnts.yml}. */
    public static final Set<String> KNOWN_EFFECTS =
            Set.of("shockwave_ring", "debris", "echo", "silent");

    /**
     * The maps are the LinkedHashMaps built in parse, so they keep file order. A TNT without a
     * usable recipe has no entry in tntRecipes.
     */
    public record Definitions(Map<String, TntDefinition> tnts,
                              Map<String, RecipeSpec> tntRecipes,
                              Map<String, ComponentDefinition> components) {
    }

    private DefinitionParser() {
    }

    /**
     * The mechanic name is lower-cased before the lookup, so knownMechanics must hold lower-case
     * names for any TNT to be accepted.
     */
    public static Definitions parse(
            Map<String, Object> tntFile,
            Map<String, Object> itemFile,
            Set<String> knownMechanics,
            Logger log) {
        Map<String, ComponentDefinition> components = parseComponents(itemFile, log);
        Map<String, TntDefinition> tnts = new LinkedHashMap<>();
        Map<String, RecipeSpec> recipes = new LinkedHashMap<>();

        // Without a tnts section, the components already parsed are still returned, alongside
        // empty TNT and recipe maps.
        Map<String, Object> root = ConfigValues.optionalSection(tntFile, "tnts");
        if (root == null) {
            log.warning("tnts.yml has no 'tnts:' section; no TNT types were loaded.");
            return new Definitions(tnts, recipes, components);
        }

        for (String id : root.keySet()) {
            Map<String, Object> section = ConfigValues.optionalSection(root, id);
            if (section == null) {
                log.warning("tnts.yml: '" + id + "' is not a section and was skipped.");
                continue;
            }
            // The mechanic defaults to "standard". An id whose mechanic is not in knownMechanics
            // is dropped entirely, recipe included.
            String mechanic = ConfigValues.string(section, "mechanic", "standard").toLowerCase(Locale.ROOT);
            if (!knownMechanics.contains(mechanic)) {
                log.warning("tnts.yml: '" + id + "' uses unknown mechanic '" + mechanic + "' and was skipped.");
                continue;
            }
            // The LinkedHashSet keeps configured order and drops duplicates after lower-casing, so
            // "Echo" and "echo" become one entry. Unknown effects are warned about but do not skip
            // the TNT.
            Set<String> effects = new LinkedHashSet<>();
            for (String effect : ConfigValues.stringList(section, "effects", List.of())) {
                String normalized = effect.toLowerCase(Locale.ROOT);
                if (KNOWN_EFFECTS.contains(normalized)) {
                    effects.add(normalized);
                } else {
                    log.warning("tnts.yml: '" + id + "' has unknown effect '" + effect + "' (ignored).");
                }
            }
            // An unknown TNT material falls back to TNT, whereas an unknown component material
            // skips the component.
            Material material = Material.matchMaterial(ConfigValues.string(section, "material", "TNT"));
            if (material == null) {
                log.warning("tnts.yml: '" + id + "' has an unknown material; TNT is used instead.");
                material = Material.TNT;
            }
            // fuse-ticks is floored at 1 (default 80) and radius at 0.5 (default 4.0); the display
            // name defaults to the id. The whole settings sub-section goes to MechanicSettings, or
            // an empty map when it is absent.
            TntDefinition def = new TntDefinition(
                    id,
                    ConfigValues.string(section, "name", id),
                    ConfigValues.stringList(section, "lore", List.of()),
                    material,
                    Math.max(1, ConfigValues.integer(section, "fuse-ticks", 80)),
                    Math.max(0.5, ConfigValues.number(section, "radius", 4.0)),
                    mechanic,
                    new MechanicSettings(ConfigValues.section(section, "settings")),
                    effects);
            tnts.put(id, def);

            // A bad or missing recipe does not remove the TNT, because its definition is already
            // stored.
            RecipeSpec recipe = parseRecipe(ConfigValues.optionalSection(section, "recipe"), log, id);
            if (recipe != null) {
                recipes.put(id, recipe);
            }
        }
        return new Definitions(tnts, recipes, components);
    }

    /**
     * A missing components section gives an empty map. Entries that are not sections are skipped
     * without a warning; those with an unknown material are skipped with one.
     */
    private static Map<String, ComponentDefinition> parseComponents(Map<String, Object> itemFile, Logger log) {
        Map<String, ComponentDefinition> out = new LinkedHashMap<>();
        Map<String, Object> root = ConfigValues.optionalSection(itemFile, "components");
        if (root == null) {
            return out;
        }
        for (String id : root.keySet()) {
            Map<String, Object> section = ConfigValues.optionalSection(root, id);
            if (section == null) {
                continue;
            }
            Material material = Material.matchMaterial(ConfigValues.string(section, "material", "PAPER"));
            if (material == null) {
                log.warning("items.yml: '" + id + "' has an unknown material and was skipped.");
                continue;
            }
            // The component is still stored when parseRecipe returns null, with a null recipe.
            RecipeSpec recipe = parseRecipe(ConfigValues.optionalSection(section, "recipe"), log, id);
            out.put(id, new ComponentDefinition(
                    id,
                    ConfigValues.string(section, "name", id),
                    ConfigValues.stringList(section, "lore", List.of()),
                    material,
                    recipe));
        }
        return out;
    }

    /**
     * amount is floored at 1 and type defaults to "shaped". A shapeless recipe takes "ingredients"
     * as a string list, with an empty pattern and an empty key map. A shaped one takes a pattern
     * list plus a character-to-ingredient map.
     */
    private static RecipeSpec parseRecipe(Map<String, Object> section, Logger log, String id) {
        if (section == null) {
            return null;
        }
        int amount = Math.max(1, ConfigValues.integer(section, "amount", 1));
        String type = ConfigValues.string(section, "type", "shaped").toLowerCase(Locale.ROOT);
        if (type.equals("shapeless")) {
            return new RecipeSpec(false, List.of(), Map.of(),
                    ConfigValues.stringList(section, "ingredients", List.of()), amount);
        }
        if (!type.equals("shaped")) {
            log.warning("Recipe of '" + id + "' has unknown type '" + type + "' and was skipped.");
            return null;
        }
        // Only single-character keys with string values enter the map. A key such as "AB", or a
        // value that is not a string, is warned about and left out, but the recipe is still built.
        Map<Character, String> ingredients = new HashMap<>();
        Map<String, Object> map = ConfigValues.optionalSection(section, "ingredients");
        if (map != null) {
            for (String key : map.keySet()) {
                String value = ConfigValues.string(map, key, null);
                if (key.length() == 1 && value != null) {
                    ingredients.put(key.charAt(0), value);
                } else {
                    log.warning("Recipe of '" + id + "' has an invalid ingredient key '" + key + "'.");
                }
            }
        }
        return new RecipeSpec(true, ConfigValues.stringList(section, "pattern", List.of()),
                ingredients, List.of(), amount);
    }
}
