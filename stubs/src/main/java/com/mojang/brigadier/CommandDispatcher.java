// Stand-in for Brigadier's CommandDispatcher: registers command trees, parses and runs command lines.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import java.util.HashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final LiteralCommandNode<S> root = new LiteralCommandNode<>("", null, s -> true);

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public LiteralCommandNode<S> getRoot() {
        return root;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = parse(root, reader, source, arguments);
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    // Walks the children the source may use, backtracking; returns the node the input ends on.
    private CommandNode<S> parse(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments)
            throws CommandSyntaxException {
        if (!reader.canRead()) {
            if (node.getCommand() == null) throw reader.error("Unknown or incomplete command");
            return node;
        }
        if (node != root) {
            if (reader.peek() != ' ') throw reader.error("Expected whitespace to end one argument, but found trailing data");
            reader.skip();
        }
        int start = reader.getCursor();
        CommandSyntaxException error = null;
        // Children are tried in insertion order and the first whose subtree parses to a runnable
        // end wins; Brigadier instead lets a literal matching the next word shut out the argument
        // nodes, and compares the candidate parses.
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) continue;
            Map<String, Object> next = new HashMap<>(arguments);
            try {
                if (!child.parse(reader, next)) continue;
                if (reader.canRead() && reader.peek() != ' ') {
                    throw reader.error("Expected whitespace to end one argument, but found trailing data");
                }
                CommandNode<S> end = parse(child, reader, source, next);
                arguments.putAll(next);
                return end;
            } catch (CommandSyntaxException e) {
                if (error == null || e.getCursor() > error.getCursor()) error = e;
                reader.setCursor(start);
            }
        }
        if (error != null) throw error;
        throw reader.error("Unknown or incomplete command");
    }
}
