/* Stand-in of the Paper server: an open anvil screen; a test sets what was typed with setRenameText. */
package dev.galriza.standin;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.view.AnvilView;

public final class StandInAnvilView extends StandInView implements AnvilView {
    private volatile String renameText;
    private int repairCost;
    private int maximumRepairCost = 40;

    StandInAnvilView(HumanEntity player, Inventory top, Inventory bottom, Component title) {
        super(player, top, bottom, InventoryType.ANVIL, title);
    }

    @Override public String getRenameText() { return renameText; }

    /** What the player typed into the rename field. */
    public void setRenameText(String text) { renameText = text; }

    @Override public int getRepairCost() { return repairCost; }

    @Override public void setRepairCost(int cost) { repairCost = cost; }

    @Override public int getMaximumRepairCost() { return maximumRepairCost; }

    @Override public void setMaximumRepairCost(int cost) { maximumRepairCost = cost; }
}
