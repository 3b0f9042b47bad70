/* Stand-in of the Paper server: an entity's persistent data, in memory. */
package dev.galriza.standin;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/** Each key holds one value together with the type it was stored with. */
final class StandInPdc implements PersistentDataContainer {
    private record Entry(PersistentDataType<?, ?> type, Object value) {
    }

    private final Map<NamespacedKey, Entry> values = new LinkedHashMap<>();

    @Override
    public synchronized <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        Entry e = values.get(key);
        return e != null && e.type == type;
    }

    @Override
    public synchronized <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Entry e = values.get(key);
        // A key stored with another type object gives null here, unlike Paper, which reads by
        // primitive type and throws when the stored data does not fit.
        if (e == null || e.type != type) return null;
        return type.getComplexType().cast(e.value);
    }

    @Override
    public synchronized <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        if (key == null || type == null || value == null) throw new IllegalArgumentException("key, type and value are required");
        values.put(key, new Entry(type, value));
    }

    @Override public synchronized void remove(NamespacedKey key) { values.remove(key); }

    @Override public synchronized Set<NamespacedKey> getKeys() { return new LinkedHashSet<>(values.keySet()); }

    @Override public synchronized boolean isEmpty() { return values.isEmpty(); }
}
