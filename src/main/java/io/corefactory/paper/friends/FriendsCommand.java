package io.corefactory.paper.friends;

import io.corefactory.core.text.Palette;
import io.corefactory.core.text.Text;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * {@code /cf friends} — the friend list that backs device access. The list is
 * stored by {@link Friends}; access reads it through {@link FriendAccess}.
 */
public final class FriendsCommand {

    public static final String PERMISSION = "corefactory.friends";

    private final Friends friends;

    public FriendsCommand(Friends friends) {
        this.friends = friends;
    }

    /** {@code /cf friends list} — show your friends, each with a click to fill the remove command. */
    public void list(CommandSender sender) {
        Player player = playerOf(sender);
        if (player == null) {
            return;
        }
        List<Friends.Friend> mine = friends.of(player.getUniqueId());
        if (mine.isEmpty()) {
            player.sendMessage(Text.parse("&7You have no friends yet. Add one with"
                    + " &f/cf friends add <player>&7."));
            return;
        }
        player.sendMessage(Text.parse("&6Your friends (" + mine.size() + "):"));
        for (Friends.Friend friend : mine) {
            player.sendMessage(friendLine(friend));
        }
    }

    /** {@code /cf friends add <player>} — make {@code name} a friend. */
    public void add(CommandSender sender, String name) {
        Player player = playerOf(sender);
        if (player == null) {
            return;
        }
        // A null name means the argument was not given.
        if (name == null) {
            usage(player);
            return;
        }
        OfflinePlayer target = known(name);
        if (target == null) {
            // Escaping stops colour codes in the typed name from being applied.
            player.sendMessage(Text.parse("&cNo player named &f" + Text.escape(name)
                    + "&c has joined this server."));
            return;
        }
        // Compared by UUID, so a differently cased name of yourself is also refused.
        if (target.getUniqueId().equals(player.getUniqueId())) {
            player.sendMessage(Text.parse("&cYou cannot make yourself a friend."));
            return;
        }
        // The server's stored spelling is preferred over what was typed.
        String friendName = nameOf(target, name);
        if (friends.add(player.getUniqueId(), target.getUniqueId(), friendName)) {
            player.sendMessage(Text.parse("&aAdded &f" + Text.escape(friendName)
                    + " &ato your friends."));
        } else {
            player.sendMessage(Text.parse("&7" + Text.escape(friendName)
                    + " is already your friend."));
        }
    }

    /** {@code /cf friends remove <player>} — drop {@code name} from the list. */
    public void remove(CommandSender sender, String name) {
        Player player = playerOf(sender);
        if (player == null) {
            return;
        }
        if (name == null) {
            usage(player);
            return;
        }
        UUID owner = player.getUniqueId();
        // Match the cached name as shown in the list first, then fall back to
        // a known player with that name.
        Optional<Friends.Friend> listed = friends.of(owner).stream()
                .filter(friend -> friend.name().equalsIgnoreCase(name))
                .findFirst();
        // The fallback covers friends whose cached name is empty or no longer matches. When two
        // friends share a name, the first in list order wins.
        UUID id = listed.map(Friends.Friend::id).orElseGet(() -> {
            OfflinePlayer cached = known(name);
            return cached == null ? null : cached.getUniqueId();
        });
        // An unknown name and a known player who is not a friend get the same message.
        if (id != null && friends.remove(owner, id)) {
            player.sendMessage(Text.parse("&aRemoved &f" + Text.escape(name)
                    + " &afrom your friends."));
            return;
        }
        player.sendMessage(Text.parse("&c" + Text.escape(name) + " is not in your friends."));
    }

    private static Player playerOf(CommandSender sender) {
        if (sender instanceof Player player) {
            return player;
        }
        sender.sendMessage(Text.parse("&cOnly a player can keep a friend list."));
        return null;
    }

    /** A player with a known UUID: online wins, then any cached offline record. */
    private static OfflinePlayer known(String name) {
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) {
            return online;
        }
        // Scans every player the server has recorded. An offline record may have a null name,
        // which equalsIgnoreCase treats as no match.
        for (OfflinePlayer offline : Bukkit.getOfflinePlayers()) {
            if (name.equalsIgnoreCase(offline.getName())) {
                return offline;
            }
        }
        return null;
    }

    private static Component friendLine(Friends.Friend friend) {
        // With no cached name there is nothing to type into a remove command, so only the UUID is
        // shown, with no click action.
        if (friend.name().isEmpty()) {
            return Text.parse("&7- &f" + friend.id());
        }
        Component name = Text.hover(
                Component.text(friend.name(), Palette.VALUE),
                Text.parse("&7Click to type the command that removes them"));
        // Clicking fills the command rather than running it.
        return Component.text("- ", Palette.MUTED).append(
                Text.suggest(name, "/cf friends remove " + friend.name()));
    }

    private static void usage(Player player) {
        player.sendMessage(Text.parse("&7Usage: &f/cf friends add <player>&7,"
                + " &f/cf friends remove <player>&7, &f/cf friends list"));
    }

    private static String nameOf(OfflinePlayer target, String typed) {
        String name = target.getName();
        // Falls back to the typed name when the server holds no name for the player.
        return name == null || name.isEmpty() ? typed : name;
    }
}
