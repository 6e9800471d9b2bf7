package io.corefactory.core.access;

import java.util.UUID;

/** Who may use a device. An unowned device is open to everyone. */
public final class DeviceAccess {

    private DeviceAccess() {}

    /**
     * Membership in a friend team grants use even when the device has another owner.
     */
    public static boolean mayUse(UUID owner, UUID playerId, boolean inFriendTeam) {
        return owner == null || owner.equals(playerId) || inFriendTeam;
    }
}
