/* Stand-in of the Paper API for Galriza's stand-in server: a player's own 36 slots; the main hand is the held slot. */
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {
    int getHeldItemSlot();

    ItemStack getItemInMainHand();

    void setItemInMainHand(ItemStack item);
}
