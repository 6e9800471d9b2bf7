package io.corefactory.paper.turret;

import java.util.OptionalInt;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * The turret's item and device identifiers, in one place.
 */
public final class TurretIds {

    /** The machine gun turret's item. */
    public static final String ITEM = "machine_gun_turret";

    /** The machine gun turret's device type. */
    public static final String DEVICE_TYPE = "turret";

    /** The laser turret's item. */
    public static final String LASER_ITEM = "laser_turret";

    /** The laser turret's device type. */
    public static final String LASER_DEVICE_TYPE = "laser_turret";

    /** The railgun turret's item. */
    public static final String RAILGUN_ITEM = "railgun_turret";

    /** The railgun turret's device type. */
    public static final String RAILGUN_DEVICE_TYPE = "railgun";

    /** The prefix of the upgrade kit items. */
    public static final String KIT_PREFIX = "turret_upgrade_";

    /** The turret's permission. */
    public static final String PERMISSION = "corefactory.turret";

    /** The turret item mark. */
    static final NamespacedKey MARK =
            new NamespacedKey("corefactory", "turret");

    /** The level stored in a turret item. */
    static final NamespacedKey LEVEL =
            new NamespacedKey("corefactory", "turret_level");

    private TurretIds() {
        // Constants only.
    }

    /**
     * The level a turret upgrade kit makes, read off its id.
     *
     * <p>Kits are named {@code turret_upgrade_<level>}, so the level is part of the id.
     *
     * @param componentId the item behind the click, if any
     * @return the level, or empty when the item is not an upgrade kit
     */
    public static OptionalInt kitLevelOf(String componentId) {
        // A null id and any id without the kit prefix are both "not a kit".
        if (componentId == null || !componentId.startsWith(KIT_PREFIX)) {
            return OptionalInt.empty();
        }
        try {
            // "turret_upgrade_3" gives 3. A suffix that does not parse as an int, such as letters
            // or a number past the int range, gives empty rather than throwing.
            return OptionalInt.of(Integer.parseInt(componentId.substring(KIT_PREFIX.length())));
        } catch (NumberFormatException unparseable) {
            return OptionalInt.empty();
        }
    }

    /**
     * Stamps the level into an item, when it is above the base one.
     *
     * <p>A level 1 item carries no level at all.
     */
    static ItemStack withLevel(ItemStack item, int level) {
        // No level is stored at or below 1, so levelOf reads such an item as 1, the same as an
        // unstamped one.
        if (level <= 1) {
            return item;
        }
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.getPersistentDataContainer().set(LEVEL, PersistentDataType.INTEGER, level);
            // The meta is written back because the stamp is made on the meta object, and the item
            // changes only through setItemMeta. The same item is returned.
            item.setItemMeta(meta);
        }
        return item;
    }

    /** The level this item stands for; an unstamped turret is level 1. */
    static int levelOf(ItemStack item) {
        // A missing item, meta or stored level all read as level 1.
        if (item == null || !item.hasItemMeta()) {
            return 1;
        }
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return 1;
        }
        Integer level = meta.getPersistentDataContainer().get(LEVEL, PersistentDataType.INTEGER);
        return level == null ? 1 : level;
    }
}
