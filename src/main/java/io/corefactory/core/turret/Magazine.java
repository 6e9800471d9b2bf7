package io.corefactory.core.turret;

import java.util.Optional;

/**
 * What a turret is loaded with: one round type at a time and a count between 0 and the
 * capacity. An empty magazine has no type.
 */
public record Magazine(RoundType type, int count, int capacity) {

  public Magazine {
    if (capacity < 1) {
      throw new IllegalArgumentException("capacity must be at least 1: " + capacity);
    }
    if (count < 0 || count > capacity) {
      throw new IllegalArgumentException("count must be between 0 and the capacity: " + count);
    }
    // An empty magazine always drops its type, so two empty magazines of one capacity are equal
    // whatever type was passed.
    if (count == 0) {
      type = null;
    } else if (type == null) {
      throw new IllegalArgumentException("a magazine with rounds needs a round type");
    }
  }

  /**
   * @param capacity how many rounds it holds
   * @return an empty magazine of that capacity
   */
  public static Magazine empty(int capacity) {
    return new Magazine(null, 0, capacity);
  }

  /** @return whether there is nothing left to fire */
  public boolean isEmpty() {
    return count == 0;
  }

  /**
   * @param incoming the round type to load
   * @return how many of those would still go in; 0 when the type differs from the loaded one
   *     or is null
   */
  public int roomFor(RoundType incoming) {
    if (incoming == null) {
      return 0;
    }
    // Only the type already loaded fits; != compares references.
    if (count > 0 && type != incoming) {
      return 0;
    }
    return capacity - count;
  }

  /**
   * Loads some rounds of a single type.
   *
   * @param incoming the type
   * @param amount how many to put in; must fit
   * @return the loaded magazine
   */
  public Magazine add(RoundType incoming, int amount) {
    // Zero, negative, too many, a null type or a different type all throw, because roomFor gives 0
    // for the last two.
    if (amount < 1 || amount > roomFor(incoming)) {
      throw new IllegalArgumentException(
          "the magazine has no room for " + amount + " of " + incoming);
    }
    return new Magazine(incoming, count + amount, capacity);
  }

  /**
   * @param perShot what one shot costs
   * @return whether a shot can go now
   */
  public boolean canFire(int perShot) {
    // A cost of 0 or less never fires, so a shot can never be free.
    return count >= perShot && perShot > 0;
  }

  /**
   * Takes the ammunition for one shot.
   *
   * @param perShot what one shot costs
   * @return the magazine with it gone, or empty when there was not the ammunition
   */
  public Optional<Magazine> fire(int perShot) {
    if (!canFire(perShot)) {
      return Optional.empty();
    }
    // Firing down to 0 clears the type through the constructor.
    return Optional.of(new Magazine(type, count - perShot, capacity));
  }

  /**
   * Empties it. The type goes too, so it can be loaded with another type afterwards.
   *
   * @return the empty magazine
   */
  public Magazine ejectAll() {
    return empty(capacity);
  }
}
