/* Stand-in of the Paper API (Brigadier) for Galriza's stand-in server: what a command node runs. */
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

@FunctionalInterface
public interface Command<S> {
    int SINGLE_SUCCESS = 1;

    /** Runs the command; the result is the command's result number. */
    int run(CommandContext<S> context) throws CommandSyntaxException;
}
