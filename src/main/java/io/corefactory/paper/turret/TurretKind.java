package io.corefactory.paper.turret;

import io.corefactory.core.turret.TurretType;

import java.util.Arrays;
import java.util.Optional;

/**
 * Which turret an item is. Every kind is a separate device, with its own item id and
 * device type.
 */
public enum TurretKind {

    /**
     * Item ids and device types must stay unique across kinds: the lookups below return the first
     * match, so a repeated id would hide every later kind.
     */
    MACHINE_GUN(TurretIds.ITEM, TurretIds.DEVICE_TYPE, TurretType.MACHINE_GUN),

    LASER(TurretIds.LASER_ITEM, TurretIds.LASER_DEVICE_TYPE, TurretType.LASER),

    RAILGUN(TurretIds.RAILGUN_ITEM, TurretIds.RAILGUN_DEVICE_TYPE, TurretType.RAILGUN);

    private final String itemId;
    private final String deviceType;
    private final TurretType type;

    TurretKind(String itemId, String deviceType, TurretType type) {
        this.itemId = itemId;
        this.deviceType = deviceType;
        this.type = type;
    }

    public String itemId() {
        return itemId;
    }

    public String deviceType() {
        return deviceType;
    }

    /** The turret type behind this kind. */
    public TurretType type() {
        return type;
    }

    /** Whether this kind runs on power rather than a magazine of rounds. */
    public boolean isElectric() {
        // "Electric" is defined only as having no magazine; a type with a magazine is never
        // electric.
        return type.hasMagazine() == false;
    }

    /** The kind behind an item, if any. */
    public static Optional<TurretKind> ofItem(String itemId) {
        // A null or unknown id matches no kind and gives empty, since the comparison is made from
        // the kind's own id.
        return Arrays.stream(values())
                .filter(kind -> kind.itemId.equals(itemId))
                .findFirst();
    }

    /** The kind behind a device, if any. */
    public static Optional<TurretKind> ofDeviceType(String deviceType) {
        return Arrays.stream(values())
                .filter(kind -> kind.deviceType.equals(deviceType))
                .findFirst();
    }
}
