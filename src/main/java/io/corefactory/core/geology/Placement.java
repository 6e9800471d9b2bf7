package io.corefactory.core.geology;

/**
 * One planned ore placement: a block position and the ore's config index.
 */
public record Placement(int x, int y, int z, int oreIndex) {
}
