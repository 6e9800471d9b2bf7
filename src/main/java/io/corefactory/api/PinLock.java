package io.corefactory.api;

import java.util.Objects;

/**
 * A PIN access lock: a {@code hash} of the PIN salted by {@code salt}, and whether it is currently
 * {@code locked}.
 */
public record PinLock(byte[] salt, byte[] hash, boolean locked) {

  /**
   * Defensively copies the byte arrays so a stored lock cannot be mutated from outside.
   *
   * @param salt the salt
   * @param hash the hash
   * @param locked whether the lock is currently active
   */
  public PinLock {
    Objects.requireNonNull(salt, "salt");
    Objects.requireNonNull(hash, "hash");
    // Cloning after the null checks keeps the caller's arrays from aliasing the stored ones.
    salt = salt.clone();
    hash = hash.clone();
  }

  /**
   * Returns a copy of the salt.
   */
  @Override
  public byte[] salt() {
    return salt.clone();
  }

  /**
   * Returns a copy of the hash.
   */
  @Override
  public byte[] hash() {
    return hash.clone();
  }

  /**
   * Returns a copy of this lock with {@code locked} set to the given state, reusing the salt and
   * hash.
   *
   * @param locked whether the new lock should be active
   * @return the updated lock
   */
  public PinLock withLocked(boolean locked) {
    // Passes the stored arrays to the constructor, which clones them again, so the new lock shares
    // no array with this one.
    return new PinLock(salt, hash, locked);
  }
}
