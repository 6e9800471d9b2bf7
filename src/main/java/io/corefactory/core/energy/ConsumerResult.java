package io.corefactory.core.energy;

/**
 * The result for one consumer.
 *
 * @param id          consumer id
 * @param demandW     demand for the tick
 * @param absorbedW   how much it drew in the tick (grids plus accumulators)
 * @param satisfaction absorbedW / demandW, from 0 to 1; 1 if demand is 0
 * @param voltageV    the voltage of the grid where the consumer drew the most; 0 without coverage
 * @param fromGridsW  how much it drew straight from the grids covering it
 * @param fromStorageW how much it received from accumulators on its grids
 */
public record ConsumerResult(
        String id,
        double demandW,
        double absorbedW,
        double satisfaction,
        double voltageV,
        double fromGridsW,
        double fromStorageW) {}
