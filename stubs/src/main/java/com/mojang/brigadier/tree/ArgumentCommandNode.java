/* Stand-in of the Paper API (Brigadier) for Galriza's stand-in server: a node that reads an argument. */
package com.mojang.brigadier.tree;

import java.util.function.Predicate;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

/**
 * Unlike Brigadier's node, this one has no parse or listSuggestions method of its own.
 */
public class ArgumentCommandNode<S, T> extends CommandNode<S> {
    private final String name;
    private final ArgumentType<T> type;
    private final SuggestionProvider<S> customSuggestions;

    public ArgumentCommandNode(String name, ArgumentType<T> type, Command<S> command, Predicate<S> requirement,
                               SuggestionProvider<S> customSuggestions) {
        super(command, requirement);
        this.name = name;
        this.type = type;
        this.customSuggestions = customSuggestions;
    }

    @Override public String getName() { return name; }

    public ArgumentType<T> getType() { return type; }

    /** The node's own suggestion provider, or null. */
    public SuggestionProvider<S> getCustomSuggestions() { return customSuggestions; }
}
