/* Stand-in of the Paper API for Galriza's stand-in server: an inventory works out its result slot. */
package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class PrepareInventoryResultEvent extends InventoryEvent {
    private ItemStack result;

    public PrepareInventoryResultEvent(InventoryView view, ItemStack result) {
        super(view);
        this.result = result;
    }

    /** The result, or null. */
    public ItemStack getResult() { return result; }

    public void setResult(ItemStack result) { this.result = result; }
}
