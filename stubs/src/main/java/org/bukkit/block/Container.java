/* Stand-in of the Paper API for Galriza's stand-in server: a block state with an inventory (chest, barrel). */
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public interface Container extends BlockState, InventoryHolder {
    @Override
    Inventory getInventory();
}
