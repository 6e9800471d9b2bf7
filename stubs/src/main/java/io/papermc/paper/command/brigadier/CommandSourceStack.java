package io.papermc.paper.command.brigadier;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;

/** Stand-in for Paper's {@code CommandSourceStack}: who runs a command, and as which entity. */
public class CommandSourceStack {
    private final CommandSender sender;
    private final Entity executor;

    public CommandSourceStack(CommandSender sender, Entity executor) {
        this.sender = sender;
        this.executor = executor;
    }

    public CommandSender getSender() {
        return sender;
    }

    public Entity getExecutor() {
        return executor;
    }
}
