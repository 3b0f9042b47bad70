/* Stand-in of the Paper API (Brigadier) for Galriza's stand-in server: how an argument is read from the command line. */
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * Brigadier's interface also has default listSuggestions and getExamples methods, absent here.
 */
public interface ArgumentType<T> {
    T parse(StringReader reader) throws CommandSyntaxException;
}
