// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

/**
 * Parses a line token by token through the tree (literals before arguments, only nodes the source may use,
 * following redirects) and runs the command of the node the line ends on.
 */
public class CommandDispatcher<S> {
    private static final SimpleCommandExceptionType UNKNOWN_COMMAND =
            new SimpleCommandExceptionType(new LiteralMessage("Unknown command"));
    private static final SimpleCommandExceptionType UNKNOWN_ARGUMENT =
            new SimpleCommandExceptionType(new LiteralMessage("Incorrect argument for command"));
    private static final SimpleCommandExceptionType INCOMPLETE =
            new SimpleCommandExceptionType(new LiteralMessage("Unknown or incomplete command"));
    private static final SimpleCommandExceptionType EXPECTED_SEPARATOR =
            new SimpleCommandExceptionType(new LiteralMessage("Expected whitespace to end one argument, but found trailing data"));

    private final RootCommandNode<S> root;

    public CommandDispatcher() {
        this(new RootCommandNode<>());
    }

    public CommandDispatcher(RootCommandNode<S> root) {
        this.root = root;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    /** Adds the literal's tree under the root, merging with a literal of the same name. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> built = command.build();
        root.addChild(built);
        // Returns the child now under the root, which is an older same-named literal when one
        // existed; Brigadier returns the freshly built node instead.
        return (LiteralCommandNode<S>) root.getChild(built.getName());
    }

    /** The outcome of a parse: the node the input ended on with its arguments, or the error met furthest in. */
    public static final class ParseResults<S> {
        private final String input;
        private final S source;
        private final CommandNode<S> node;
        private final Map<String, Object> arguments;
        private final CommandSyntaxException error;

        ParseResults(String input, S source, CommandNode<S> node, Map<String, Object> arguments, CommandSyntaxException error) {
            this.input = input;
            this.source = source;
            this.node = node;
            this.arguments = arguments;
            this.error = error;
        }

        public CommandNode<S> getNode() {
            return node;
        }

        public CommandSyntaxException getError() {
            return error;
        }

        public CommandContext<S> getContext() {
            return new CommandContext<>(source, input, arguments);
        }
    }

    public ParseResults<S> parse(String input, S source) {
        StringReader reader = new StringReader(input);
        if (!reader.canRead()) {
            return new ParseResults<>(input, source, null, Map.of(), INCOMPLETE.createWithContext(reader));
        }
        return parseNodes(root, reader, source, new HashMap<>(), true);
    }

    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments,
            boolean atRoot) {
        CommandSyntaxException furthest = null;
        for (CommandNode<S> child : node.getRelevantNodes(reader)) {
            if (!child.canUse(source)) continue;
            StringReader r = new StringReader(reader);
            Map<String, Object> args = new HashMap<>(arguments);
            try {
                child.parse(r, args);
                if (r.canRead() && r.peek() != ' ') throw EXPECTED_SEPARATOR.createWithContext(r);
            } catch (CommandSyntaxException e) {
                furthest = further(furthest, e);
                continue;
            }
            if (r.canRead()) r.skip();
            if (!r.canRead()) return new ParseResults<>(reader.getString(), source, child, args, null);
            CommandNode<S> next = child.getRedirect() != null ? child.getRedirect() : child;
            ParseResults<S> deeper = parseNodes(next, r, source, args, false);
            if (deeper.error == null) return deeper;
            furthest = further(furthest, deeper.error);
        }
        if (furthest == null) {
            furthest = (atRoot ? UNKNOWN_COMMAND : UNKNOWN_ARGUMENT).createWithContext(reader);
        }
        return new ParseResults<>(reader.getString(), source, null, arguments, furthest);
    }

    /**
     * Keeps the error whose cursor is further, the earlier on a tie; Brigadier instead keeps every
     * child's error in a map and rethrows one only when it is the only one.
     */
    private static CommandSyntaxException further(CommandSyntaxException a, CommandSyntaxException b) {
        if (a == null) return b;
        return b.getCursor() > a.getCursor() ? b : a;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        if (parse.error != null) throw parse.error;
        Command<S> command = parse.node.getCommand();
        if (command == null) {
            StringReader end = new StringReader(parse.input);
            end.setCursor(parse.input.length());
            throw INCOMPLETE.createWithContext(end);
        }
        // Runs only the final node's command with the one source; Brigadier also applies redirect
        // modifiers and forks met along the path, which this stub ignores.
        return command.run(parse.getContext());
    }

    /** Completions for the last token of the input, from the children the source may use. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source) {
        int start = input.lastIndexOf(' ') + 1;
        CommandNode<S> node = root;
        Map<String, Object> arguments = Map.of();
        if (start > 0) {
            ParseResults<S> parsed = parse(input.substring(0, start - 1), source);
            if (parsed.error != null) return CompletableFuture.completedFuture(new Suggestions(List.of()));
            node = parsed.node.getRedirect() != null ? parsed.node.getRedirect() : parsed.node;
            arguments = parsed.arguments;
        }
        String token = input.substring(start).toLowerCase(Locale.ROOT);
        List<Suggestion> out = new ArrayList<>();
        CommandContext<S> context = new CommandContext<>(source, input, arguments);
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) continue;
            if (child instanceof LiteralCommandNode<S> literal) {
                if (literal.getLiteral().toLowerCase(Locale.ROOT).startsWith(token)) out.add(new Suggestion(start, literal.getLiteral()));
            } else if (child instanceof ArgumentCommandNode<S, ?> argument && argument.getCustomSuggestions() != null) {
                try {
                    Suggestions found = argument.getCustomSuggestions().getSuggestions(context, new SuggestionsBuilder(input, start)).join();
                    for (Suggestion s : found.getList()) {
                        if (s.getText().toLowerCase(Locale.ROOT).startsWith(token)) out.add(s);
                    }
                } catch (CommandSyntaxException ignored) {
                    // a provider that cannot suggest here adds nothing
                }
            }
        }
        return CompletableFuture.completedFuture(new Suggestions(out));
    }

    /** One usage line per command path the source may use (restricted) or every path. */
    public String[] getAllUsage(CommandNode<S> node, S source, boolean restricted) {
        List<String> out = new ArrayList<>();
        usage(node, source, restricted, "", out);
        return out.toArray(new String[0]);
    }

    private void usage(CommandNode<S> node, S source, boolean restricted, String prefix, List<String> out) {
        if (restricted && !node.canUse(source)) return;
        if (node != root && node.getCommand() != null) out.add(prefix);
        if (node.getRedirect() != null) {
            // A redirect to the root reads as prefix -> ... here, where Brigadier writes prefix
            // ... with no arrow.
            out.add(prefix + " -> " + (node.getRedirect() == root ? "..." : node.getRedirect().getUsageText()));
            return;
        }
        for (CommandNode<S> child : node.getChildren()) {
            usage(child, source, restricted, prefix.isEmpty() ? child.getUsageText() : prefix + " " + child.getUsageText(), out);
        }
    }
}
