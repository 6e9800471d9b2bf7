package io.corefactory.core.artillery;

/**
 * A horizontal position, given by its x and z coordinates.
 */
public record GroundPoint(double x, double z) {}
