package io.corefactory.core.logistics;

/** Belt unit shape: straight, or a corner turning left or right. */
public enum BeltShape { STRAIGHT, CORNER_LEFT, CORNER_RIGHT }
