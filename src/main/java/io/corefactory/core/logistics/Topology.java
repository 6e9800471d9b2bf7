/*
 * Indexes belts, pickers, splitters and duplexes by the cells they occupy, and answers questions
 * about the resulting layout. The constructor throws on any cell claimed twice or on an id
 * repeated within one kind, and the maps are not changed after it returns. validate uses feedersOf
 * to report MERGE before BLOCKED, and OK only when neither applies. shapeOf and inputSideOf read
 * the same feeders to decide how a belt is drawn. nodes and processingOrder turn the layout into a
 * graph whose edges follow each element's output cells, and order it downstream first.
 */
package io.corefactory.core.logistics;

import io.corefactory.core.energy.Pos;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The placed elements, indexed by cell, plus the rules that decide which layouts are legal.
 * <p>
 * A cell has at most one element. No cell may be fed by more than one feeder, and elements only
 * take input from the side they are meant to.
 */
final class Topology {

    /**
     * Tags both the nodes of the graph and the feeders of a cell, so validate can tell a belt
     * feeder from any other kind.
     */
    enum NodeKind {
        BELT,
        PICKER,
        SPLITTER,
        DUPLEX
    }

    /** A node of the logistics network: a belt, picker, splitter or duplex. */
    record Node(NodeKind kind, String id, Pos pos) {
    }

    /** Where an item arrives into a cell from. */
    record Feeder(Dir side, NodeKind kind) {
    }

    /**
     * The four maps have disjoint key sets because every insert is preceded by claim, which checks
     * all of them.
     */
    private final Map<Pos, BeltUnit> belts = new HashMap<>();
    private final Map<Pos, Picker> pickers = new HashMap<>();
    private final Map<Pos, Splitter> splitters = new HashMap<>();
    /**
     * Every cell of a duplex maps to the same duplex, so a lookup on any of its cells finds it.
     */
    private final Map<Pos, Duplex> duplexCells = new HashMap<>();
    /**
     * Holds each duplex once, in input order, for checks and nodes that must not repeat per cell.
     */
    private final List<Duplex> duplexes = new ArrayList<>();

    Topology(Collection<BeltUnit> belts, Collection<Picker> pickers, Collection<Splitter> splitters) {
        this(belts, pickers, splitters, List.of());
    }

    Topology(Collection<BeltUnit> belts, Collection<Picker> pickers, Collection<Splitter> splitters,
             Collection<Duplex> duplexes) {
        // Belts carry no id check; two belts on one position are caught only by claim.
        for (var belt : belts) {
            claim(belt.pos());
            this.belts.put(belt.pos(), belt);
        }
        // Ids must be unique within one kind only; a picker and a splitter may share an id string.
        final var pickerIds = new HashSet<String>();
        for (var picker : pickers) {
            if (!pickerIds.add(picker.id())) {
                throw new IllegalArgumentException("duplicate picker id: " + picker.id());
            }
            claim(picker.pos());
            this.pickers.put(picker.pos(), picker);
        }
        final var splitterIds = new HashSet<String>();
        for (var splitter : splitters) {
            if (!splitterIds.add(splitter.id())) {
                throw new IllegalArgumentException("duplicate splitter id: " + splitter.id());
            }
            claim(splitter.pos());
            this.splitters.put(splitter.pos(), splitter);
        }
        final var duplexIds = new HashSet<String>();
        for (var duplex : duplexes) {
            if (!duplexIds.add(duplex.id())) {
                throw new IllegalArgumentException("duplicate duplex id: " + duplex.id());
            }
            // Each cell is claimed before it is stored, so a duplex overlapping anything placed
            // earlier throws and the half-built object is dropped.
            for (var cell : duplex.cells()) {
                claim(cell);
                duplexCells.put(cell, duplex);
            }
            this.duplexes.add(duplex);
        }
    }

    private void claim(Pos pos) {
        if (occupied(pos)) {
            throw new IllegalArgumentException("cell is occupied: " + pos);
        }
    }

    boolean occupied(Pos pos) {
        return belts.containsKey(pos) || pickers.containsKey(pos)
                || splitters.containsKey(pos) || duplexCells.containsKey(pos);
    }

    BeltUnit belt(Pos pos) {
        return belts.get(pos);
    }

    Picker picker(Pos pos) {
        return pickers.get(pos);
    }

    Splitter splitter(Pos pos) {
        return splitters.get(pos);
    }

    Duplex duplexAt(Pos cell) {
        return duplexCells.get(cell);
    }

    Collection<BeltUnit> belts() {
        return Collections.unmodifiableCollection(belts.values());
    }

    Collection<Picker> pickers() {
        return Collections.unmodifiableCollection(pickers.values());
    }

    Collection<Splitter> splitters() {
        return Collections.unmodifiableCollection(splitters.values());
    }

