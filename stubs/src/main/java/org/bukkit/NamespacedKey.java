/* Stand-in of the Paper API for Galriza's stand-in server: a namespaced key such as minecraft:stone. */
package org.bukkit;

import java.util.Locale;
import java.util.regex.Pattern;

import org.bukkit.plugin.Plugin;

/** A {@code namespace:key} pair. The namespace allows {@code a-z0-9._-}, the key also {@code /}. */
public final class NamespacedKey implements net.kyori.adventure.key.Key {
    public static final String MINECRAFT = "minecraft";

    private static final Pattern NAMESPACE = Pattern.compile("[a-z0-9._-]+");
    private static final Pattern KEY = Pattern.compile("[a-z0-9/._-]+");

    private final String namespace;
    private final String key;

    public NamespacedKey(String namespace, String key) {
        if (namespace == null || !NAMESPACE.matcher(namespace).matches())
            throw new IllegalArgumentException("Invalid namespace '" + namespace + "'");
        if (key == null || !KEY.matcher(key).matches())
            throw new IllegalArgumentException("Invalid key '" + key + "'");
        this.namespace = namespace;
        this.key = key;
    }

    /** A key in the plugin's namespace: its name lowercased. */
    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key);
    }

    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey(MINECRAFT, key);
    }

    /** {@code ns:key}, or a bare {@code key} read as {@code minecraft:key}; null when the text is not a valid key. */
    public static NamespacedKey fromString(String text) {
        // Null or empty text gives null here, while Bukkit's fromString throws
        // IllegalArgumentException for it.
        if (text == null || text.isEmpty()) return null;
        int colon = text.indexOf(':');
        String ns = colon < 0 ? MINECRAFT : text.substring(0, colon);
        String k = colon < 0 ? text : text.substring(colon + 1);
        if (ns.isEmpty()) ns = MINECRAFT;
        if (!NAMESPACE.matcher(ns).matches() || !KEY.matcher(k).matches()) return null;
        return new NamespacedKey(ns, k);
    }

    public String getNamespace() { return namespace; }

    public String getKey() { return key; }

    @Override public String namespace() { return namespace; }

    @Override public String value() { return key; }

    @Override public String asString() { return namespace + ":" + key; }

    @Override public boolean equals(Object o) {
        return o instanceof NamespacedKey k && k.namespace.equals(namespace) && k.key.equals(key);
    }

    @Override public int hashCode() { return namespace.hashCode() * 31 + key.hashCode(); }

    @Override public String toString() { return asString(); }
}
