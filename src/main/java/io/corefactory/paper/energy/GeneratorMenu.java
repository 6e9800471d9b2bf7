package io.corefactory.paper.energy;

import io.corefactory.core.energy.GeneratorFuel;
import io.corefactory.core.energy.GeneratorKind;
import io.corefactory.core.text.Text;
import io.corefactory.paper.gui.SlotMenu;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * The generator's own inventory.
 *
 * <p>A generator that burns items gets a <b>fuel slot</b>; what may be put in it is checked
 * against the fuel its kind accepts. The output, production, fuel and status stacks are
 * <em>reserved</em>: every click on them is cancelled. A shift-click from the player's own
 * inventory merges an accepted fuel item into the fuel slot and refuses the rest.</p>
 *
 * <p>Opening writes the stored fuel into the slot, and {@linkplain #absorb() absorbing} takes it
 * back into the device and empties the slot.</p>
 */
public final class GeneratorMenu implements SlotMenu {

  /**
   * Three full rows of nine, since a chest-style inventory comes in rows. Raw slots 0 to 26 belong
   * to this menu, and slotClick treats every raw slot at or above SIZE as the player's own
   * inventory.
   */
  public static final int SIZE = 27;

  /** The fuel slot. */
  public static final int FUEL_SLOT = 11;

  /** The item that names which fuel goes here. Reserved. */
  private static final int LABEL_SLOT = 10;

  /** WHAT THE GENERATOR IS GIVING RIGHT NOW. */
  private static final int OUTPUT_SLOT = 13;

  /** LIFETIME PRODUCTION, SINCE THIS GENERATOR WAS PLACED. */
  private static final int PRODUCED_SLOT = 14;

  /** THE FUEL ITSELF: HOW MUCH THERE IS AND HOW LONG IT WILL HOLD. */
  private static final int FUEL_INFO_SLOT = 15;

  /** THE GENERATOR'S STATUS, IN COLOUR. */
  private static final int STATUS_SLOT = 16;

  /** What may be taken out: every way of moving a stack out of a slot. */
  private static final Set<InventoryAction> TAKE = Set.of(
      InventoryAction.PICKUP_ALL,
      InventoryAction.PICKUP_HALF,
      InventoryAction.PICKUP_ONE,
      InventoryAction.PICKUP_SOME,
      InventoryAction.MOVE_TO_OTHER_INVENTORY,
      InventoryAction.DROP_ONE_SLOT,
      InventoryAction.DROP_ALL_SLOT);

  /** What may be put in; the cursor item is checked against the fuel the kind accepts. */
  private static final Set<InventoryAction> PUT = Set.of(
      InventoryAction.PLACE_ALL,
      InventoryAction.PLACE_SOME,
      InventoryAction.PLACE_ONE,
      InventoryAction.SWAP_WITH_CURSOR);

  private final GeneratorDevice device;
  private final GeneratorItems items;
  private final Inventory inventory;

  /**
   * The menu passes itself as the inventory's holder, so a click on the inventory can be traced
   * back to this menu. The window is filled once, here, before anyone opens it.
   */
  GeneratorMenu(final GeneratorDevice device, final GeneratorItems items) {
    this.device = device;
    this.items = items;
    this.inventory = Bukkit.createInventory(this, SIZE, Text.parse(GeneratorText.name(device.generatorKind())));
    decorate();
  }

  @Override
  public Inventory getInventory() {
    return inventory;
  }

  /** Whether anyone is looking into it. */
  public boolean isOpen() {
    // open() uses this to load the stored fuel only for the first viewer. Later viewers see the
    // slot as the earlier ones left it.
    return !inventory.getViewers().isEmpty();
  }

  /**
   * The fuel held in the slot, in items; 0 for a generator without a fuel slot.
   */
  public int fuelCount() {
    if (!hasFuelSlot()) {
      return 0;
    }
    final ItemStack slot = inventory.getItem(FUEL_SLOT);
    // An empty slot may come back as null, which counts as no fuel.
    return slot == null ? 0 : GeneratorFuel.countOf(slot.getAmount());
  }

  /**
   * Opens the menu for a player, having first written the stored fuel into the slot if no one
   * else is looking into it.
   *
   * @param player who looks into the generator
   */
  void open(final Player player) {
    // While the menu is open the slot itself is the store. Writing the device's count again for a
    // second viewer would throw away whatever the first viewer moved in or out.
    if (!isOpen()) {
      writeFuel(device.fuelItems());
    }
    refresh();
    player.openInventory(inventory);
  }

  /**
   * Closes the menu for every viewer.
   */
  void closeViewers() {
    // Closing a viewer takes it out of the live viewer list, so the loop runs over a copy.
    for (final HumanEntity viewer : List.copyOf(inventory.getViewers())) {
      viewer.closeInventory();
    }
  }

  /**
   * Puts `count` items in the fuel slot as one stack, unless the slot already holds that many.
   *
   * @param count the number of items to show
   */
  void writeFuel(final int count) {
    // This does nothing for a kind without a fuel slot, or when the slot already shows `count`.
    if (!hasFuelSlot() || fuelCount() == count) {
      return;
    }
    // A count of 0 or less empties the slot. So does an empty result from items.fuel.
    final ItemStack fuel = count > 0
        ? items.fuel(device.generatorKind(), count).orElse(null)
        : null;
    inventory.setItem(FUEL_SLOT, fuel);
  }

  /** Takes the slot's fuel back into the device and leaves the slot empty. */
  public void absorb() {
    if (!hasFuelSlot()) {
      return;
    }
    // The count must be read before the slot is emptied, or the device would be handed 0.
    device.setFuelItems(fuelCount());
    inventory.setItem(FUEL_SLOT, null);
  }

  /** Rewrites the status stacks. */
  void refresh() {
    // Only the information stacks are rewritten here. The fuel slot and the label are left as they
    // are.
    final GeneratorKind kind = device.generatorKind();
    final GeneratorStatus status = device.status();

    inventory.setItem(OUTPUT_SLOT, item(Material.REDSTONE,
        GeneratorText.outputTitle(device.outputW()),
        List.of("&7The power the generator gives now.")));
    inventory.setItem(PRODUCED_SLOT, item(Material.GOLD_NUGGET,
        GeneratorText.producedTitle(device.totalWh()),
        List.of("&7Made since it was placed.")));

    // The same three cases as in decorate(): item fuel, fuel drawn from the oil network, and no
    // fuel at all.
    if (hasFuelSlot()) {
      inventory.setItem(FUEL_INFO_SLOT, item(Material.COAL,
          GeneratorText.fuelTitle(kind, device.fuel()),
          GeneratorText.fuelLore(kind, device.remainingSeconds())));
    } else if (kind.fluid().isPresent()) {
      inventory.setItem(FUEL_INFO_SLOT, item(Material.BLACK_DYE,
          GeneratorText.networkTitle(device.networkLitres()),
          GeneratorText.networkLore(kind)));
    } else {
      // THE WIND AND SOLAR GENERATORS BURN NOTHING, SO THERE IS NOTHING TO COUNT.
      inventory.setItem(FUEL_INFO_SLOT, item(Material.LIGHT_GRAY_STAINED_GLASS_PANE,
          GeneratorText.fuelTitle(kind, 0),
          GeneratorText.fuelLore(kind, 0)));
    }
    inventory.setItem(STATUS_SLOT, item(statusMaterial(status),
        GeneratorText.statusTitle(status),
        List.of("&7The state of the generator now.")));
  }

  @Override
  public void slotClick(final InventoryClickEvent click, final Player player) {
    final int raw = click.getRawSlot();
    if (raw < 0) {
      // OUTSIDE THE WINDOW.
      return;
    }
    final InventoryAction action = click.getAction();

    if (raw >= SIZE) {
      // THE PLAYER'S OWN INVENTORY, WHICH MAY BE USED NORMALLY. A SHIFT-CLICK MOVES ACCEPTED FUEL
      // INTO THE FUEL SLOT.
      if (action == InventoryAction.MOVE_TO_OTHER_INVENTORY) {
        // The default shift-move could drop the stack into any menu slot, including the reserved
        // ones. Moving it by hand limits it to the fuel slot and to accepted fuel.
        click.setCancelled(true);
        shiftIn(click);
      } else if (action == InventoryAction.COLLECT_TO_CURSOR) {
        // COLLECTING TO THE CURSOR COULD PULL MATCHING STACKS OUT OF THE MENU.
        click.setCancelled(true);
      }
      return;
    }

    // Only the listed take and put actions reach the fuel slot. Any other action on it, such as a
    // hotbar swap or a clone, falls through to the cancel below.
    final boolean fuelAction = TAKE.contains(action) || PUT.contains(action);
    if (raw == FUEL_SLOT && hasFuelSlot() && fuelAction) {
      // TAKING OUT IS ALWAYS PERMITTED; WHAT IS PUT IN MUST BE FUEL THIS KIND ACCEPTS.
      if (PUT.contains(action) && !items.accepts(device.generatorKind(), click.getCursor())) {
        click.setCancelled(true);
      }
      return;
    }
    // Every other slot in the window is reserved. So is slot 11 for a kind that has no fuel slot.
    click.setCancelled(true);
  }

  /** Merges a shift-clicked stack into the fuel slot and leaves whatever does not fit behind. */
  private void shiftIn(final InventoryClickEvent click) {
    final ItemStack moving = click.getCurrentItem();
    if (!hasFuelSlot() || !items.accepts(device.generatorKind(), moving)) {
      return;
    }
    final ItemStack slot = inventory.getItem(FUEL_SLOT);
    final int have = slot == null ? 0 : slot.getAmount();
    // The slot takes no more than the smaller of GeneratorFuel.CAP and the item's own stack size.
    // With a limit of 64, a slot holding 60 and a stack of 10: 4 go in and 6 stay with the player.
    final int limit = Math.min(GeneratorFuel.CAP, moving.getMaxStackSize());
    // The clamp at 0 covers a slot that already holds more than the limit. In that case nothing is
    // taken from the player.
    final int added = Math.max(0, Math.min(limit - have, moving.getAmount()));
    if (added == 0) {
      return;
    }
    // The slot's new stack is a copy of the moving item carrying the summed amount.
    final ItemStack next = moving.clone();
    next.setAmount(have + added);
    inventory.setItem(FUEL_SLOT, next);
    final int left = moving.getAmount() - added;
    // When the whole stack has gone in, the player's slot is cleared.
    if (left == 0) {
      click.setCurrentItem(null);
    } else {
      final ItemStack rest = moving.clone();
      rest.setAmount(left);
      click.setCurrentItem(rest);
    }
  }

  private boolean hasFuelSlot() {
    // A generator has a fuel slot exactly when its kind has a fuel source.
    return GeneratorFuel.sourceOf(device.generatorKind()).isPresent();
  }

  private void decorate() {
    // Every slot starts as a blank pane, so reserved slots show nothing to take. The stacks set
    // below overwrite their own slots.
    final ItemStack pane = item(Material.GRAY_STAINED_GLASS_PANE, " ", List.of());
    for (int slot = 0; slot < SIZE; slot++) {
      inventory.setItem(slot, pane);
    }
    final GeneratorKind kind = device.generatorKind();
    if (hasFuelSlot()) {
      inventory.setItem(LABEL_SLOT, item(Material.PAPER,
          "&eFuel: " + GeneratorText.fuelName(kind),
          List.of("&7Put " + GeneratorText.fuelName(kind).toLowerCase(Locale.ROOT) + " here.")));
      // The fuel slot starts empty. open() writes the stored fuel into it.
      inventory.setItem(FUEL_SLOT, null);
    } else if (kind.fluid().isPresent()) {
      inventory.setItem(FUEL_SLOT, item(Material.LIGHT_GRAY_STAINED_GLASS_PANE,
          "&7Fed by the oil network",
          List.of("&7This generator draws " + GeneratorText.fuelName(kind).toLowerCase(Locale.ROOT)
              + " from the oil network, not from items.")));
    } else {
      inventory.setItem(FUEL_SLOT, item(Material.LIGHT_GRAY_STAINED_GLASS_PANE,
          "&7No fuel slot",
          List.of("&7This generator takes no fuel.")));
    }
    refresh();
  }

  private static Material statusMaterial(final GeneratorStatus status) {
    // The switch must name every status, so adding a GeneratorStatus without a material here does
    // not compile.
    return switch (status) {
      case RUNNING -> Material.LIME_DYE;
      case NO_FUEL -> Material.RED_DYE;
      case NOT_UNDERWATER -> Material.ORANGE_DYE;
      case NO_WATER -> Material.RED_DYE;
      case CLOSED, NIGHT -> Material.GRAY_DYE;
    };
  }

  private static ItemStack item(final Material material, final String name, final List<String> lore) {
    final ItemStack item = new ItemStack(material, 1);
    final ItemMeta meta = item.getItemMeta();
    // An item without meta is returned plain, with no name and no lore.
    if (meta != null) {
      meta.displayName(Text.item(name));
      meta.lore(Text.lore(lore));
      item.setItemMeta(meta);
    }
    return item;
  }
}
