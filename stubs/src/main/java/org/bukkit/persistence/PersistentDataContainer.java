/* Stand-in of the Paper API for Galriza's stand-in server: typed values kept on an entity by key. */
package org.bukkit.persistence;

import java.util.Set;

import org.bukkit.NamespacedKey;

public interface PersistentDataContainer {
    /** True only when a value is stored under the key with this same type. */
    <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type);

    /** The value, or null when none is stored with this type. */
    <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type);

    <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value);

    void remove(NamespacedKey key);

    Set<NamespacedKey> getKeys();

    boolean isEmpty();
}
