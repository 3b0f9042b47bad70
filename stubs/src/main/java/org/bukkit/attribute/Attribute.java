/* Stand-in of the Paper API for Galriza's stand-in server: the entity attributes the plugin reads. */
package org.bukkit.attribute;

import java.util.Locale;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public enum Attribute implements Keyed {
    MAX_HEALTH, MOVEMENT_SPEED, ATTACK_DAMAGE;

    private final NamespacedKey key = NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));

    @Override public NamespacedKey getKey() { return key; }
}
