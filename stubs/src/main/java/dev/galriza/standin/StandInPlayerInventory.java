/* Stand-in of the Paper server: a player's 36-slot inventory; the held slot is 0. */
package dev.galriza.standin;

import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

final class StandInPlayerInventory extends StandInInventory implements PlayerInventory {
    StandInPlayerInventory(InventoryHolder holder) {
        super(InventoryType.PLAYER, 36, InventoryType.PLAYER.defaultTitle(), holder);
    }

    @Override public int getHeldItemSlot() { return 0; }

    @Override
    public ItemStack getItemInMainHand() {
        ItemStack s = getItem(getHeldItemSlot());
        return s == null ? new ItemStack(Material.AIR) : s;
    }

    @Override public void setItemInMainHand(ItemStack item) { setItem(getHeldItemSlot(), item); }
}
