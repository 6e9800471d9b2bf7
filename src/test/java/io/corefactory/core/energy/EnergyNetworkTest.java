/*
 * Checks one case of EnergyNetwork.solve. With no generators, an accumulator's stored charge
 * serves a critical consumer fully before a plain one whose id sorts first.
 */
package io.corefactory.core.energy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class EnergyNetworkTest {

    /** An accumulator short of power serves the critical consumer before a plain one that sorts first. */
    @Test
    void storageDischargesIntoCriticalConsumersFirst() {
        EnergySnapshot snapshot = new EnergySnapshot(
                List.of(new Pylon("p", new Pos(0, 64, 0), PylonType.SMALL)), List.of(), List.of(),
                List.of(new Accumulator("a", new Pos(1, 64, 0), AccumulatorLevel.I)),
                List.of(new AccumulatorState("a", 5_000, false)),
                List.of(new Consumer("a-plain", new Pos(2, 64, 0), 4_000),
                        new Consumer("b-critical", new Pos(3, 64, 0), 4_000, true)),
                null);
        // Results come back in the order the consumers were given, so index 1 is the critical
        // consumer and index 0 is the plain one.
        List<ConsumerResult> consumers = EnergyNetwork.solve(snapshot, 0.05).consumers();
        assertEquals(1.0, consumers.get(1).satisfaction(), 1e-9);
        // The plain consumer draws only 1,000 W from storage, after the critical one is fully met.
        assertEquals(1_000, consumers.get(0).fromStorageW(), 1e-6);
    }
}
