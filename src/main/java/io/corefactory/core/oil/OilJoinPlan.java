package io.corefactory.core.oil;

import io.corefactory.core.energy.Pos;
import io.corefactory.core.water.Face;
import io.corefactory.core.water.WaterGrid;
import io.corefactory.core.water.WaterNode;
import io.corefactory.core.water.WaterRules;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * What a build of oil infrastructure connects to, and whether it would hold two fluids.
 *
 * <p>Built from {@link WaterGrid}, so oil tubes connect exactly where water pipes of the same shape
 * would.
 */
public final class OilJoinPlan {

    /**
     * @param fluid what the tube is currently filled with, or null
     */
    public record Tube(Pos pos, WaterNode node, Fluid fluid) {
        /**
         * The node must stand where the tube does.
         */
        public Tube {
            Objects.requireNonNull(pos, "pos");
            Objects.requireNonNull(node, "node");
            if (!node.pos().equals(pos)) {
                throw new IllegalArgumentException(
                        "the node of a tube at " + pos + " stands at " + node.pos());
            }
        }
    }

    /**
     * A machine standing on the floor, {@code height} blocks tall above its anchor.
     *
     * <p>A {@link #separate} device takes one kind of fluid and gives another, and stays out of the
     * grid so that the networks at its ends are not merged.
     *
     * @param gives what it emits, or null for a device that only takes
     * @param takes what it consumes, or null for a device that only gives
     */
    public record Device(Pos anchor, int height, Fluid gives, Fluid takes, boolean separate) {
        public Device {
            Objects.requireNonNull(anchor, "anchor");
            if (height < 1) {
                throw new IllegalArgumentException("a device is at least one block tall, got " + height);
            }
            // Without both ends, a separate device would have nothing to keep apart.
            if (separate && (gives == null || takes == null)) {
                throw new IllegalArgumentException(
                        "a separate device gives and takes a fluid");
            }
        }

        /** Every block the device occupies, foot first. */
        public List<Pos> footprint() {
            // For example, anchor y 64 with height 3 gives 64, 65, 66.
            List<Pos> blocks = new ArrayList<>(height);
            for (int dy = 0; dy < height; dy++) {
                blocks.add(new Pos(anchor.x(), anchor.y() + dy, anchor.z()));
            }
            return blocks;
        }
    }

    public enum Kind {
        TUBE,
        /** A device giving fluid into the network. */
        SOURCE,
        /** A device drawing from the network. */
        SINK
    }

    /** One attachment to a network, by device or by tube. */
    public record Join(int network, Kind kind, Fluid gives) {}

    /** A connected run of tubes and every fluid it holds or would hold. */
    public record Network(int id, List<Pos> tubes, Set<Fluid> fluids) {
        /** Empty networks and single-fluid networks are fine; two fluids are not. */
        public boolean allowed() {
            return FluidRules.allowed(fluids);
        }
    }

    private final List<Network> networks;
    private final Map<Pos, Integer> networkOfTube;
    private final Map<Pos, List<Join>> joins;

    private OilJoinPlan(List<Network> networks,
                        Map<Pos, Integer> networkOfTube,
                        Map<Pos, List<Join>> joins) {
        this.networks = networks;
        this.networkOfTube = networkOfTube;
        this.joins = joins;
    }

