package io.corefactory.paper.friends;

import io.corefactory.core.access.DeviceAccess;

import java.util.UUID;

/**
 * The Paper-side {@link io.corefactory.core.access.DeviceAccess#mayUse} check,
 * backed by the {@link Friends} list. A null owner is never a friend, so the
 * unowned state keeps its own rule and every call site asks the question the
 * same way.
 */
public final class FriendAccess {

    private final Friends friends;

    public FriendAccess(Friends friends) {
        this.friends = friends;
    }

    /**
     * Whether {@code player} may use the device owned by {@code owner}, as
     * {@link DeviceAccess#mayUse} decides given whether the player is on the
     * owner's friend list.
     */
    public boolean mayUse(UUID owner, UUID player) {
        // A null owner short-circuits, so Friends is never asked about a null owner and
        // DeviceAccess gets false.
        return DeviceAccess.mayUse(owner, player,
                owner != null && friends.isFriend(owner, player));
    }

    /**
     * Passes straight through with no null handling for the owner.
     */
    public boolean isFriend(UUID owner, UUID other) {
        return friends.isFriend(owner, other);
    }
}
