/*
 * Holds the PIN-lock actions on placed TNT and the per-block count of wrong attempts. manage and
 * promptUnlock choose and open a LockKeypad. The keypad later calls setPin, unlock or remove with
 * the block location, and each of these looks the TNT up again and re-checks ownership or lock
 * state before changing anything. Lock changes are written with core.savePlaced. The attempt
 * counters live only in the attempts map, keyed by PlacedTntStore.key, and are dropped after a
 * correct PIN or a removal.
 */
package io.corefactory.paper.lock;

import io.corefactory.api.PinLock;
import io.corefactory.api.PlacedTnt;
import io.corefactory.core.CoreFactoryCore;
import io.corefactory.core.lock.LockRules;
import io.corefactory.core.lock.PinAttempts;
import io.corefactory.core.placement.PlacedTntStore;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/** TNT locks: set, unlock, and remove. */
public final class TntLocks {

  public static final String PERMISSION = "corefactory.lock";
  public static final String ADMIN_PERMISSION = "corefactory.lock.admin";

  /** Outcome of a PIN attempt, which decides what the keypad should do next. */
  public enum Attempt {
    UNLOCKED,
    /** Wrong PIN - keep the keypad open. */
    RETRY,
    /** The TNT is gone, has no lock, or a lockout runs - close the keypad. */
    STOP
  }

  private final CoreFactoryCore core;

  /** Failed attempts per placed block, by {@link PlacedTntStore#key}. In memory only. */
  private final Map<String, PinAttempts> attempts = new HashMap<>();

  public TntLocks(CoreFactoryCore core) {
    this.core = core;
  }

  /** Opens the keypad that fits the player's role for the placed TNT and its lock state. */
  public void manage(Player player, PlacedTnt placed) {
    PinLock lock = placed.lock();
    boolean owner = isOwner(player, placed);
    boolean admin = player.hasPermission(ADMIN_PERMISSION);

    // A lock that refuses triggers is handled first. The owner needs PERMISSION and gets the
    // unlock keypad, with removal offered only if also an admin, and with manageAfter so that a
    // correct PIN leads on to the set-PIN keypad. An admin who is not the owner gets the unlock
    // keypad with removal.
    if (LockRules.refusesTriggers(lock)) {
      if (owner) {
        if (!player.hasPermission(PERMISSION)) {
          player.sendMessage(core.messages().get("no-permission"));
          return;
        }
        openUnlock(player, placed.location(), admin, true);
      } else if (admin) {
        // Admins get the unlock keypad with removal offered.
        openUnlock(player, placed.location(), true, false);
      } else {
        player.sendMessage(message("lock-not-owner"));
      }
      return;
    }

    // Otherwise the owner gets the set-PIN keypad, which offers removal only when a lock already
    // exists; an admin who is not the owner is sent to unlock only when there is a lock.
    if (owner) {
      if (!player.hasPermission(PERMISSION)) {
        player.sendMessage(core.messages().get("no-permission"));
        return;
      }
      new LockKeypad(this, placed.location(), LockKeypad.Purpose.SET_PIN, lock != null, false)
          .open(player);
    } else if (admin && lock != null) {
      openUnlock(player, placed.location(), true, false);
    } else {
      player.sendMessage(message(lock == null ? "lock-not-owner-set" : "lock-not-owner"));
    }
  }

  /** Opens the unlock keypad for the placed TNT. */
  public void promptUnlock(Player player, PlacedTnt placed) {
    openUnlock(player, placed.location(), false, false);
  }

  /** Opens the unlock keypad unless the player is locked out. */
  void openUnlock(Player player, Location at, boolean removeOffered, boolean manageAfter) {
    // Reads the counter without creating one, so merely opening a keypad never starts tracking a
    // block.
    long wait = lockoutRemaining(at, System.currentTimeMillis());
    if (wait > 0) {
      player.sendMessage(message("lock-lockout", "seconds", seconds(wait)));
      return;
    }
    new LockKeypad(this, at, LockKeypad.Purpose.UNLOCK, removeOffered, manageAfter).open(player);
  }

  /**
   * @param removeOffered whether the keypad offers removing the lock
   */
  void openSetPin(Player player, Location at, boolean removeOffered) {
    new LockKeypad(this, at, LockKeypad.Purpose.SET_PIN, removeOffered, false).open(player);
  }

  /** Stores {@code pin} after re-checking ownership and permission. */
  void setPin(Player player, Location at, String pin) {
    // The keypad may stay open while the TNT is broken or changes hands, so the block is looked up
    // and owner and permission are checked again when the PIN is submitted.
    Optional<PlacedTnt> found = core.placedAt(at);
    if (found.isEmpty()) {
      player.sendMessage(message("lock-gone"));
      return;
    }
    PlacedTnt placed = found.get();
    if (!isOwner(player, placed)) {
      player.sendMessage(
          message(placed.lock() == null ? "lock-not-owner-set" : "lock-not-owner"));
      return;
    }
    if (!player.hasPermission(PERMISSION)) {
      player.sendMessage(core.messages().get("no-permission"));
      return;
    }
    // If LockRules does not finish the step, the stored lock is left unchanged and nothing is
    // saved.
    LockRules.Step step = LockRules.setPin(true, placed.lock(), null, pin);
    if (!step.done()) {
      player.sendMessage(message("lock-needs-pin"));
      return;
    }
    placed.setLock(step.lock());
    core.savePlaced();
    player.sendMessage(message("lock-set"));
  }

