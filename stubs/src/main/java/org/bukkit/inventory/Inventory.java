/* Stand-in of the Paper API for Galriza's stand-in server: a numbered set of item slots. */
package org.bukkit.inventory;

import org.bukkit.event.inventory.InventoryType;

/** Slots 0 to size-1; an empty slot holds null. Two inventories are equal only when they are the same one. */
public interface Inventory {
    int getSize();

    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);

    void clear();

    InventoryType getType();

    InventoryHolder getHolder();
}
