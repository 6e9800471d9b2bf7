package io.corefactory.core.energy;

import java.util.List;

/**
 * The rules a wire must keep: it joins two different wirable devices, at least one of them a
 * pylon, no farther apart than {@link EnergyTable#WIRE_MAX_LENGTH}, and only once.
 */
public final class WireRules {

    private WireRules() {
    }

    public static WireCheck validate(Endpoint from, Endpoint to) {
        return validate(from, to, List.of());
    }

    public static WireCheck validate(Endpoint from, Endpoint to, List<Wire> existing) {
        if (!from.kind().wirable() || !to.kind().wirable()) {
            return WireCheck.NOT_WIRABLE;
        }
        if (from.id().equals(to.id())) {
            return WireCheck.SAME_DEVICE;
        }
        if (from.kind() != DeviceKind.PYLON && to.kind() != DeviceKind.PYLON) {
            return WireCheck.NO_PYLON;
        }
        if (from.pos().horizontalDistance(to.pos()) > EnergyTable.WIRE_MAX_LENGTH) {
            return WireCheck.TOO_LONG;
        }
        for (Wire wire : existing) {
            if (wire.from().equals(from.id()) && wire.to().equals(to.id())
                    || wire.from().equals(to.id()) && wire.to().equals(from.id())) {
                return WireCheck.DUPLICATE;
            }
        }
        return WireCheck.OK;
    }
}
