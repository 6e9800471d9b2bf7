package io.corefactory.core.logistics;

import io.corefactory.core.energy.Pos;

import java.util.Objects;

/**
 * One belt unit: a 1-block cell carrying up to four items in a line, flowing in a fixed
 * direction at a fixed level. Item flow inside a unit lives in {@link LogisticsNetwork}, not
 * here — a unit record is pure topology + config.
 */
public record BeltUnit(Pos pos, Dir flow, LogisticsLevel level) {

    /**
     * Every component is required, so a unit with no position, flow or level is rejected when it
     * is built.
     */
    public BeltUnit {
        Objects.requireNonNull(pos, "belt pos");
        Objects.requireNonNull(flow, "belt flow");
        Objects.requireNonNull(level, "belt level");
    }
}
