package io.corefactory.core.placement;

import java.util.Map;

/**
 * The on-disk home of the placed-TNT set.
 *
 * <p>An interface so the persistence path is exercisable without a
 * plugin instance.
 */
public interface PlacedTntFile {

  /** The stored snapshot. */
  Map<String, Object> read();

  /** Writes the snapshot. */
  void write(Map<String, Object> data);
}
