package io.papermc.paper.command.brigadier;

import org.bukkit.command.CommandSender;

/** Stand-in for Paper's {@code CommandSourceStack}: who runs a command. */
public class CommandSourceStack {
    private final CommandSender sender;

    public CommandSourceStack(CommandSender sender) {
        this.sender = sender;
    }

    public CommandSender getSender() {
        return sender;
    }
}
