/*
 * Builds a 27-slot chest menu that collects a four-digit PIN, either to set a lock or to unlock
 * one, and hands the finished PIN back to TntLocks. Clicks are routed by slot: the control slots
 * edit the PinEntry, the digit slots press a digit, and OK submits. After every change, render
 * redraws the whole menu from the entry's state. Only a READY submission reaches finish, which
 * calls setPin or unlock and then closes the menu, retries, or switches to a set-PIN keypad.
 */
package io.corefactory.paper.lock;

import io.corefactory.core.lock.PinEntry;
import io.corefactory.core.text.Text;
import io.corefactory.paper.gui.MenuHolder;

import java.util.Arrays;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * The numeric keypad that sets and unlocks a PIN lock. It stays open between digits with the entry
 * accumulating.
 */
public final class LockKeypad implements MenuHolder {

  /** What the keypad is collecting. */
  public enum Purpose {
    SET_PIN,
    UNLOCK
  }

  /**
   * Slot layout of the three-row menu; any slot not named here or in DIGIT_SLOTS holds filler and
   * is ignored by click.
   */
  static final int SIZE = 27;
  static final int DISPLAY = 4;
  static final int REMOVE = 18;
  static final int BACKSPACE = 8;
  static final int CLEAR = 17;
  static final int OK = 22;

  /** Slot of each digit: 1-9 in a three-by-three grid, 0 below it in the bottom-right corner. */
  private static final int[] DIGIT_SLOTS = {26, 5, 6, 7, 14, 15, 16, 23, 24, 25};

  private final TntLocks locks;
  private final Location at;
  private final Purpose purpose;
  private final boolean removeOffered;
  private final boolean manageAfter;
  private final PinEntry entry;
  private final Inventory inventory;

  /**
   * @param manageAfter when an UNLOCK keypad was opened from the management panel, step back into
   *     it once the lock comes off
   */
  LockKeypad(
      TntLocks locks, Location at, Purpose purpose, boolean removeOffered, boolean manageAfter) {
    this.locks = locks;
    // Copied so that later changes to the caller's Location cannot move the block this keypad acts
    // on.
    this.at = at.clone();
    this.purpose = purpose;
    this.removeOffered = removeOffered;
    this.manageAfter = manageAfter;
    // The flag is true only for SET_PIN, and display consults entry.confirming() only for that
    // purpose.
    this.entry = new PinEntry(purpose == Purpose.SET_PIN);
    String title = purpose == Purpose.SET_PIN ? "&8Set a PIN lock" : "&8Enter the PIN";
    this.inventory = Bukkit.createInventory(this, SIZE, Text.parse(title));
    render();
  }

  @Override
  public Inventory getInventory() {
    return inventory;
  }

  /** Shows the keypad. */
  void open(Player player) {
    player.openInventory(inventory);
  }

  @Override
  public void click(InventoryClickEvent event, Player player) {
    int slot = event.getSlot();

    if (slot == BACKSPACE) {
      entry.backspace();
      render();
      return;
    }
    if (slot == CLEAR) {
      entry.clear();
      render();
      return;
    }
    if (slot == OK) {
      submit(player);
      return;
    }
    if (slot == REMOVE) {
      // Without removeOffered this slot shows filler, so a click on it does nothing.
      if (removeOffered) {
        locks.remove(player, at);
        player.closeInventory();
      }
      return;
    }

    // digitAt returns -1 for any slot outside DIGIT_SLOTS, and the menu is redrawn only when press
    // reports that the digit was taken.
    int digit = digitAt(slot);
    if (digit >= 0 && entry.press(digit)) {
      render();
    }
  }

