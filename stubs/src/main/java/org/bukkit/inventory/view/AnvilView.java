/* Stand-in of the Paper API for Galriza's stand-in server: an open anvil screen. */
package org.bukkit.inventory.view;

import org.bukkit.inventory.InventoryView;

public interface AnvilView extends InventoryView {
    /** The text typed into the rename field, or null. */
    String getRenameText();

    int getRepairCost();

    void setRepairCost(int cost);

    int getMaximumRepairCost();

    void setMaximumRepairCost(int cost);
}
