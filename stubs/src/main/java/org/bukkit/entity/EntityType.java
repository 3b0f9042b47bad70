/* Stand-in of the Paper API for Galriza's stand-in server: the kinds of entity. */
package org.bukkit.entity;

import java.util.Locale;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/** Entity kinds; each has the key {@code minecraft:<lowercased name>} except UNKNOWN, which has none. */
public enum EntityType implements Keyed {
    PLAYER, ZOMBIE, SKELETON, CREEPER, SPIDER, COW, PIG, SHEEP, CHICKEN, VILLAGER, ARROW, ITEM, UNKNOWN;

    @Override
    public NamespacedKey getKey() {
        if (this == UNKNOWN) throw new IllegalArgumentException("UNKNOWN has no key");
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }

    /** Matches a type name ({@code zombie}, {@code minecraft:zombie}); null when unknown. */
    public static EntityType fromName(String name) {
        if (name == null) return null;
        String n = name.toLowerCase(Locale.ROOT);
        // Bukkit's fromName looks the lowercased text up as given, so a minecraft: prefix gives
        // null there but matches here.
        if (n.startsWith("minecraft:")) n = n.substring("minecraft:".length());
        for (EntityType t : values())
            if (t != UNKNOWN && t.name().toLowerCase(Locale.ROOT).equals(n)) return t;
        return null;
    }
}
