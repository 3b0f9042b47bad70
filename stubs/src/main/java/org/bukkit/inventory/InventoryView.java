/* Stand-in of the Paper API for Galriza's stand-in server: what a player sees: a top and a bottom inventory. */
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

/** Raw slots count the top inventory first, then the bottom (the player's own). */
public interface InventoryView {
    Inventory getTopInventory();

    Inventory getBottomInventory();

    HumanEntity getPlayer();

    InventoryType getType();

    Component title();

    /** The title as legacy section-sign text. */
    String getTitle();

    /** Sets the title from legacy section-sign text. */
    void setTitle(String title);
}
