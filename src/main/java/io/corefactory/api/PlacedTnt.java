package io.corefactory.api;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.util.Vector;

/**
 * A custom charge sitting in the world: where it is, what it is, and its per-block configuration.
 */
public final class PlacedTnt {

  /**
   * location and tntId are fixed at construction. Every other field is per-block configuration
   * that the setters change in place.
   */
  private final Location location;
  private final String tntId;
  private Vector direction;
  private Location target;
  /**
   * Never null, because it is created here and never reassigned. Callers edit it directly through
   * links().
   */
  private final List<Location> links = new ArrayList<>();
  private UUID owner;
  private PinLock lock;
  private UUID displayId;
  private boolean armed;
  /**
   * Zero until setArmedAtTick is called. It is kept apart from armed, so clearing armed leaves the
   * old tick in place.
   */
  private long armedAtTick;
  private int chainDepth;

  /**
   * @param location the charge block
   * @param tntId the definition id this charge fires
   */
  public PlacedTnt(Location location, String tntId) {
    // The Location is kept by reference, so a caller that later mutates it also moves this
    // charge's recorded position.
    this.location = location;
    this.tntId = tntId;
  }

  /**
   * Returns the charge block.
   */
  public Location location() {
    return location;
  }

  /**
   * Returns the definition id this charge fires.
   */
  public String tntId() {
    return tntId;
  }

  /**
   * Returns the configured direction, or {@code null} when none is set.
   */
  public Vector direction() {
    return direction;
  }

  /**
   * Sets the configured direction.
   */
  public void setDirection(Vector direction) {
    this.direction = direction;
  }

  /**
   * Returns the configured target, or {@code null} when none is set.
   */
  public Location target() {
    return target;
  }

  /**
   * Sets the configured target.
   */
  public void setTarget(Location target) {
    this.target = target;
  }

  /**
   * Returns the live list of linked charge positions (mutable in place).
   */
  public List<Location> links() {
    return links;
  }

  /**
   * Returns who owns the charge, or {@code null} when unassigned.
   */
  public UUID owner() {
    return owner;
  }

  /**
   * Sets who owns the charge.
   */
  public void setOwner(UUID owner) {
    this.owner = owner;
  }

  /**
   * Returns the access lock, or {@code null} when none is set.
   */
  public PinLock lock() {
    return lock;
  }

  /**
   * Sets the access lock.
   */
  public void setLock(PinLock lock) {
    this.lock = lock;
  }

  /**
   * Returns the display id, or {@code null} when none is set.
   */
  public UUID displayId() {
    return displayId;
  }

  /**
   * Sets the display id.
   */
  public void setDisplayId(UUID displayId) {
    this.displayId = displayId;
  }

  /**
   * Returns whether the charge is currently armed.
   */
  public boolean armed() {
    return armed;
  }

  /**
   * Sets whether the charge is armed.
   */
  public void setArmed(boolean armed) {
    this.armed = armed;
  }

  /**
   * Returns the server tick at which the charge was armed.
   */
  public long armedAtTick() {
    return armedAtTick;
  }

  /**
   * Returns the chain-reaction depth.
   */
  public int chainDepth() {
    return chainDepth;
  }

  /**
   * Sets the chain-reaction depth.
   */
  public void setChainDepth(int chainDepth) {
    this.chainDepth = chainDepth;
  }

  /**
   * Sets the server tick at which the charge was armed.
   */
  public void setArmedAtTick(long armedAtTick) {
    this.armedAtTick = armedAtTick;
  }

}
