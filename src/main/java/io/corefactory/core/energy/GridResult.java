package io.corefactory.core.energy;

/**
 * The outcome of one grid cycle: the grid's figures, and the satisfaction
 * handed on to each consuming machine.
 *
 * @param satisfaction the share of the load that was met
 */
public record GridResult(
    Grid grid,
    double deliveredW,
    double fromStorageW,
    double loadW,
    double satisfaction,
    double voltageV,
    double currentA) {
}
