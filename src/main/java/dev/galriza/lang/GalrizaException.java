/*
 * A single unchecked exception type carrying only a message, so any code can throw it without
 * declaring it and callers need no throws clauses.
 */
package dev.galriza.lang;

/**
 * The script error: unchecked, thrown by every part of the language and the runtime, and caught
 * where a script's run ends so its message can be logged or shown. Subclasses add context such as
 * the script location or the parser's error list.
 */
public class GalrizaException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public GalrizaException(String message) {
        super(message);
    }
}
