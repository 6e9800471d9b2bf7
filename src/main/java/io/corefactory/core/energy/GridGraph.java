/*
 * Splits an energy snapshot into connected groups of pylons and generators. components indexes the
 * devices by id and builds an undirected adjacency from the wires that still pass WireRules. It
 * then runs a breadth-first search from each pylon not yet reached, in id order. Each component
 * lists its pylon and generator ids sorted, plus a wire length drawn from its generators' shortest
 * links. A generator reachable from no pylon ends up in no component.
 */
package io.corefactory.core.energy;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Splits an energy snapshot into connected components: pylons joined by
 * wires, together with the generators wired to them.
 */
public final class GridGraph {
    private GridGraph() {}

    public record Component(List<String> pylonIds, List<String> generatorIds, double wireBlocks) {
        public Component {
            pylonIds = List.copyOf(pylonIds);
            generatorIds = List.copyOf(generatorIds);
        }
    }

    private record Node(DeviceKind kind, String id) {
    }

    private record Link(Node to, double lengthBlocks) {
    }

    /** Components of pylons, with their connected generators and their wire length. */
    public static List<Component> components(EnergySnapshot snapshot) {
        // TreeMap keyed by id keeps the last of any duplicate ids and gives the id order that
        // fixes the search order below.
        Map<String, Pylon> pylons = new TreeMap<>();
        for (Pylon pylon : snapshot.pylons()) {
            pylons.put(pylon.id(), pylon);
        }
        Map<String, GeneratorOutput> generators = new TreeMap<>();
        for (GeneratorOutput generator : snapshot.generators()) {
            generators.put(generator.id(), generator);
        }

        // A pylon and a generator may share an id; the kind in Node keeps them apart as keys,
        // though nodeOf resolves a wire end to the pylon first.
        Map<Node, Pos> positions = new HashMap<>();
        for (Pylon pylon : pylons.values()) {
            positions.put(new Node(DeviceKind.PYLON, pylon.id()), pylon.pos());
        }
        for (GeneratorOutput generator : generators.values()) {
            positions.put(new Node(DeviceKind.GENERATOR, generator.id()), generator.pos());
        }

        Map<Node, List<Link>> links = links(snapshot, positions);

        Set<Node> seen = new HashSet<>();
        List<Component> components = new ArrayList<>();
        // A pylon already reached from an earlier start is skipped, so each pylon lands in exactly
        // one component; a pylon with no valid wire forms a component of its own with no
        // generators.
        for (String pylonId : pylons.keySet()) {
            Node start = new Node(DeviceKind.PYLON, pylonId);
            if (!seen.add(start)) {
                continue;
            }
            List<String> pylonIds = new ArrayList<>();
            List<String> generatorIds = new ArrayList<>();
            Deque<Node> queue = new ArrayDeque<>();
            queue.add(start);
            while (!queue.isEmpty()) {
                Node current = queue.poll();
                if (current.kind() == DeviceKind.PYLON) {
                    pylonIds.add(current.id());
                } else {
                    generatorIds.add(current.id());
                }
                // Marking a node seen when it is queued, not when polled, stops it being queued
                // twice when several links reach it; duplicate wires are harmless for the same
                // reason.
                for (Link link : links.getOrDefault(current, List.of())) {
                    if (seen.add(link.to())) {
                        queue.add(link.to());
                    }
                }
            }
            // Sorting makes the id lists independent of the order in which the search reached the
            // nodes.
            pylonIds.sort(null);
            generatorIds.sort(null);
            components.add(new Component(pylonIds, generatorIds, wireBlocks(generatorIds, links)));
        }
        return List.copyOf(components);
    }

    /**
     * Every wire is revalidated against {@link WireRules}: a wire whose ends
     * are unknown or that fails the rules links nothing.
     */
    private static Map<Node, List<Link>> links(EnergySnapshot snapshot, Map<Node, Pos> positions) {
        Map<Node, List<Link>> links = new HashMap<>();
        for (Wire wire : snapshot.wires()) {
            Node from = nodeOf(wire.from(), positions);
            Node to = nodeOf(wire.to(), positions);
            if (from == null || to == null) {
                continue;
            }
            Endpoint fromEnd = new Endpoint(from.id(), from.kind(), positions.get(from));
            Endpoint toEnd = new Endpoint(to.id(), to.kind(), positions.get(to));
            if (WireRules.validate(fromEnd, toEnd) != WireCheck.OK) {
                continue;
            }
            // Both directions get a Link of the same horizontalDistance length, so the adjacency
            // is undirected.
            double length = positions.get(from).horizontalDistance(positions.get(to));
            links.computeIfAbsent(from, k -> new ArrayList<>()).add(new Link(to, length));
            links.computeIfAbsent(to, k -> new ArrayList<>()).add(new Link(from, length));
        }
        return links;
    }

    /**
     * Returns null when the id is neither a known pylon nor a known generator, and the caller then
     * drops the wire.
     */
    private static Node nodeOf(String id, Map<Node, Pos> positions) {
        Node pylon = new Node(DeviceKind.PYLON, id);
        if (positions.containsKey(pylon)) {
            return pylon;
        }
        Node generator = new Node(DeviceKind.GENERATOR, id);
        return positions.containsKey(generator) ? generator : null;
    }

    /**
     * The component's wire length: over its generators, the longest of each
     * generator's shortest wire.
     */
    private static double wireBlocks(List<String> generatorIds, Map<Node, List<Link>> links) {
        // For example, a generator with links of 5 and 8 blocks contributes 5, and another with
        // one 12-block link contributes 12, giving 12. A generator with no link is skipped, and an
        // empty list gives 0.
        double longest = 0;
        for (String generatorId : generatorIds) {
            Node node = new Node(DeviceKind.GENERATOR, generatorId);
            double nearest = Double.POSITIVE_INFINITY;
            for (Link link : links.getOrDefault(node, List.of())) {
                nearest = Math.min(nearest, link.lengthBlocks());
            }
            if (Double.isFinite(nearest)) {
                longest = Math.max(longest, nearest);
            }
        }
        return longest;
    }
}
