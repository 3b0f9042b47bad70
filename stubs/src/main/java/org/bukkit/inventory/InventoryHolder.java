/* Stand-in of the Paper API for Galriza's stand-in server: what owns an inventory. */
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
