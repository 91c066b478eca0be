// Stand-in of Brigadier's CommandDispatcher, for running the mod here.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Holds the command trees and runs a typed line through them. */
public final class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S>> roots = new ArrayList<>();

    public ArgumentBuilder<S> register(ArgumentBuilder<S> command) {
        roots.add(command);
        return command;
    }

    /**
     * Parses a line without the leading '/' into literals and arguments and runs the matching
     * command. A line that matches no complete command throws with the parse error.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        Parsed<S> parsed = parse(roots, input, 0, new HashMap<>());
        if (parsed.command == null) {
            throw new CommandSyntaxException(parsed.error + ": " + input);
        }
        return parsed.command.run(new CommandContext<>(source, parsed.arguments));
    }

    private record Parsed<S>(Command<S> command, Map<String, Object> arguments, String error) {
    }

    private Parsed<S> parse(List<ArgumentBuilder<S>> nodes, String input, int start, Map<String, Object> arguments) {
        String error = "Unknown or incomplete command";
        // Nodes are tried in registration order and the first branch that consumes the whole line
        // wins; Brigadier instead parses every relevant branch and ranks the results.
        for (ArgumentBuilder<S> node : nodes) {
            StringReader reader = new StringReader(input, start);
            Map<String, Object> read = new HashMap<>(arguments);
            if (node.getType() == null) {
                if (!reader.readWord().equals(node.getName())) {
                    continue;
                }
            } else {
                try {
                    read.put(node.getName(), node.getType().parse(reader));
                } catch (CommandSyntaxException invalid) {
                    error = invalid.getMessage();
                    continue;
                }
            }
            int end = reader.getCursor();
            if (end >= input.length()) {
                if (node.getCommand() != null) {
                    return new Parsed<>(node.getCommand(), read, null);
                }
                continue;
            }
            Parsed<S> deeper = parse(node.getChildren(), input, end + 1, read);
            if (deeper.command != null) {
                return deeper;
            }
            error = deeper.error;
        }
        return new Parsed<>(null, arguments, error);
    }
}
