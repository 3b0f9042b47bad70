/* Stand-in of the Paper API for Galriza's stand-in server: builds a menu view for a player. */
package org.bukkit.inventory.view.builder;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.InventoryView;

public interface InventoryViewBuilder<V extends InventoryView> {
    InventoryViewBuilder<V> title(Component title);

    /** A new view for the player; it is not opened. */
    V build(HumanEntity player);
}
