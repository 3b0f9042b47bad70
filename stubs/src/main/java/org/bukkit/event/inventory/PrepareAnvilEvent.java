/* Stand-in of the Paper API for Galriza's stand-in server: an anvil works out its result. */
package org.bukkit.event.inventory;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.view.AnvilView;

public class PrepareAnvilEvent extends PrepareInventoryResultEvent {
    public PrepareAnvilEvent(AnvilView view, ItemStack result) {
        super(view, result);
    }

    @Override public AnvilView getView() { return (AnvilView) super.getView(); }
}
