package io.corefactory.paper.energy;

import io.corefactory.core.energy.DeviceKind;
import io.corefactory.core.energy.Endpoint;
import io.corefactory.core.energy.Pos;
import io.corefactory.core.energy.Wire;
import io.corefactory.core.energy.WireCheck;
import io.corefactory.core.energy.WireRules;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * The two-click gesture that runs a wire: the first click picks a source, the
 * second completes it, a sneaking click cancels. Every rule verdict is
 * {@link WireRules}'.
 */
public final class WireSelection {

    /** One selection survives at most one minute of idleness. */
    public static final long TIMEOUT_TICKS = 1200L;

    public enum Verdict {
        /** First click: a source is now selected. */
        SELECTED,
        /** Sneaking click: the selection was dropped. */
        CANCELLED,
        /** Second click: a wire was proposed. */
        MADE,
        /** The clicked device or the completed wire broke a rule. */
        REFUSED,
        /** The second click is in another world; the selection is kept. */
        OTHER_WORLD,
        /** The ledger already has this wire. */
        DUPLICATE,
        /** Sneaking click with nothing selected. */
        IDLE
    }

    /** A device that a wire may start or end at. */
    public record Device(String id, DeviceKind kind, Pos pos, UUID world, String label) {

        public Endpoint endpoint() {
            return new Endpoint(id, kind, pos);
        }
    }

    /** The outcome plus the device involved, for the player messages. */
    public record Result(Verdict verdict, WireCheck check, Device start) {}

    private record Start(Device device, long tick) {}

    private final Map<UUID, Start> starts = new HashMap<>();

    /**
     * Feed one right-click through the gesture.
     *
     * @param existing the ledger's wires, for the rule verdict
     */
    public Result click(
            UUID player, Device device, boolean sneaking, long tick, List<Wire> existing) {
        // A selection older than the timeout is dropped here, so a late click acts as a first
        // click.
        Start start = live(player, tick);
        if (sneaking) {
            if (start == null) {
                return new Result(Verdict.IDLE, null, null);
            }
            starts.remove(player);
            return new Result(Verdict.CANCELLED, null, start.device());
        }
        if (start == null) {
            // Only the first device is checked for being wirable here. The second one is judged by
            // WireRules.validate.
            if (!device.kind().wirable()) {
                return new Result(Verdict.REFUSED, WireCheck.NOT_WIRABLE, null);
            }
            starts.put(player, new Start(device, tick));
            return new Result(Verdict.SELECTED, null, device);
        }
        // Devices are compared by world UUID. Positions in different worlds never form a wire.
        if (!start.device().world().equals(device.world())) {
            // The selection stays, so the player can still finish it in the right world.
            return new Result(Verdict.OTHER_WORLD, null, start.device());
        }
        WireCheck check = WireRules.validate(
                start.device().endpoint(), device.endpoint(), existing);
        // DUPLICATE and every other refusal keep the selection, so the player can click another
        // target. Only MADE clears it.
        if (check == WireCheck.DUPLICATE) {
            return new Result(Verdict.DUPLICATE, check, start.device());
        }
        if (check != WireCheck.OK) {
            return new Result(Verdict.REFUSED, check, start.device());
        }
        starts.remove(player);
        return new Result(Verdict.MADE, WireCheck.OK, start.device());
    }

    public Optional<Device> selected(UUID player, long tick) {
        Start start = live(player, tick);
        return start == null ? Optional.empty() : Optional.of(start.device());
    }

    /** Expired players, so the caller can tell them the selection lapsed. */
    public List<UUID> expire(long tick) {
        List<UUID> expired = new ArrayList<>();
        for (Map.Entry<UUID, Start> entry : starts.entrySet()) {
            // Inclusive bound, the same as in live. A selection made at tick 100 lapses at tick
            // 1300.
            if (tick - entry.getValue().tick() >= TIMEOUT_TICKS) {
                expired.add(entry.getKey());
            }
        }
        // Removal happens after the loop so the map is not changed while it is being iterated.
        expired.forEach(starts::remove);
        return expired;
    }

    /** Drops the player's selection. */
    public void forget(UUID player) {
        starts.remove(player);
    }

    /** Drops every selection that started at the given device. */
    public void forgetDevice(String deviceId) {
        // Only selections started at this device are dropped. Other players' selections stay.
        starts.values().removeIf(start -> start.device().id().equals(deviceId));
    }

    /**
     * Expiry is also checked lazily here, so click and selected honour the timeout even between
     * expire sweeps.
     */
    private Start live(UUID player, long tick) {
        Start start = starts.get(player);
        if (start != null && tick - start.tick() >= TIMEOUT_TICKS) {
            starts.remove(player);
            return null;
        }
        return start;
    }
}
