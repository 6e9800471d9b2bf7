package io.corefactory.core.logistics;

import io.corefactory.core.energy.Pos;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The whole-system item total: the items carried on a {@link LogisticsNetwork} plus the items
 * stored at its ports.
 */
public final class LogisticsItems {

    private LogisticsItems() {}

    /**
     * The items on the network plus those stored at the given ports.
     *
     * @param ports the network's ports; a shared {@link Port} instance is counted once even when
     *              it appears at several positions
     */
    public static int totalItems(
        LogisticsNetwork network, Map<Pos, Port> ports) {
        // Duplicates are found by identity, not equals. The same Port object at several positions
        // counts once, while distinct ports that compare equal each count.
        Set<Port> distinct = Collections.newSetFromMap(new IdentityHashMap<>());
        distinct.addAll(ports.values());
        int total = network.itemCount();
        for (Port port : distinct) total += port.storedCount();
        return total;
    }
}
