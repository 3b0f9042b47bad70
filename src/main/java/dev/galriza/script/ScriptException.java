/*
 * Carries every compile error of a script at once: the message joins them with "; ", and errors
 * keeps an unmodifiable copy of the list.
 */
package dev.galriza.script;

import dev.galriza.lang.GalrizaException;

import java.util.List;

/** The errors of a script that does not compile, each as {@code name:line: message}. */
public final class ScriptException extends GalrizaException {
    public final List<String> errors;

    public ScriptException(List<String> errors) {
        super(String.join("; ", errors));
        this.errors = List.copyOf(errors);
    }
}
