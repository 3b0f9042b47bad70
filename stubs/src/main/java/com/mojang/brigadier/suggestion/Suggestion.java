/* Stand-in of the Paper API (Brigadier) for Galriza's stand-in server: one completion of the text from a position. */
package com.mojang.brigadier.suggestion;

/**
 * Brigadier's Suggestion holds a StringRange and a tooltip, not just a start.
 */
public class Suggestion {
    private final int start;
    private final String text;

    public Suggestion(int start, String text) {
        this.start = start;
        this.text = text;
    }

    /** Where in the input the suggested text starts. */
    public int getStart() { return start; }

    public String getText() { return text; }

    @Override public String toString() { return text + "@" + start; }
}
