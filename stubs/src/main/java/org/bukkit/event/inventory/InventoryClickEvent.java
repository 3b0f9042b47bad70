/* Stand-in of the Paper API for Galriza's stand-in server: a player clicks a slot of an open view. */
package org.bukkit.event.inventory;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * A raw slot below the top inventory's size is that slot of the top inventory; a higher one is slot
 * {@code raw - topSize} of the bottom inventory; a negative one is outside the window.
 */
public class InventoryClickEvent extends InventoryInteractEvent {
    private final int rawSlot;
    private final int slot;
    private final Inventory clicked;
    private final ClickType click;

    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click) {
        super(view);
        this.rawSlot = rawSlot;
        this.click = click;
        int top = view.getTopInventory().getSize();
        if (rawSlot < 0) {
            clicked = null;
            slot = rawSlot;
        } else if (rawSlot < top) {
            clicked = view.getTopInventory();
            slot = rawSlot;
        } else {
            clicked = view.getBottomInventory();
            // Here a bottom slot is just the raw slot minus the top size; Paper's conversion
            // instead numbers the player's hotbar 0 to 8 and the main rows 9 to 35.
            slot = rawSlot - top;
        }
    }

    public int getRawSlot() { return rawSlot; }

    /** The slot number within the clicked inventory. */
    public int getSlot() { return slot; }

    /** The inventory the slot belongs to, or null outside the window. */
    public Inventory getClickedInventory() { return clicked; }

    public ClickType getClick() { return click; }

    /** The item in the clicked slot, or null. */
    public ItemStack getCurrentItem() {
        if (clicked == null || slot >= clicked.getSize()) return null;
        return clicked.getItem(slot);
    }

    public void setCurrentItem(ItemStack item) {
        if (clicked != null && slot < clicked.getSize()) clicked.setItem(slot, item);
    }
}
