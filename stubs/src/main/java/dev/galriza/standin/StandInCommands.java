/* Stand-in of the Paper server: the brigadier commands registered through Commands, and their dispatcher. */
package dev.galriza.standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;

import net.kyori.adventure.text.Component;

/**
 * Commands by name and alias. A line is walked from its root: literals by word, arguments parsed by their type,
 * every node's requirement checked (a refused node counts as not there), and the last node's command run.
 */
final class StandInCommands implements Commands {
    static final String UNKNOWN = "Unknown or incomplete command";

    /** What running a command line gave: whether it succeeded, and its result number. */
    record Result(boolean success, int result) {
        static final Result FAIL = new Result(false, 0);
    }

    private record Parse(CommandNode<CommandSourceStack> node, Map<String, Object> args, String error) {
        boolean ok() { return error == null; }
    }

    private final StandInServer server;
    private final Map<String, LiteralCommandNode<CommandSourceStack>> roots = new LinkedHashMap<>();
    private final Map<String, String> descriptions = new LinkedHashMap<>();

    StandInCommands(StandInServer server) {
        this.server = server;
    }

    @Override public void register(LiteralCommandNode<CommandSourceStack> node) { register(node, null, List.of()); }

    @Override public void register(LiteralCommandNode<CommandSourceStack> node, String description) {
        register(node, description, List.of());
    }

    @Override
    public synchronized void register(LiteralCommandNode<CommandSourceStack> node, String description,
                                      Collection<String> aliases) {
        roots.put(node.getLiteral(), node);
        descriptions.put(node.getLiteral(), description);
        for (String alias : aliases) if (!roots.containsKey(alias)) roots.put(alias, node);
    }

    synchronized boolean has(String label) { return roots.containsKey(label); }

    /** The registered command names and aliases. */
    synchronized Set<String> labels() { return new LinkedHashSet<>(roots.keySet()); }

    synchronized String description(String label) { return descriptions.get(label); }

    private synchronized LiteralCommandNode<CommandSourceStack> root(String label) { return roots.get(label); }

    /** Runs a line whose first word is a registered command; problems are told to the sender. */
    Result execute(StandInSource src, String line) {
        int space = line.indexOf(' ');
        String label = space < 0 ? line : line.substring(0, space);
        LiteralCommandNode<CommandSourceStack> root = root(label);
        if (root == null || !root.canUse(src)) return fail(src, UNKNOWN);
        Parse p = walk(root, line, label.length(), src, new LinkedHashMap<>());
        if (!p.ok()) return fail(src, p.error);
        try {
            return new Result(true, p.node.getCommand().run(new CommandContext<>(src, line, p.args)));
        } catch (CommandSyntaxException e) {
            return fail(src, e.getMessage());
        } catch (RuntimeException e) {
            server.report("Command '" + line + "' failed", e);
            return fail(src, "An unexpected error occurred trying to execute that command");
        }
    }

    private static Result fail(StandInSource src, String message) {
        src.getSender().sendMessage(Component.text(message));
        return Result.FAIL;
    }