    public static OilJoinPlan of(Collection<Tube> tubes, Collection<Device> devices) {
        Map<Pos, Tube> tubeAt = new HashMap<>();
        List<WaterNode> nodes = new ArrayList<>();
        for (Tube tube : tubes) {
            // A second tube at the same position is an error.
            if (tubeAt.putIfAbsent(tube.pos(), tube) != null) {
                throw new IllegalArgumentException("two oil tubes at " + tube.pos());
            }
            nodes.add(tube.node());
        }

        // Non-separate devices join the grid as a consumer on every footprint block no tube
        // occupies. Separate devices stay out so the networks at their two ends are not merged.
        Set<Pos> taken = new HashSet<>(tubeAt.keySet());
        for (Device device : devices) {
            if (device.separate()) {
                continue;
            }
            for (Pos block : device.footprint()) {
                // Blocks already held by a tube or an earlier device are not added twice.
                if (taken.add(block)) {
                    nodes.add(WaterNode.consumer(block, EnumSet.allOf(Face.class)));
                }
            }
        }

        WaterGrid grid = WaterGrid.of(nodes);

        List<List<Pos>> members = new ArrayList<>();
        Map<Pos, Integer> networkOfTube = new HashMap<>();
        for (List<Pos> component : grid.networks()) {
            // Components made only of device blocks get no network. Ids are dense and follow the
            // grid's order.
            List<Pos> inNetwork = component.stream().filter(tubeAt::containsKey).toList();
            if (inNetwork.isEmpty()) {
                continue;
            }
            int id = members.size();
            members.add(inNetwork);
            for (Pos pos : inNetwork) {
                networkOfTube.put(pos, id);
            }
        }

        List<EnumSet<Fluid>> fluids = new ArrayList<>(members.size());
        for (List<Pos> network : members) {
            EnumSet<Fluid> held = EnumSet.noneOf(Fluid.class);
            for (Pos pos : network) {
                // Tubes with no fluid add nothing.
                if (tubeAt.get(pos).fluid() != null) held.add(tubeAt.get(pos).fluid());
            }
            fluids.add(held);
        }

        Map<Pos, Set<Join>> joined = new HashMap<>();
        // Every tube carries a TUBE join to its own network.
        for (Map.Entry<Pos, Integer> tube : networkOfTube.entrySet()) {
            joined.computeIfAbsent(tube.getKey(), key -> new LinkedHashSet<>())
                    .add(new Join(tube.getValue(), Kind.TUBE, null));
        }
        // Non-separate devices join every network a connected tube meets them on. The networks
        // each fluid is taken from are remembered for the separate devices below.
        Map<Fluid, Set<Integer>> takenBy = new HashMap<>();
        for (Device device : devices) {
            if (device.separate()) {
                continue;
            }
            Set<Join> own = new LinkedHashSet<>();
            for (Pos block : device.footprint()) {
                for (Face face : Face.values()) {
                    Integer network = networkOfTube.get(face.step(block));
                    if (network != null && grid.connectedFaces(block).contains(face)) {
                        // A device that gives is recorded as a SOURCE only, even if it also takes.
                        // What it takes is still noted in takenBy.
                        if (device.gives() != null) {
                            own.add(new Join(network, Kind.SOURCE, device.gives()));
                            // This is how a source can make a network hold two fluids, which
                            // allowed() then rejects.
                            fluids.get(network).add(device.gives());
                        } else {
                            own.add(new Join(network, Kind.SINK, null));
                        }
                        if (device.takes() != null) {
                            takenBy.computeIfAbsent(device.takes(), key -> new HashSet<>())
                                    .add(network);
                        }
                    }
                }
            }
            // Each footprint block gets the device's full join list, so joinsAt(anchor) sees them
            // all.
            for (Pos block : device.footprint()) {
                joined.computeIfAbsent(block, key -> new LinkedHashSet<>()).addAll(own);
            }
        }
        // Separate devices are judged against the fluids held before any of them was joined, so
        // the outcome does not depend on the order they are listed in.
        List<EnumSet<Fluid>> before = new ArrayList<>(fluids.size());
        for (EnumSet<Fluid> held : fluids) before.add(EnumSet.copyOf(held));
        for (Device device : devices) {
            if (!device.separate()) {
                continue;
            }
            Set<Join> own = new LinkedHashSet<>();
            for (Pos block : device.footprint()) {
                WaterNode consumer = WaterNode.consumer(block, EnumSet.allOf(Face.class));
                for (Face face : Face.values()) {
                    Tube tube = tubeAt.get(face.step(block));
                    // Separate devices are not in the grid, so the connection is tested directly.
                    if (tube == null || !WaterRules.connects(consumer, face, tube.node())) {
                        continue;
                    }
                    // Any tube is in some network, since every component holding a tube is kept.
                    int network = networkOfTube.get(tube.pos());
                    // A network already holding the taken fluid makes this end a sink. Otherwise
                    // this end becomes a source if the network holds the given fluid or something
                    // takes it there. Failing both, no join is made.
                    if (before.get(network).contains(device.takes())) {
                        own.add(new Join(network, Kind.SINK, null));
                    } else if (before.get(network).contains(device.gives())
                            || takenBy.getOrDefault(device.gives(), Set.of()).contains(network)) {
                        own.add(new Join(network, Kind.SOURCE, device.gives()));
                        // Only the live set changes, so later separate devices still see the
                        // earlier state.
                        fluids.get(network).add(device.gives());
                    }
                }
            }
            for (Pos block : device.footprint()) {
                joined.computeIfAbsent(block, key -> new LinkedHashSet<>()).addAll(own);
            }
        }

        List<Network> built = new ArrayList<>(members.size());
        for (int id = 0; id < members.size(); id++) {
            built.add(new Network(id, List.copyOf(members.get(id)),
                    Collections.unmodifiableSet(fluids.get(id))));
        }

        Map<Pos, List<Join>> frozen = new HashMap<>();
        for (Map.Entry<Pos, Set<Join>> entry : joined.entrySet()) {
            frozen.put(entry.getKey(), List.copyOf(entry.getValue()));
        }

        // Immutable copies, so the plan cannot change once built.
        return new OilJoinPlan(List.copyOf(built), Map.copyOf(networkOfTube), Map.copyOf(frozen));
    }

    /** Whether a placed tube must be refused, because it would complete a mixture. */
    public static boolean mixesIfTubePlaced(Collection<Tube> tubes, Collection<Device> devices,
                                            Pos pos) {
        List<Tube> with = new ArrayList<>(tubes);
        // The new tube is a plain, empty pipe. If a tube already stands at pos, of throws.
        with.add(new Tube(pos, WaterNode.pipe(pos), null));
        OilJoinPlan plan = of(with, devices);
        // The new tube always has a network, so the index is valid.
        return !plan.networks().get(plan.networkOf(pos)).allowed();
    }

    /**
     * Whether a placed device must be refused, because one of its own attachments would join unlike
     * fluids. Separate devices are never refused.
     */
    public static boolean mixesIfDevicePlaced(Collection<Tube> tubes, Collection<Device> devices,
                                              Device candidate) {
        if (candidate.separate()) {
            return false;
        }
        List<Device> with = new ArrayList<>(devices);
        with.add(candidate);
        OilJoinPlan plan = of(tubes, with);
        // Only the device's SOURCE and SINK joins count. A tube at the anchor brings a TUBE join,
        // which is skipped.
        for (Join join : plan.joinsAt(candidate.anchor())) {
            if (join.kind() != Kind.TUBE && !plan.networks().get(join.network()).allowed()) {
                return true;
            }
        }
        return false;
    }

    public List<Network> networks() {
        return networks;
    }

    /** The network a tube is part of, or -1. */
    public int networkOf(Pos tube) {
        // -1 for any position that is not a tube.
        return networkOfTube.getOrDefault(tube, -1);
    }

    public List<Join> joinsAt(Pos block) {
        return joins.getOrDefault(block, List.of());
    }
}
