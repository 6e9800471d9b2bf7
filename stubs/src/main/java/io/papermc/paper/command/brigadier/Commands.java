package io.papermc.paper.command.brigadier;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;

/** Stand-in for Paper's {@code Commands} registrar: holds the server's brigadier dispatcher. */
public class Commands {
    private static final Logger LOG = Logger.getLogger("Commands");

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String literal) {
        return LiteralArgumentBuilder.literal(literal);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> argumentType) {
        return RequiredArgumentBuilder.argument(name, argumentType);
    }

    /** Registers the node under its own name and each alias (the description is for help, which the stand-in has not); returns the labels. */
    public Set<String> register(LiteralCommandNode<CommandSourceStack> node, String description, Collection<String> aliases) {
        Set<String> labels = new LinkedHashSet<>();
        dispatcher.getRoot().addChild(node);
        labels.add(node.getLiteral());
        for (String alias : aliases) {
            if (dispatcher.getRoot().getChild(alias) != null) continue;
            LiteralCommandNode<CommandSourceStack> copy = new LiteralCommandNode<>(alias, node.getCommand(), node.getRequirement());
            for (CommandNode<CommandSourceStack> child : node.getChildren()) copy.addChild(child);
            dispatcher.getRoot().addChild(copy);
            labels.add(alias);
        }
        return labels;
    }

    private static CommandSourceStack source(CommandSender sender) {
        return new CommandSourceStack(sender);
    }

    /** Runs a typed line (without the slash) as the sender: null when it ran, else why not. */
    public String standInExecute(CommandSender sender, String line) {
        try {
            dispatcher.execute(line, source(sender));
            return null;
        } catch (CommandSyntaxException e) {
            return e.getMessage();
        } catch (RuntimeException e) {
            LOG.log(Level.SEVERE, "Command exception: /" + line, e);
            return "An unexpected error occurred trying to execute that command";
        }
    }

    /** Tab completions for the last word of a typed line (without the slash). */
    public List<String> standInSuggest(CommandSender sender, String line) {
        try {
            return dispatcher.standInSuggest(line, source(sender)).standInTexts();
        } catch (CommandSyntaxException e) {
            return List.of();
        }
    }
}
