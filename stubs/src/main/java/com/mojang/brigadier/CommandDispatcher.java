// Stand-in for Brigadier's CommandDispatcher: one tree of commands (registrations of the same root merge);
// a line is parsed word by word down the tree, literals before arguments, and the command it ends on runs.
package com.mojang.brigadier;

import java.util.HashMap;
import java.util.Map;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        // Returns the merged node, where Brigadier returns the node just built.
        return root.getChild(node.getName());
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        CommandSyntaxException[] error = new CommandSyntaxException[1];
        Command<S> command = find(root, new StringReader(input), arguments, error, true);
        if (command == null) {
            throw error[0] != null ? error[0] : new CommandSyntaxException("Unknown or incomplete command");
        }
        return command.run(new CommandContext<>(source, arguments));
    }

    /** Whether the first word of the line names a registered command. */
    public boolean knows(String input) {
        return root.getChild(input.split(" ", 2)[0]) != null;
    }

    private Command<S> find(CommandNode<S> node, StringReader reader, Map<String, Object> arguments,
            CommandSyntaxException[] error, boolean atRoot) {
        if (!reader.canRead()) return node.getCommand();
        if (!atRoot) {
            // Words are separated by one space.
            reader.skip();
        }
        int start = reader.getCursor();
        for (boolean literals : new boolean[] {true, false}) {
            for (CommandNode<S> child : node.getChildren()) {
                if (child.isLiteral() != literals) continue;
                reader.setCursor(start);
                try {
                    Object value = child.parse(reader);
                    if (reader.canRead() && reader.getRemaining().charAt(0) != ' ') continue;
                    if (!child.isLiteral()) arguments.put(child.getName(), value);
                    Command<S> found = find(child, reader, arguments, error, false);
                    if (found != null) return found;
                    if (!child.isLiteral()) arguments.remove(child.getName());
                } catch (CommandSyntaxException e) {
                    // A word that is not this literal is no error; a bad argument value is.
                    if (error[0] == null && !child.isLiteral()) error[0] = e;
                }
            }
        }
        reader.setCursor(start);
        return null;
    }
}