    /**
     * Redirects and forks are never followed here, so a node that redirects to another ends the
     * walk, unlike brigadier's dispatcher, which continues at the redirect target.
     */
    private Parse walk(CommandNode<CommandSourceStack> node, String input, int cursor, StandInSource src,
                       Map<String, Object> args) {
        if (cursor >= input.length())
            return node.getCommand() != null ? new Parse(node, args, null) : new Parse(null, null, UNKNOWN);
        if (input.charAt(cursor) != ' ')
            return new Parse(null, null, "Expected whitespace to end one argument, but found trailing data");
        int start = cursor + 1;
        Parse firstError = null;
        // Every usable child is tried in order, and when a literal matches but fails further on,
        // the argument children are still tried; brigadier's dispatcher considers only the
        // matching literal when one matches the next word.
        for (CommandNode<CommandSourceStack> child : node.getChildren()) {
            if (!child.canUse(src)) continue;
            Parse p = null;
            if (child instanceof LiteralCommandNode<CommandSourceStack> lit) {
                String l = lit.getLiteral();
                int end = start + l.length();
                if (input.startsWith(l, start) && (end == input.length() || input.charAt(end) == ' '))
                    p = walk(child, input, end, src, args);
            } else if (child instanceof ArgumentCommandNode<CommandSourceStack, ?> arg) {
                StringReader r = new StringReader(input);
                r.setCursor(start);
                try {
                    Object value = arg.getType().parse(r);
                    if (r.getCursor() == start) throw new CommandSyntaxException("Incorrect argument for command", input, start);
                    if (r.canRead() && r.peek() != ' ')
                        throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data",
                            input, r.getCursor());
                    Map<String, Object> next = new LinkedHashMap<>(args);
                    next.put(arg.getName(), value);
                    p = walk(child, input, r.getCursor(), src, next);
                } catch (CommandSyntaxException e) {
                    p = new Parse(null, null, e.getMessage());
                }
            }
            if (p == null) continue;
            if (p.ok()) return p;
            if (firstError == null) firstError = p;
        }
        return firstError != null ? firstError : new Parse(null, null, UNKNOWN);
    }

    /** The completions of the line for the source: command names, literals, or an argument's suggestions. */
    List<String> complete(StandInSource src, String text) {
        String input = text.startsWith("/") ? text.substring(1) : text;
        Set<String> out = new LinkedHashSet<>();
        int space = input.indexOf(' ');
        if (space < 0) {
            for (String label : labels()) {
                LiteralCommandNode<CommandSourceStack> root = root(label);
                // The match is case-sensitive and a label typed in full is not suggested, while
                // brigadier's literal suggestions ignore case and include an exact match.
                if (label.startsWith(input) && !label.equals(input) && root != null && root.canUse(src)) out.add(label);
            }
            return new ArrayList<>(out);
        }
        LiteralCommandNode<CommandSourceStack> root = root(input.substring(0, space));
        if (root != null && root.canUse(src)) suggest(root, input, space + 1, src, new LinkedHashMap<>(), out);
        return new ArrayList<>(out);
    }

    private void suggest(CommandNode<CommandSourceStack> node, String input, int start, StandInSource src,
                         Map<String, Object> args, Set<String> out) {
        String typed = input.substring(start);
        boolean lastWord = typed.indexOf(' ') < 0;
        for (CommandNode<CommandSourceStack> child : node.getChildren()) {
            if (!child.canUse(src)) continue;
            if (child instanceof LiteralCommandNode<CommandSourceStack> lit) {
                String l = lit.getLiteral();
                if (input.startsWith(l + " ", start)) suggest(child, input, start + l.length() + 1, src, args, out);
                else if (lastWord && l.startsWith(typed) && !l.equals(typed)) out.add(l);
            } else if (child instanceof ArgumentCommandNode<CommandSourceStack, ?> arg) {
                StringReader r = new StringReader(input);
                r.setCursor(start);
                boolean parsed;
                Object value = null;
                try {
                    value = arg.getType().parse(r);
                    parsed = true;
                } catch (CommandSyntaxException e) {
                    parsed = false;
                }
                if (parsed && r.canRead() && r.peek() == ' ' && r.getCursor() > start) {
                    Map<String, Object> next = new LinkedHashMap<>(args);
                    next.put(arg.getName(), value);
                    suggest(child, input, r.getCursor() + 1, src, next, out);
                } else if ((parsed || lastWord) && arg.getCustomSuggestions() != null) {
                    try {
                        for (Suggestion s : arg.getCustomSuggestions()
                            .getSuggestions(new CommandContext<>(src, input, args), new SuggestionsBuilder(input, start))
                            .join().getList()) out.add(s.getText());
                    } catch (CommandSyntaxException | RuntimeException e) {
                        server.report("Suggestions for '" + input + "' failed", e);
                    }
                }
            }
        }
    }
}
