package io.corefactory.core.research;

import io.corefactory.core.config.ConfigValues;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Logger;

/**
 * The research tree, read from research.yml.
 *
 * <p>Each node may require earlier nodes only, so the tree can never contain a cycle. A node id
 * may appear once. Every unlockable named by a node is gated by that node; an unlockable gated
 * by several nodes opens when any of them is performed.
 */
public final class ResearchTree {

  /**
   * One research node.
   *
   * @param id the id the tree and the store both key it by
   * @param name the display name
   * @param description the display description
   * @param requires the nodes that have to be done before this one
   * @param cost the cost, by material pack id
   * @param unlocks the unlockables this node opens
   */
  public record Node(
      String id,
      String name,
      String description,
      List<String> requires,
      Map<String, Integer> cost,
      List<String> unlocks) {

    public Node {
      // List.copyOf and Map.copyOf reject null elements, so a null in requires, cost or unlocks
      // fails here. Map.copyOf does not keep the order of cost.
      requires = List.copyOf(requires);
      cost = Map.copyOf(cost);
      unlocks = List.copyOf(unlocks);
    }

    /**
     * @return whether this is performed without spending anything
     */
    public boolean free() {
      // A cost entry of 0 still makes the node not free; such a node finishes on its first feed
      // even with nothing offered.
      return cost.isEmpty();
    }
  }

  private final Map<String, Node> nodes;
  private final Map<String, List<String>> gates;

  private ResearchTree(Map<String, Node> nodes, Map<String, List<String>> gates) {
    this.nodes = nodes;
    this.gates = gates;
  }

  /**
   * Builds a tree from its nodes, rejecting a node listed twice and a requirement that is not
   * an earlier node.
   *
   * @param ordered the nodes, in the order the file lists them
   * @return the tree
   * @throws IllegalArgumentException when the nodes do not form a valid tree
   */
  public static ResearchTree of(Collection<Node> ordered) {
    Map<String, Node> nodes = new LinkedHashMap<>();
    Map<String, List<String>> gates = new HashMap<>();
    for (Node node : ordered) {
      // Checked before the node is added, so the first one listed is the one reported.
      if (nodes.containsKey(node.id())) {
        throw new IllegalArgumentException(
            "Research node '" + node.id() + "' is listed twice.");
      }
      for (String required : node.requires()) {
        // Only nodes already added count, which rules out a node requiring itself or a later node,
        // and so any cycle.
        if (!nodes.containsKey(required)) {
          throw new IllegalArgumentException(
              "Research node '"
                  + node.id()
                  + "' requires '"
                  + required
                  + "', which is not an earlier node.");
        }
      }
      nodes.put(node.id(), node);
      for (String id : node.unlocks()) {
        // Gate lists grow in file order, which gatesOf and nodeFor rely on.
        gates.computeIfAbsent(id, key -> new ArrayList<>()).add(node.id());
      }
    }
    gates.replaceAll((id, list) -> List.copyOf(list));
    // The LinkedHashMap keeps the file's order for nodes().
    return new ResearchTree(Collections.unmodifiableMap(nodes), Map.copyOf(gates));
  }

  /**
   * Reads {@code nodes:} from research.yml. Entries that are not sections are skipped with a
   * warning; a tree that is not valid is logged and replaced by an empty one.
   *
   * @param root the parsed file
   * @param log the plugin's log
   * @return the tree; an empty one when it could not be used
   */
  public static ResearchTree parse(Map<String, Object> root, Logger log) {
    List<Node> ordered = new ArrayList<>();
    Map<String, Object> section = ConfigValues.optionalSection(root, "nodes");
    // No nodes section gives an empty tree.
    if (section == null) {
      return of(ordered);
    }
    for (String id : section.keySet()) {
      Map<String, Object> node = ConfigValues.optionalSection(section, id);
      if (node == null) {
        log.warning("Research node '" + id + "' is not a section, skipped.");
        continue;
      }
      Map<String, Integer> cost = new LinkedHashMap<>();
      Map<String, Object> costSection = ConfigValues.optionalSection(node, "cost");
      if (costSection != null) {
        for (String pack : costSection.keySet()) {
          // A negative cost is raised to 0.
          cost.put(pack, Math.max(0, ConfigValues.integer(costSection, pack, 0)));
        }
      }
      ordered.add(
          new Node(
              id,
              ConfigValues.string(node, "name", id),
              ConfigValues.string(node, "description", ""),
              ConfigValues.stringList(node, "requires", List.of()),
              cost,
              ConfigValues.stringList(node, "unlocks", List.of())));
    }
    try {
      // One bad node rejects the whole file rather than leaving part of the tree.
      return of(ordered);
    } catch (IllegalArgumentException e) {
      log.warning(
          "research.yml is not a valid line: " + e.getMessage() + " Research is disabled for this start.");
      // With an empty tree nothing is gated, so isUnlocked opens everything.
      return of(List.of());
    }
  }

  /**
   * @param id a node id
   * @return the node; empty when the id is not in the file
   */
  public Optional<Node> node(String id) {
    return Optional.ofNullable(nodes.get(id));
  }

  /**
   * @return every node, in the file's order
   */
  public Collection<Node> nodes() {
    return nodes.values();
  }

  /**
   * Whether any node gates this unlockable.
   *
   * @param id the unlockable
   * @return whether any node lists it
   */
  public boolean isGated(String id) {
    return gates.containsKey(id);
  }

  /**
   * The nodes that open this unlockable.
   *
   * @param id the unlockable
   * @return the gating nodes, in the file's order; empty when nothing gates it
   */
  public List<String> gatesOf(String id) {
    return gates.getOrDefault(id, List.of());
  }
}