  private void submit(Player player) {
    // OK does nothing until the entry is complete, which matches the grey button that render
    // shows.
    if (!entry.complete()) {
      return;
    }
    PinEntry.Submission submission = entry.submit();
    // Only READY carries on to finish; FIRST_STORED and MISMATCH keep the keypad open and redraw
    // it with the entry's new state.
    switch (submission.outcome()) {
      case FIRST_STORED:
        player.sendMessage(locks.message("lock-confirm"));
        render();
        break;
      case MISMATCH:
        player.sendMessage(locks.message("lock-mismatch"));
        render();
        break;
      case READY:
        finish(player, submission.pin());
        break;
      default:
        // Other outcomes need no action.
        break;
    }
  }

  private void finish(Player player, String pin) {
    if (purpose == Purpose.SET_PIN) {
      locks.setPin(player, at, pin);
      player.closeInventory();
      return;
    }
    // UNLOCKED with manageAfter replaces this keypad with a SET_PIN one that offers removal; RETRY
    // clears the digits for another try; any other result closes the menu.
    switch (locks.unlock(player, at, pin)) {
      case UNLOCKED:
        if (manageAfter) {
          locks.openSetPin(player, at, true);
        } else {
          player.closeInventory();
        }
        break;
      case RETRY:
        entry.clear();
        render();
        break;
      default:
        player.closeInventory();
        break;
    }
  }

  private void render() {
    ItemStack filler = item(Material.BLACK_STAINED_GLASS_PANE, " ");
    // Every slot is reset to filler first, so the REMOVE slot stays blank when removal is not
    // offered and no stale button survives a redraw.
    for (int slot = 0; slot < SIZE; slot++) {
      inventory.setItem(slot, filler);
    }

    for (int digit = 0; digit <= 9; digit++) {
      inventory.setItem(
          DIGIT_SLOTS[digit],
          item(Material.STONE_BUTTON, "&f" + digit));
    }
    inventory.setItem(BACKSPACE, item(Material.ARROW, "&eBackspace", "&7Remove the last digit."));
    inventory.setItem(CLEAR, item(Material.BARRIER, "&cClear", "&7Remove every digit."));

    inventory.setItem(DISPLAY, display());
    inventory.setItem(
        OK,
        entry.complete()
            ? item(Material.LIME_WOOL, "&aOK", "&7Use the digits entered.")
            : item(Material.GRAY_WOOL, "&8OK", "&7Enter four digits first."));

    if (removeOffered) {
      inventory.setItem(
          REMOVE,
          item(
              Material.RED_WOOL,
              "&cRemove lock",
              "&7Removes the PIN entirely.",
              "&7The TNT is unlocked, with no PIN."));
    }
  }

  private ItemStack display() {
    int typed = entry.length();
    // Assumes the entry holds 0 to 4 digits, because repeat throws on a negative count; with 3
    // typed this gives three stars and one underscore.
    String dots = "&e" + "*".repeat(typed) + "&8" + "_".repeat(4 - typed);
    if (purpose == Purpose.SET_PIN && entry.confirming()) {
      return item(
          Material.PAPER,
          dots,
          "&7Confirm: enter the same digits again.",
          "&7Remaining: &f" + (4 - typed));
    }
    return item(
        Material.PAPER,
        dots,
        "&7Digits entered: &f" + typed + "&7 of 4",
        "&7Remaining: &f" + (4 - typed));
  }

  /**
   * Linear search in which the array index is the digit: slot 15 sits at index 5 and yields 5,
   * slot 26 yields 0, and a filler slot yields -1.
   */
  private int digitAt(int slot) {
    for (int digit = 0; digit < DIGIT_SLOTS.length; digit++) {
      if (DIGIT_SLOTS[digit] == slot) {
        return digit;
      }
    }
    return -1;
  }

  private static ItemStack item(Material material, String name, String... lore) {
    ItemStack item = new ItemStack(material);
    ItemMeta meta = item.getItemMeta();
    // An item without meta is returned unnamed, and lore is set only when some lines are given.
    if (meta != null) {
      meta.displayName(Text.item(name));
      if (lore.length > 0) {
        meta.lore(Text.lore(Arrays.asList(lore)));
      }
      item.setItemMeta(meta);
    }
    return item;
  }
}
