/* Stand-in of the Paper API (Brigadier) for Galriza's stand-in server: a command line that does not parse. */
package com.mojang.brigadier.exceptions;

/** The message says what is wrong; input and cursor say where, when known (cursor -1 otherwise). */
public class CommandSyntaxException extends Exception {
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message) {
        this(message, null, -1);
    }

    public CommandSyntaxException(String message, String input, int cursor) {
        // Stack traces are never filled in, and getMessage gives only the text. In Brigadier,
        // getMessage adds the position and an excerpt ending in <--[HERE].
        super(message, null, false, false);
        this.input = input;
        this.cursor = cursor;
    }

    public String getInput() { return input; }

    public int getCursor() { return cursor; }
}
