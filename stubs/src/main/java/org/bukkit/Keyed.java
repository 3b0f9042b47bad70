/* Stand-in of the Paper API for Galriza's stand-in server: a value named by a namespaced key. */
package org.bukkit;

/** A value named by a {@link NamespacedKey}; its Adventure key is the same key. */
public interface Keyed extends net.kyori.adventure.key.Keyed {
    NamespacedKey getKey();

    @Override
    default net.kyori.adventure.key.Key key() {
        return getKey();
    }
}
