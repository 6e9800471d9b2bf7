package io.corefactory.paper.energy;

/**
 * How a slowed machine spaces its work ticks: each tick the satisfaction
 * fraction earns credit, and a whole unit of credit lets one work tick run.
 */
public record WorkPace(double credit, boolean runTick) {

    /**
     * One tick: the clamped satisfaction is added to the credit; reaching a
     * whole unit runs the tick and keeps the remainder. A fully satisfied
     * machine runs every tick and its credit is left unchanged.
     */
    public static WorkPace step(double credit, double satisfaction) {
        // Clamps to 0..1. NaN and negative values count as 0, so they never earn credit.
        double s = satisfaction >= 1.0 ? 1.0 : (satisfaction > 0.0 ? satisfaction : 0.0);
        if (s >= 1.0) {
            return new WorkPace(credit, true);
        }
        // At satisfaction 0.4 the credit goes 0.4, 0.8, then 1.2, which runs a tick and keeps 0.2.
        double next = credit + s;
        if (next >= 1.0) {
            return new WorkPace(next - 1.0, true);
        }
        return new WorkPace(next, false);
    }
}
