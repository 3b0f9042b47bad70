/* Stand-in of the Paper API for Galriza's stand-in server: a human: inventories and open views. */
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends LivingEntity, InventoryHolder {
    @Override
    PlayerInventory getInventory();

    Inventory getEnderChest();

    /** Opens the inventory (closing the open one) and returns its view. */
    InventoryView openInventory(Inventory inventory);

    /** Opens the view (closing the open one). */
    void openInventory(InventoryView view);

    /** The open view; the player's own crafting view when nothing else is open. */
    InventoryView getOpenInventory();

    void closeInventory();

    GameMode getGameMode();

    void setGameMode(GameMode mode);
}
