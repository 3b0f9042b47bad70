/* Stand-in of the Paper API for Galriza's stand-in server: the kinds of inventory, with their default sizes and titles. */
package org.bukkit.event.inventory;

import net.kyori.adventure.text.Component;

public enum InventoryType {
    CHEST(27, "Chest"), DISPENSER(9, "Dispenser"), DROPPER(9, "Dropper"), FURNACE(3, "Furnace"),
    WORKBENCH(10, "Crafting"), CRAFTING(5, "Crafting"), ENCHANTING(2, "Enchanting"), BREWING(5, "Brewing"),
    /**
     * PLAYER has 36 slots here; Paper counts 41, adding the four armour slots and the off hand.
     */
    PLAYER(36, "Inventory"), ENDER_CHEST(27, "Ender Chest"), ANVIL(3, "Repairing"), SMITHING(4, "Upgrade Gear"),
    HOPPER(5, "Item Hopper"), SHULKER_BOX(27, "Shulker Box"), BARREL(27, "Barrel"),
    BLAST_FURNACE(3, "Blast Furnace"), SMOKER(3, "Smoker"), LOOM(4, "Loom"), CARTOGRAPHY(3, "Cartography Table"),
    GRINDSTONE(3, "Repair & Disenchant"), STONECUTTER(2, "Stonecutter");

    private final int size;
    private final String title;

    InventoryType(int size, String title) {
        this.size = size;
        this.title = title;
    }

    public int getDefaultSize() { return size; }

    public Component defaultTitle() { return Component.text(title); }
}
