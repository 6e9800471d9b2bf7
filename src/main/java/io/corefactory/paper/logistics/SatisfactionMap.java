package io.corefactory.paper.logistics;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.ToDoubleFunction;

/**
 * The power satisfaction of every node of a belt network, in 0..1. The network takes a node it
 * is not told about as fully powered, so every node gets a value; one whose chunks are not
 * loaded draws nothing and stands still at 0.
 */
public final class SatisfactionMap {

    /** A network node, the energy consumer that powers it, and whether its chunks are loaded. */
    public record Node(String nodeId, String consumerId, boolean loaded) {
    }

    private SatisfactionMap() {
    }

    public static Map<String, Double> build(List<Node> nodes, ToDoubleFunction<String> satisfactionOf) {
        Map<String, Double> map = new HashMap<>();
        for (Node node : nodes) {
            double value = node.loaded() ? satisfactionOf.applyAsDouble(node.consumerId()) : 0.0;
            map.put(node.nodeId(), value > 0.0 ? Math.min(1.0, value) : 0.0);
        }
        return map;
    }
}
