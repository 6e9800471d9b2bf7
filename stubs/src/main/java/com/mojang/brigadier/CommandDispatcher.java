/*
 * Reads a line by trying each usable child node on its own copy of the reader at every level, and
 * keeps the reading that ends the line without errors or else gets furthest. It then runs that
 * node's command or throws why it cannot. Suggestions parse all but the last word the same way,
 * then match that node's children.
 */
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Stand-in for brigadier's {@code CommandDispatcher}: parses a typed line against the tree and runs it. */
public class CommandDispatcher<S> {
    /**
     * Brigadier's root is a RootCommandNode; here it is a literal with an empty name and an
     * always-true requirement.
     */
    private final LiteralCommandNode<S> root = new LiteralCommandNode<>("", null, source -> true);

    /** How far one way of reading the line got: the node reached, its arguments, and the errors on the way. */
    private record Parse<S>(CommandNode<S> node, Map<String, Object> arguments, int cursor,
                            List<CommandSyntaxException> errors) {
    }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public CommandNode<S> getRoot() {
        return root;
    }

    /** Parses the line and runs the command it ends on, or throws why it cannot. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Parse<S> parse = parse(root, new StringReader(input), source, new LinkedHashMap<>());
        if (parse.cursor() < input.length()) {
            if (parse.errors().size() == 1) throw parse.errors().get(0);
            throw new CommandSyntaxException(parse.node() == root ? "Unknown command" : "Incorrect argument for command",
                    input, parse.cursor());
        }
        if (parse.node().getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command", input, parse.cursor());
        }
        return parse.node().getCommand().run(new CommandContext<>(source, input, parse.arguments()));
    }

    private Parse<S> parse(CommandNode<S> node, StringReader original, S source, Map<String, Object> arguments) {
        Parse<S> best = null;
        List<CommandSyntaxException> errors = new ArrayList<>();
        for (CommandNode<S> child : node.standInRelevant(original)) {
            if (!child.canUse(source)) continue;
            StringReader reader = new StringReader(original.getString());
            reader.setCursor(original.getCursor());
            Map<String, Object> parsed = new LinkedHashMap<>(arguments);
            try {
                Object value = child.standInParse(reader);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw reader.error("Expected whitespace to end one argument, but found trailing data");
                }
                if (child instanceof ArgumentCommandNode) parsed.put(child.getName(), value);
            } catch (CommandSyntaxException e) {
                errors.add(e);
                continue;
            }
            if (reader.canRead()) reader.skip();
            Parse<S> result = reader.canRead() && !child.getChildren().isEmpty()
                    ? parse(child, reader, source, parsed)
                    : new Parse<>(child, parsed, reader.getCursor(), List.of());
            if (best == null || better(result, best, original.getString().length())) best = result;
        }
        return best != null ? best : new Parse<>(node, arguments, original.getCursor(), errors);
    }

    private static boolean better(Parse<?> a, Parse<?> b, int length) {
        boolean aDone = a.cursor() == length && a.errors().isEmpty();
        boolean bDone = b.cursor() == length && b.errors().isEmpty();
        return aDone != bDone ? aDone : a.cursor() > b.cursor();
    }

    /** Completions for the last word of the line, from the nodes the source may use. */
    public Suggestions standInSuggest(String input, S source) throws CommandSyntaxException {
        int start = input.lastIndexOf(' ') + 1;
        CommandNode<S> node = root;
        Map<String, Object> arguments = Map.of();
        if (start > 0) {
            String head = input.substring(0, start - 1);
            Parse<S> parse = parse(root, new StringReader(head), source, new LinkedHashMap<>());
            if (parse.cursor() < head.length()) return new Suggestions(List.of());
            node = parse.node();
            arguments = parse.arguments();
        }
        SuggestionsBuilder builder = new SuggestionsBuilder(input, start);
        CommandContext<S> context = new CommandContext<>(source, input, arguments);
        List<String> texts = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) continue;
            if (child instanceof LiteralCommandNode<S> literal) {
                if (literal.getLiteral().toLowerCase(Locale.ROOT).startsWith(builder.getRemainingLowerCase())) {
                    texts.add(literal.getLiteral());
                }
            } else if (child instanceof ArgumentCommandNode<S, ?> argument && argument.getCustomSuggestions() != null) {
                texts.addAll(argument.getCustomSuggestions()
                        .getSuggestions(context, new SuggestionsBuilder(input, start)).join().standInTexts());
            }
        }
        return new Suggestions(texts);
    }
}
