/* Stand-in of the Paper API for Galriza's stand-in server: a named set of values, e.g. the item tag minecraft:logs. */
package org.bukkit;

import java.util.Set;

public interface Tag<T extends Keyed> extends Keyed {
    boolean isTagged(T item);

    Set<T> getValues();
}