    Collection<Duplex> duplexes() {
        return Collections.unmodifiableList(duplexes);
    }

    /** Elements delivering into the given cell, with the side each one sits on. */
    List<Feeder> feedersOf(Pos cell) {
        // The side recorded is where the feeder sits relative to cell. Because each neighbour cell
        // holds at most one element, each side contributes at most one feeder.
        final var feeders = new ArrayList<Feeder>();
        for (var side : Dir.values()) {
            final var neighbour = side.step(cell);
            final var belt = belts.get(neighbour);
            if (belt != null && belt.flow().step(neighbour).equals(cell)) {
                feeders.add(new Feeder(side, NodeKind.BELT));
            }
            final var picker = pickers.get(neighbour);
            if (picker != null && picker.outputCell().equals(cell)) {
                feeders.add(new Feeder(side, NodeKind.PICKER));
            }
            final var splitter = splitters.get(neighbour);
            // A splitter counts as feeding all three of its output cells, whatever its lists
            // contain.
            if (splitter != null && splitter.outputCells().contains(cell)) {
                feeders.add(new Feeder(side, NodeKind.SPLITTER));
            }
            final var duplex = duplexCells.get(neighbour);
            if (duplex != null && duplex.outputCells().contains(cell)) {
                feeders.add(new Feeder(side, NodeKind.DUPLEX));
            }
        }
        return feeders;
    }

    /** Whether this layout is buildable; the first {@link PlacementReason} that trips otherwise. */
    PlacementReason validate() {
        // MERGE is checked for every element before any BLOCKED check, so a layout with both
        // faults reports MERGE.
        for (var belt : belts.values()) {
            if (feedersOf(belt.pos()).size() > 1) {
                return PlacementReason.MERGE;
            }
        }
        // Duplex merging counts only feeders that qualify as inputs, summed over all its cells;
        // other feeders are left for the BLOCKED pass.
        for (var duplex : duplexes) {
            if (inputsOf(duplex) > 1) {
                return PlacementReason.MERGE;
            }
        }
        for (var belt : belts.values()) {
            for (var feeder : feedersOf(belt.pos())) {
                // A feeder on the side the belt flows toward pushes against it; two belts pointing
                // head-on at each other both trip this.
                if (feeder.side() == belt.flow()) {
                    return PlacementReason.BLOCKED;
                }
            }
        }
        for (var picker : pickers.values()) {
            for (var feeder : feedersOf(picker.pos())) {
                // Matches inputCell: a picker accepts only a belt standing on its inDir side.
                // Pickers, splitters and duplexes never feed it.
                if (feeder.kind() != NodeKind.BELT || feeder.side() != picker.inDir()) {
                    return PlacementReason.BLOCKED;
                }
            }
        }
        for (var splitter : splitters.values()) {
            for (var feeder : feedersOf(splitter.pos())) {
                // The side opposite inDir is where backCell lies, so only a belt behind the
                // splitter may feed it.
                if (feeder.kind() != NodeKind.BELT || feeder.side() != splitter.inDir().opposite()) {
                    return PlacementReason.BLOCKED;
                }
            }
        }
        for (var duplex : duplexes) {
            for (var cell : duplex.cells()) {
                for (var feeder : feedersOf(cell)) {
                    if (!isInputOf(duplex, feeder)) {
                        return PlacementReason.BLOCKED;
                    }
                }
            }
        }
        return PlacementReason.OK;
    }

    private int inputsOf(Duplex duplex) {
        int inputs = 0;
        for (var cell : duplex.cells()) {
            for (var feeder : feedersOf(cell)) {
                if (isInputOf(duplex, feeder)) {
                    inputs++;
                }
            }
        }
        return inputs;
    }

    private static boolean isInputOf(Duplex duplex, Feeder feeder) {
        // A belt feeds a duplex only from the side opposite its flow, that is, from behind.
        return feeder.kind() == NodeKind.BELT && feeder.side() == duplex.flow().opposite();
    }

    /** The side an item being moved onto this belt comes from; the back of the belt when unfed. */
    Dir inputSideOf(BeltUnit belt) {
        // With several feeders the first in Dir.values() order wins; validate already flags such a
        // belt as MERGE.
        final var feeders = feedersOf(belt.pos());
        return feeders.isEmpty() ? belt.flow().opposite() : feeders.get(0).side();
    }

    /** How this belt is drawn given its feeders. */
    BeltShape shapeOf(BeltUnit belt) {
        // Example: input comes from the back of the belt, so it is STRAIGHT. Otherwise travel is
        // the direction the item moves as it enters, and a belt that turns left from travel is a
        // left corner.
        final var input = inputSideOf(belt);
        if (input == belt.flow().opposite()) {
            return BeltShape.STRAIGHT;
        }
        final var travel = input.opposite();
        return belt.flow() == travel.turnLeft() ? BeltShape.CORNER_LEFT : BeltShape.CORNER_RIGHT;
    }

