/*
 * Checks and normalises the event name in a script header. It accepts a fixed list of built-in
 * names in any case, or anything that looks like a Java event class name, returned unchanged.
 */
package dev.galriza.script;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The event names a script may use in {@code #! event <name>}. Besides these, a script may name a
 * server event class ({@code EntityExplodeEvent}, or fully qualified), which the host binds by
 * reflection. Every name here must have a binding in the host; the plugin logs a miss as a bug.
 */
public final class Events {

    /** In the order the Paper host binds them. */
    private static final List<String> NAMES = List.of(
            "join", "quit", "death", "kill", "respawn", "chat",
            "breakBlock", "placeBlock", "interact", "interactEntity",
            "dealDamage", "takeDamage", "command", "teleport", "gamemode", "changeWorld",
            "consume", "drop", "pickup", "sneak", "itemHeld", "move",
            "click", "closeGui", "shoot");

    /** Lower-cased name to canonical name, so a name matches ignoring case. */
    private static final Map<String, String> BY_LOWER = byLower();

    /**
     * Built once while the class loads. Map.copyOf makes the lookup table unmodifiable.
     */
    private static Map<String, String> byLower() {
        Map<String, String> m = new java.util.HashMap<>();
        for (String n : NAMES) m.put(n.toLowerCase(Locale.ROOT), n);
        return Map.copyOf(m);
    }

    /** A simple class name: starts upper-case, letters, digits and _, ends in "Event". */
    private static final Pattern SIMPLE = Pattern.compile("[A-Z][A-Za-z0-9_]*Event");
    /** The same after one or more package segments. */
    private static final Pattern QUALIFIED = Pattern.compile("(?:[A-Za-z_][A-Za-z0-9_]*\\.)+[A-Z][A-Za-z0-9_]*Event");

    private Events() {}

    /** Every script event name, in a fixed order. */
    public static List<String> names() { return NAMES; }

    /**
     * The canonical name for a script event name given in any case ("breakblock" gives "breakBlock"),
     * the name itself for an event class name, else null.
     */
    public static String get(String name) {
        if (name == null) return null;
        // A built-in name is tried first, so a built-in spelled in any case never reaches the
        // class-name patterns.
        String n = BY_LOWER.get(name.toLowerCase(Locale.ROOT));
        if (n != null) return n;
        // A class name keeps its case exactly. "entityexplodeevent" fails SIMPLE because it must
        // start upper-case, so get gives null for it.
        return isClassName(name) ? name : null;
    }

    /** Is this a Java event class name, simple ({@code EntityExplodeEvent}) or fully qualified? */
    public static boolean isClassName(String name) {
        // Both patterns need at least one character before "Event", so "Event" alone does not
        // match. "org.bukkit.event.entity.EntityExplodeEvent" matches QUALIFIED.
        return SIMPLE.matcher(name).matches() || QUALIFIED.matcher(name).matches();
    }
}
