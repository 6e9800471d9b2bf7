package io.corefactory.core.drill;

/**
 * One drill level: its area, depth and cycle length.
 *
 * @param level      the drill's level, 1..5
 * @param area       the side length of the square around the drill ({@code area}x{@code area} blocks)
 * @param depth      how many layers the drill reaches, counting its own layer
 * @param cycleTicks how many ticks one cycle takes
 */
public record DrillSpec(int level, int area, int depth, int cycleTicks) {
}
