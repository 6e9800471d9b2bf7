package io.corefactory.paper.friends;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The per-player friend list: which players each player has added, and the name
 * last seen for them. Access only asks {@link #isFriend(UUID, UUID)}; the rest
 * is for the friend-list command.
 *
 * <p>Names are cached so the list reads nicely; the UUID is the real identity
 * and is what access checks.
 */
public final class Friends {

    /** One friend as shown in the list. */
    public record Friend(UUID id, String name) {}

    private final FriendStore store;

    /** Owner → (friend → cached name), in memory; mirrored to {@link FriendStore}. */
    private final Map<UUID, Map<UUID, String>> byOwner;

    public Friends(FriendStore store) {
        this.store = store;
        // The outer map is copied. The per-owner maps are the ones read from the store.
        this.byOwner = new HashMap<>(store.read());
    }

    /** Whether {@code other} is on {@code owner}'s friend list. */
    public boolean isFriend(UUID owner, UUID other) {
        Map<UUID, String> list = byOwner.get(owner);
        return list != null && list.containsKey(other);
    }

    /** The given player's friends, alphabetical by cached name. */
    public List<Friend> of(UUID owner) {
        Map<UUID, String> list = byOwner.getOrDefault(owner, Map.of());
        List<Friend> friends = new ArrayList<>();
        for (Map.Entry<UUID, String> entry : list.entrySet()) {
            friends.add(new Friend(entry.getKey(), entry.getValue()));
        }
        // Case-insensitive by name. Ties, such as equal or empty names, are broken by UUID text so
        // the order is stable.
        friends.sort(Comparator.comparing(Friend::name, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(friend -> friend.id().toString()));
        return friends;
    }

    /** Add a friend by id and cached name. Returns false when already a friend. */
    public boolean add(UUID owner, UUID friend, String name) {
        Map<UUID, String> list = byOwner.computeIfAbsent(owner, id -> new HashMap<>());
        if (list.containsKey(friend)) {
            return false;
        }
        // A null name is stored as empty, and the list then shows the UUID instead.
        list.put(friend, name == null ? "" : name);
        save();
        return true;
    }

    /** Remove a friend. Returns false when they were not a friend. */
    public boolean remove(UUID owner, UUID friend) {
        Map<UUID, String> list = byOwner.get(owner);
        if (list == null || list.remove(friend) == null) {
            return false;
        }
        if (list.isEmpty()) {
            // Empty lists are removed so that neither memory nor the saved file keeps an owner
            // with no friends.
            byOwner.remove(owner);
        }
        save();
        return true;
    }

    private void save() {
        // The whole map is rewritten on every change.
        store.write(byOwner);
    }
}
