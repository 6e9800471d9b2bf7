package io.corefactory.core.oil;

import io.corefactory.core.water.WaterKind;

import java.util.Optional;

/**
 * An oil network's pieces: a pipe, a T and a cross, and nothing else.
 *
 * <p>Each shares its shape with the matching water part.
 */
public enum OilPart {

  /** An oil tube. */
  PIPE("oil_pipe", WaterKind.PIPE),

  /** A T splitter. */
  TEE("oil_splitter_t", WaterKind.SPLITTER_T),

  /** A cross splitter. */
  CROSS("oil_splitter_x", WaterKind.SPLITTER_X);

  private final String componentId;
  private final WaterKind kind;

  /**
   * Component ids must differ between parts, since the lookup returns the first match.
   */
  OilPart(String componentId, WaterKind kind) {
    this.componentId = componentId;
    this.kind = kind;
  }

  public String componentId() {
    return componentId;
  }

  /** The shape, which is the water shape too. */
  public WaterKind kind() {
    return kind;
  }

  /** Whether it is a splitter.  A pipe is not. */
  public boolean splitter() {
    return kind.isSplitter();
  }

  /** The part with this component id, if it is an oil part. */
  public static Optional<OilPart> ofComponent(String componentId) {
    // A null or unknown id matches nothing and gives empty.
    for (OilPart part : values()) {
      if (part.componentId.equals(componentId)) {
        return Optional.of(part);
      }
    }
    return Optional.empty();
  }
}