    /**
     * Returns null for an empty cell, which processingOrder relies on to ignore outputs that lead
     * off the network.
     */
    Node nodeAt(Pos pos) {
        final var belt = belts.get(pos);
        if (belt != null) {
            return new Node(NodeKind.BELT, LogisticsNetwork.beltId(pos), pos);
        }
        final var picker = pickers.get(pos);
        if (picker != null) {
            return new Node(NodeKind.PICKER, LogisticsNetwork.pickerId(picker.id()), pos);
        }
        final var splitter = splitters.get(pos);
        if (splitter != null) {
            return new Node(NodeKind.SPLITTER, LogisticsNetwork.splitterId(splitter.id()), pos);
        }
        final var duplex = duplexCells.get(pos);
        if (duplex != null) {
            // A duplex claims all of its cells but enters the network once, as one node.
            return new Node(NodeKind.DUPLEX, LogisticsNetwork.duplexId(duplex.id()), duplex.anchor());
        }
        return null;
    }

    /**
     * Duplexes are added through the list, not per cell, so each appears once. Sorting by id makes
     * the order independent of hash map iteration.
     */
    List<Node> nodes() {
        final var nodes = new ArrayList<Node>();
        for (var pos : belts.keySet()) {
            nodes.add(nodeAt(pos));
        }
        for (var pos : pickers.keySet()) {
            nodes.add(nodeAt(pos));
        }
        for (var pos : splitters.keySet()) {
            nodes.add(nodeAt(pos));
        }
        for (var duplex : duplexes) {
            nodes.add(nodeAt(duplex.anchor()));
        }
        nodes.sort(Comparator.comparing(Node::id));
        return nodes;
    }

    private List<Pos> outputsOf(Node node) {
        return switch (node.kind()) {
            // A belt outputs only to the cell ahead; a splitter lists all three outputs regardless
            // of which items it sorts.
            case BELT -> List.of(belts.get(node.pos()).flow().step(node.pos()));
            case PICKER -> List.of(pickers.get(node.pos()).outputCell());
            case SPLITTER -> splitters.get(node.pos()).outputCells();
            case DUPLEX -> duplexCells.get(node.pos()).outputCells();
        };
    }

    /**
     * Downstream-first order of the nodes, with ties broken by id.
     * <p>
     * Nodes are sorted topologically upstream first and the result is reversed. When a cycle
     * leaves no node ready, the first unprocessed node in id order is taken to continue.
     */
    List<Node> processingOrder() {
        final var nodes = nodes();
        final var byId = new HashMap<String, Node>();
        final var successors = new HashMap<String, Set<String>>();
        final var indegree = new HashMap<String, Integer>();
        for (var node : nodes) {
            byId.put(node.id(), node);
            indegree.put(node.id(), 0);
        }
        for (var node : nodes) {
            // A TreeSet collapses several output cells landing on the same node into one edge,
            // keeping indegree equal to distinct predecessors.
            final var next = new TreeSet<String>();
            for (var out : outputsOf(node)) {
                final var target = nodeAt(out);
                if (target != null) {
                    next.add(target.id());
                }
            }
            successors.put(node.id(), next);
            for (var id : next) {
                indegree.merge(id, 1, Integer::sum);
            }
        }

        // Keeping ready sorted means the smallest ready id is always taken next, so ties break by
        // id.
        final var ready = new TreeSet<String>();
        for (var node : nodes) {
            if (indegree.get(node.id()) == 0) {
                ready.add(node.id());
            }
        }
        final var done = new HashSet<String>();
        final var upstreamFirst = new ArrayList<Node>();
        while (upstreamFirst.size() < nodes.size()) {
            // Only runs when every remaining node still waits on a predecessor, which can happen
            // only inside or downstream of a cycle.
            if (ready.isEmpty()) {
                // A cycle leaves nothing ready; break it at the first unprocessed node in id order.
                for (var node : nodes) {
                    if (!done.contains(node.id())) {
                        ready.add(node.id());
                        break;
                    }
                }
            }
            final var id = ready.pollFirst();
            // Skips an id already emitted so no node is added twice.
            if (!done.add(id)) {
                continue;
            }
            upstreamFirst.add(byId.get(id));
            for (var next : successors.get(id)) {
                // Edges into nodes already emitted by cycle breaking are ignored, so their counts
                // are never decremented again.
                if (!done.contains(next) && indegree.merge(next, -1, Integer::sum) == 0) {
                    ready.add(next);
                }
            }
        }
        // Example: belt A feeds belt B. Upstream first gives A, B, and reversing returns B, A.
        Collections.reverse(upstreamFirst);
        return upstreamFirst;
    }
}
