/*
 * Keeps deposits in a concurrent map keyed by id, filled through insertIfAbsent. Queries scan
 * every held deposit, filter by world and, for overlapping, by DepositStore.reaches, then sort by
 * id so results never depend on the map's iteration order. take changes one entry atomically
 * through computeIfPresent, replacing the immutable record with a copy holding less stock.
 */
package io.corefactory.core.deposit;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An in-memory {@link DepositStore}, safe to call from any thread.
 */
public final class MemoryDepositStore implements DepositStore {

    private static final Comparator<Deposit> BY_ID = Comparator.comparingLong(Deposit::id);

    private final ConcurrentHashMap<Long, Deposit> deposits = new ConcurrentHashMap<>();

    @Override
    public Optional<Deposit> find(long id) {
        return Optional.ofNullable(deposits.get(id));
    }

    @Override
    public List<Deposit> overlapping(String world, int x, int z, int reach) {
        Objects.requireNonNull(world, "world");
        if (reach < 0) {
            throw new IllegalArgumentException("reach must not be negative, not " + reach);
        }
        return deposits.values().stream()
                .filter(deposit -> deposit.world().equals(world)
                        && DepositStore.reaches(deposit, x, z, reach))
                .sorted(BY_ID)
                .toList();
    }

    @Override
    public boolean insertIfAbsent(Deposit deposit) {
        Objects.requireNonNull(deposit, "deposit");
        // putIfAbsent yields null only when the id was unmapped, so re-inserting an id returns
        // false and keeps the first stock.
        return deposits.putIfAbsent(deposit.id(), deposit) == null;
    }

    @Override
    public long take(long id, long amount) {
        if (amount < 0) {
            throw new IllegalArgumentException("amount must not be negative, not " + amount);
        }
        // A one-element array lets the lambda report what it took; it stays 0 for an unknown id or
        // empty deposit.
        long[] taken = {0};
        deposits.computeIfPresent(id, (key, deposit) -> {
            // Asking 500 of 200 remaining takes 200, leaving 0; asking 0 returns the entry
            // unchanged.
            long got = Math.min(amount, deposit.remaining());
            if (got <= 0) {
                return deposit;
            }
            taken[0] = got;
            return deposit.withRemaining(deposit.remaining() - got);
        });
        return taken[0];
    }

    @Override
    public List<Deposit> all(String world) {
        Objects.requireNonNull(world, "world");
        return deposits.values().stream()
                .filter(deposit -> deposit.world().equals(world))
                .sorted(BY_ID)
                .toList();
    }

    @Override
    public int size() {
        return deposits.size();
    }
}
