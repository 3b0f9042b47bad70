/* Stand-in of the Paper server: a player's 36-slot inventory; the held slot starts at 0. */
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

    private volatile int held;

    @Override public int getHeldItemSlot() { return held; }

    /**
     * Any int is kept, unlike Bukkit, which throws IllegalArgumentException for a slot outside the
     * hotbar, 0 to 8.
     */
    public void setHeldItemSlot(int slot) { held = slot; }

    /** Puts the stack into the first empty slot, if there is one. */
    void add(ItemStack stack) {
        for (int i = 0; i < getSize(); i++) {
            if (getItem(i) == null) {
                setItem(i, stack);
                return;
            }
        }
    }

    @Override
    public ItemStack getItemInMainHand() {
        ItemStack s = getItem(getHeldItemSlot());
        return s == null ? new ItemStack(Material.AIR) : s;
    }

    @Override public void setItemInMainHand(ItemStack item) { setItem(getHeldItemSlot(), item); }
}
