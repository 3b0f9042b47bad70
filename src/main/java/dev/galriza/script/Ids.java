package dev.galriza.script;

import java.util.Set;

/**
 * The mod's own namespaces and helpers for namespaced ids.
 */
public final class Ids {

    public static final String DEFAULT = "galriza";

    /** The namespaces counted as the mod's own. */
    private static volatile Set<String> own = Set.of(DEFAULT);

    /**
     * The set is copied so later changes to the caller's set don't leak in. The volatile write
     * publishes the new set as a whole.
     */
    static void setOwn(Set<String> namespaces) { own = Set.copyOf(namespaces); }

    /** The namespaces counted as the mod's own. */
    public static Set<String> own() { return own; }

    /** The namespace half of {@code x:y}, or null when there is none. */
    public static String namespace(String id) {
        String s = id.startsWith("#") ? id.substring(1) : id;
        int c = s.indexOf(':');
        // A leading # (tag form) is ignored. Returns null when there is no colon or the namespace
        // is empty, as in ":x".
        return c <= 0 ? null : s.substring(0, c);
    }

    public static boolean isOwn(String id) {
        String ns = namespace(id);
        return ns != null && own.contains(ns);
    }

    /** The bare key inside the default namespace: `beacon` for `galriza:beacon`.
     *  Other ids pass through untouched. */
    public static String key(String id) {
        String s = id.startsWith("#") ? id.substring(1) : id;
        // Only DEFAULT is stripped, even when other namespaces count as own: "other:beacon" stays
        // whole.
        return s.startsWith(DEFAULT + ":") ? s.substring(DEFAULT.length() + 1) : s;
    }

    /** The fully-qualified id for a key. */
    public static String id(String key) {
        // Any colon counts as already qualified.
        return key.indexOf(':') >= 0 ? key : DEFAULT + ":" + key;
    }

    private Ids() {}
}
