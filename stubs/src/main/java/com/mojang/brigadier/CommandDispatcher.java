// Stand-in for Mojang's brigadier class com.mojang.brigadier.CommandDispatcher (the game's command library is not served by any registry): only what this mod and the launcher use.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The command tree, and the parser that walks a typed line (without its slash) down it. Words
 * are split on single spaces; a word equal to a literal child takes that literal only, otherwise
 * the argument children are tried in order.
 */
public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null, null);

    public void register(LiteralArgumentBuilder<S> command) {
        root.addChild(command.build());
    }

    public CommandNode<S> getRoot() { return root; }

    /** Runs the command the whole line leads to. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> args = new HashMap<>();
        return match(root, input, 0, args).run(new CommandContext<>(source, args));
    }

    /** The command for the rest of the line from {@code at}, read among {@code node}'s children. */
    private Command<S> match(CommandNode<S> node, String in, int at, Map<String, Object> args) throws CommandSyntaxException {
        String word = word(in, at);
        CommandNode<S> literal = node.getChild(word);
        if (literal != null && literal.getType() == null) return matchEnd(literal, in, at + word.length(), args);
        CommandSyntaxException failed = null;
        for (CommandNode<S> c : node.getChildren()) {
            if (c.getType() == null) continue;
            String text = c.getType().greedy() ? in.substring(at) : word;
            if (text.isEmpty()) continue;
            try {
                args.put(c.getName(), c.getType().parse(text));
                return matchEnd(c, in, at + text.length(), args);
            } catch (CommandSyntaxException e) {
                args.remove(c.getName());
                failed = e;
            }
        }
        throw failed != null ? failed : unknown(in, at);
    }

    /** {@code node} matched up to {@code end}: its command if the line ends there, else its children's. */
    private Command<S> matchEnd(CommandNode<S> node, String in, int end, Map<String, Object> args) throws CommandSyntaxException {
        if (end < in.length()) return match(node, in, end + 1, args);
        if (node.getCommand() == null) throw unknown(in, end);
        return node.getCommand();
    }

    private static CommandSyntaxException unknown(String in, int at) {
        return new CommandSyntaxException("Unknown or incomplete command: " + in.substring(0, at) + "<--[HERE]");
    }

    private static String word(String in, int at) {
        int sp = in.indexOf(' ', at);
        return in.substring(at, sp < 0 ? in.length() : sp);
    }

    /** Completions for the last word of the line (or a greedy argument's text), from literals and argument providers. */
    public Suggestions getCompletionSuggestions(String input, S source) {
        return getCompletionSuggestions(input, 0, source);
    }

    /** The same for the input read from {@code start} on (the chat box reads past its "/"); spans are over the whole input. */
    public Suggestions getCompletionSuggestions(String input, int start, S source) {
        List<Suggestions> out = new ArrayList<>();
        suggest(root, input, start, new HashMap<>(), source, out);
        return Suggestions.merge(input, out);
    }

    private void suggest(CommandNode<S> node, String in, int at, Map<String, Object> args, S source, List<Suggestions> out) {
        String word = word(in, at);
        boolean last = at + word.length() == in.length();
        CommandNode<S> literal = node.getChild(word);
        if (!last && literal != null && literal.getType() == null) { suggest(literal, in, at + word.length() + 1, args, source, out); return; }
        for (CommandNode<S> c : node.getChildren()) {
            SuggestionProvider<S> p = c.getCustomSuggestions();
            try {
                if (c.getType() == null) {
                    if (last && c.getName().startsWith(word.toLowerCase(Locale.ROOT))) out.add(new SuggestionsBuilder(in, at).suggest(c.getName()).build());
                } else if (last || c.getType().greedy()) {
                    if (p != null) out.add(p.getSuggestions(new CommandContext<>(source, args), new SuggestionsBuilder(in, at)).join());
                } else {
                    Map<String, Object> more = new HashMap<>(args);
                    more.put(c.getName(), c.getType().parse(word));
                    suggest(c, in, at + word.length() + 1, more, source, out);
                }
            } catch (CommandSyntaxException ignored) {
                // an argument that doesn't read offers nothing
            }
        }
    }
}
