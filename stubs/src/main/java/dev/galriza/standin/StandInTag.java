/* Stand-in of the Paper server: a fixed tag of values. */
package dev.galriza.standin;

import java.util.LinkedHashSet;
import java.util.Set;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;
import org.bukkit.Tag;

final class StandInTag<T extends Keyed> implements Tag<T> {
    private final NamespacedKey key;
    private final Set<T> values;

    StandInTag(NamespacedKey key, Set<T> values) {
        this.key = key;
        this.values = new LinkedHashSet<>(values);
    }

    @Override public NamespacedKey getKey() { return key; }

    @Override public boolean isTagged(T item) { return values.contains(item); }

    /**
     * This stub returns a modifiable copy, while Bukkit's Tag documents an immutable set.
     */
    @Override public Set<T> getValues() { return new LinkedHashSet<>(values); }
}
