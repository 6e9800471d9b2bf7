package io.corefactory.core.water;

/** The kinds of water block. */
public enum WaterKind {
  /** A pipe. */
  PIPE,

  /** A pump, feeding the network. */
  PUMP,

  /** A T-shaped splitter. */
  SPLITTER_T,

  /** A cross-shaped splitter. */
  SPLITTER_X,

  /** A block that takes water from the network. */
  CONSUMER;

  /** Whether this kind is a splitter. */
  public boolean isSplitter() {
    // Only the T and cross splitters; pipes, pumps and consumers are not.
    return this == SPLITTER_T || this == SPLITTER_X;
  }
}
