package io.corefactory.paper.scanner;

import io.corefactory.core.deposit.Deposit;

/**
 * A player's single waypoint target. Holds the whole deposit, not just its
 * centre.
 */
public record Waypoint(Deposit deposit, String name, long expiresTick) {
}
