/*
 * Defines the five tiers that belt units and duplexes record as their level.
 */
package io.corefactory.core.logistics;

/** Logistics tier. */
public enum LogisticsLevel {
    I, II, III, IV, V
}
