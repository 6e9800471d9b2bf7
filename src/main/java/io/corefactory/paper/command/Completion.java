package io.corefactory.paper.command;

import io.corefactory.core.item.ComponentDefinition;
import io.corefactory.core.process.ItemRef;
import io.corefactory.core.recipe.RecipeSpec;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Pure, Bukkit-free logic behind the {@code /cf} tab-complete wiring: the case-insensitive
 * prefix filter + permission gate, and the give/recipe completion vocabularies.
 */
public final class Completion {

  private Completion() {}

  /**
   * A completion candidate paired with the permission node that gates it ({@code null} for
   * ungated).
   */
  public record Candidate(String text, String permission) {}

  /**
   * Offer back the candidates that match the typed prefix and the sender's permissions,
   * de-duplicated and sorted case-insensitively. A candidate whose {@code permission} is
   * {@code null} is always offered; otherwise it is offered only when {@code hasPermission}
   * grants that node.
   */
  public static List<String> complete(
      Collection<Candidate> candidates, String typed, Predicate<String> hasPermission) {
    // Locale.ROOT keeps case folding independent of the server locale, so prefix matching behaves
    // the same everywhere.
    String prefix = typed.toLowerCase(Locale.ROOT);
    // The permission filter runs before mapping to text, so a gated duplicate cannot hide an
    // ungated one. distinct() is case-sensitive while the sort is not. For example, "Iron", "iron"
    // and "ice" typed against "I" yield ice, Iron, iron, because the stable sort keeps the equal
    // pair in input order.
    return candidates.stream()
        .filter(c -> c.permission() == null || hasPermission.test(c.permission()))
        .map(Candidate::text)
        .filter(t -> t.toLowerCase(Locale.ROOT).startsWith(prefix))
        .distinct()
        .sorted(String.CASE_INSENSITIVE_ORDER)
        .toList();
  }

  /** Tag every text with the same permission gate (the common case for a whole subcommand). */
  public static List<Candidate> all(Collection<String> texts, String permission) {
    // Passing a null permission makes every candidate ungated.
    var out = new ArrayList<Candidate>(texts.size());
    for (String t : texts) out.add(new Candidate(t, permission));
    return out;
  }

  /** Give-completions: TNT ids, then component ids, then ore ids. */
  public static List<String> giveIds(
      Collection<String> tntIds, Collection<String> componentIds, Collection<String> oreIds) {
    // Duplicates across the three sources are kept here. Completion.complete removes them later.
    var ids = new ArrayList<String>(tntIds);
    ids.addAll(componentIds);
    ids.addAll(oreIds);
    return ids;
  }

  /**
   * Recipe-completions: TNT ids that have a recipe, components with a recipe, then process
   * outputs that resolve to a known component — de-duplicated in insertion order.
   */
  public static List<String> recipeIds(
      Set<String> tntIds,
      Map<String, RecipeSpec> tntRecipes,
      Map<String, ComponentDefinition> components,
      Collection<ItemRef> processOutputs) {
    // Only the first occurrence of an id is kept, so the order is: TNT recipes, then component
    // recipes, then process outputs. Iteration over tntRecipes and components follows whatever
    // order those maps provide.
    Set<String> ids = new LinkedHashSet<>();
    // A TNT recipe key is offered only if it is also listed in tntIds.
    for (String id : tntRecipes.keySet()) if (tntIds.contains(id)) ids.add(id);
    for (ComponentDefinition def : components.values()) {
      if (def.recipe() != null) ids.add(def.id());
    }
    for (ItemRef out : processOutputs) {
      // Only outputs of kind ITEM whose name is a key in components are offered. Any other output
      // kind is skipped.
      if (out.kind() == ItemRef.Kind.ITEM && components.containsKey(out.name())) {
        ids.add(out.name());
      }
    }
    return new ArrayList<>(ids);
  }
}
