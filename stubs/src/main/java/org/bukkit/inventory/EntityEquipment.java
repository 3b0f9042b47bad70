/* Stand-in of the Paper API for Galriza's stand-in server: what an entity holds. */
package org.bukkit.inventory;

public interface EntityEquipment {
    /** The main-hand item; an AIR stack when the hand is empty. */
    ItemStack getItemInMainHand();

    void setItemInMainHand(ItemStack item);
}