  /** Checks {@code pin}, counting wrong attempts per block towards a lockout. */
  Attempt unlock(Player player, Location at, String pin) {
    Optional<PlacedTnt> found = core.placedAt(at);
    if (found.isEmpty()) {
      player.sendMessage(message("lock-gone"));
      return Attempt.STOP;
    }
    PlacedTnt placed = found.get();
    PinLock lock = placed.lock();
    if (lock == null) {
      player.sendMessage(message("lock-none"));
      return Attempt.STOP;
    }
    // An already unlocked lock reports UNLOCKED without checking the PIN, so a keypad opened with
    // manageAfter still moves on to the set-PIN keypad.
    if (!lock.locked()) {
      player.sendMessage(message("lock-already"));
      return Attempt.UNLOCKED;
    }

    String key = PlacedTntStore.key(placed.location());
    long now = System.currentTimeMillis();
    // The counter is created at the first checked attempt; the lockout length is turned into
    // milliseconds in long arithmetic so that large second values cannot overflow an int.
    PinAttempts tries =
        attempts.computeIfAbsent(
            key,
            k -> new PinAttempts(core.settings().lockMaxAttempts(), core.settings().lockoutSeconds() * 1000L));

    // The lockout is checked before the PIN, so even the right PIN is refused while a lockout
    // runs.
    long wait = tries.remainingMillis(now);
    if (wait > 0) {
      player.sendMessage(message("lock-lockout", "seconds", seconds(wait)));
      return Attempt.STOP;
    }

    LockRules.Step step = LockRules.unlock(lock, pin);
    if (step.done()) {
      // A correct PIN clears the block's counter, so a later lock on it starts with the full
      // number of attempts.
      attempts.remove(key);
      placed.setLock(step.lock());
      core.savePlaced();
      player.sendMessage(message("lock-unlocked"));
      return Attempt.UNLOCKED;
    }

    tries.wrong(now);
    // Read again after recording the wrong try, because this try may be the one that starts the
    // lockout.
    long locked = tries.remainingMillis(now);
    if (locked > 0) {
      player.sendMessage(message("lock-lockout", "seconds", seconds(locked)));
      return Attempt.STOP;
    }
    player.sendMessage(message("lock-wrong", "left", tries.attemptsLeft()));
    return Attempt.RETRY;
  }

  /**
   * Removes the lock.
   *
   * <p>A holder of {@link #ADMIN_PERMISSION} may remove the lock of any TNT.
   */
  void remove(Player player, Location at) {
    Optional<PlacedTnt> found = core.placedAt(at);
    if (found.isEmpty()) {
      player.sendMessage(message("lock-gone"));
      return;
    }
    PlacedTnt placed = found.get();
    PinLock before = placed.lock();
    boolean owner = isOwner(player, placed);
    boolean admin = player.hasPermission(ADMIN_PERMISSION);
    if (!owner && !admin) {
      player.sendMessage(message("lock-not-owner"));
      return;
    }
    // Admins skip the PERMISSION check; owners who are not admins need it.
    if (!admin && !player.hasPermission(PERMISSION)) {
      player.sendMessage(core.messages().get("no-permission"));
      return;
    }

    LockRules.Step step = LockRules.remove(owner, admin, before, null);
    switch (step.result()) {
      case DONE:
        placed.setLock(null);
        // Dropping the counter means a lock set later on this block starts without earlier
        // failures or a running lockout.
        attempts.remove(PlacedTntStore.key(placed.location()));
        core.savePlaced();
        // Logged when an admin removes someone else's lock, or removes any lock that refuses
        // triggers, even their own.
        if (admin && (!owner || LockRules.refusesTriggers(before))) {
          logAdminRemoval(player, placed);
        }
        player.sendMessage(message("lock-removed"));
        break;
      case NO_LOCK:
        player.sendMessage(message("lock-none"));
        break;
      case NEEDS_PIN:
        player.sendMessage(message("lock-needs-pin"));
        break;
      default:
        player.sendMessage(message("lock-not-owner"));
        break;
    }
  }

  /** Resolves a message, with name/value replacement pairs. */
  Component message(String key, Object... replacements) {
    return core.messages().get(key, replacements);
  }

  /** Milliseconds left of the lockout at {@code at}, or 0 if none runs. */
  private long lockoutRemaining(Location at, long now) {
    PinAttempts tries = attempts.get(PlacedTntStore.key(at));
    return tries == null ? 0 : tries.remainingMillis(now);
  }

  private void logAdminRemoval(Player admin, PlacedTnt placed) {
    Logger log = core.plugin().getLogger();
    log.info(
        "Operator "
            + admin.getName()
            + " ("
            + admin.getUniqueId()
            + ") removed the PIN lock of "
            + placed.tntId()
            + " at "
            + placed.location().getWorld().getName()
            + " "
            + placed.location().getBlockX()
            + ","
            + placed.location().getBlockY()
            + ","
            + placed.location().getBlockZ()
            + ", owned by "
            + placed.owner()
            + ".");
  }

  private static boolean isOwner(Player player, PlacedTnt placed) {
    // TNT with no recorded owner counts as owned by no player.
    return placed.owner() != null && placed.owner().equals(player.getUniqueId());
  }

  private static long seconds(long millis) {
    // Rounds up to whole seconds, so any remaining wait shows as at least 1: 1 ms gives 1, 1000
    // gives 1, and 1001 gives 2.
    return (millis + 999) / 1000;
  }
}
