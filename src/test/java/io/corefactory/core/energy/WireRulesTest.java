/*
 * Checks WireRules.validate, which judges a proposed wire between two endpoints, and
 * GridGraph.components, which groups pylons joined by wires. The verdicts cover allowed wires to
 * generators and pylons, devices that cannot take a wire, a device wired to itself, two ends with
 * no pylon, and a span that is too long. A wire already present in either direction is reported as
 * a duplicate.
 */
package io.corefactory.core.energy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class WireRulesTest {

    private static final Endpoint PYLON = new Endpoint("p1", DeviceKind.PYLON, new Pos(0, 64, 0));

    private static Endpoint at(String id, DeviceKind kind, int x, int z) {
        return new Endpoint(id, kind, new Pos(x, 70, z));
    }

    @Test
    void verdicts() {
        assertEquals(WireCheck.OK, WireRules.validate(PYLON, at("g1", DeviceKind.GENERATOR, 10, 5)));
        assertEquals(WireCheck.OK, WireRules.validate(PYLON, at("p2", DeviceKind.PYLON, 24, 0)));
        // Consumers and accumulators are refused as not wirable, whichever end they are on.
        assertEquals(WireCheck.NOT_WIRABLE, WireRules.validate(PYLON, at("c1", DeviceKind.CONSUMER, 1, 1)));
        assertEquals(WireCheck.NOT_WIRABLE, WireRules.validate(at("a1", DeviceKind.ACCUMULATOR, 1, 1), PYLON));
        assertEquals(WireCheck.SAME_DEVICE, WireRules.validate(PYLON, PYLON));
        // Two generators are refused for lacking a pylon, so a wire needs a pylon at one end at
        // least.
        assertEquals(WireCheck.NO_PYLON,
                WireRules.validate(at("g1", DeviceKind.GENERATOR, 0, 0), at("g2", DeviceKind.GENERATOR, 3, 0)));
        assertEquals(WireCheck.TOO_LONG, WireRules.validate(PYLON, at("p2", DeviceKind.PYLON, 17, 17)));
    }

    @Test
    void duplicateInEitherDirection() {
        Endpoint generator = at("g1", DeviceKind.GENERATOR, 4, 4);
        List<Wire> existing = List.of(new Wire("w1", "g1", "p1"));
        // w1 joins g1 and p1, so asking for either direction is a duplicate, while an existing
        // wire from another generator to the same pylon does not block this one.
        assertEquals(WireCheck.DUPLICATE, WireRules.validate(PYLON, generator, existing));
        assertEquals(WireCheck.DUPLICATE, WireRules.validate(generator, PYLON, existing));
        assertEquals(WireCheck.OK, WireRules.validate(PYLON, generator, List.of(new Wire("w2", "g2", "p1"))));
    }

    @Test
    void gridLinksOnlyValidWires() {
        List<Pylon> pylons = List.of(new Pylon("p1", new Pos(0, 64, 0), PylonType.SMALL),
                new Pylon("p2", new Pos(20, 64, 0), PylonType.SMALL),
                new Pylon("p3", new Pos(60, 64, 0), PylonType.SMALL));
        // Only w1 counts: w2 spans 40 blocks to p3, and w3 names an id that matches no pylon, so
        // p3 stays on its own grid.
        List<Wire> wires = List.of(new Wire("w1", "p1", "p2"), new Wire("w2", "p2", "p3"), new Wire("w3", "p1", "ghost"));
        EnergySnapshot snapshot = new EnergySnapshot(pylons, List.of(), wires, List.of(), List.of(), List.of(), null);
        List<List<String>> grids = GridGraph.components(snapshot).stream().map(GridGraph.Component::pylonIds).toList();
        assertEquals(List.of(List.of("p1", "p2"), List.of("p3")), grids);
    }
}
