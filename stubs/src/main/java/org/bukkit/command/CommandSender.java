package org.bukkit.command;

import net.kyori.adventure.text.Component;
import org.bukkit.permissions.Permissible;

/** Stand-in for Bukkit's {@code CommandSender}: a player or the console, told things as text. */
public interface CommandSender extends Permissible {

    void sendMessage(String message);

    void sendMessage(Component message);

    String getName();
}
