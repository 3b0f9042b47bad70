/* Stand-in of the Paper API for Galriza's stand-in server: the menu screens a view can be built for. */
package org.bukkit.inventory;

import dev.galriza.standin.StandInMenus;

import org.bukkit.Keyed;
import org.bukkit.inventory.view.AnvilView;
import org.bukkit.inventory.view.builder.InventoryViewBuilder;
import org.bukkit.inventory.view.builder.LocationInventoryViewBuilder;

/** A menu screen kind; its top inventory has the menu's slot count. */
public interface MenuType extends Keyed {
    /** A menu type whose builder makes views of type V. */
    interface Typed<V extends InventoryView, B extends InventoryViewBuilder<V>> extends MenuType {
        B builder();
    }

    Typed<InventoryView, LocationInventoryViewBuilder<InventoryView>> CRAFTING = StandInMenus.plain("crafting");
    Typed<AnvilView, LocationInventoryViewBuilder<AnvilView>> ANVIL = StandInMenus.anvil("anvil");
    /**
     * Paper types this, FURNACE, BLAST_FURNACE, SMOKER, LOOM, STONECUTTER and BREWING_STAND with
     * their own view interfaces; in this stub they all build plain views.
     */
    Typed<InventoryView, LocationInventoryViewBuilder<InventoryView>> ENCHANTMENT = StandInMenus.plain("enchantment");
    Typed<InventoryView, LocationInventoryViewBuilder<InventoryView>> GRINDSTONE = StandInMenus.plain("grindstone");
    Typed<InventoryView, LocationInventoryViewBuilder<InventoryView>> LOOM = StandInMenus.plain("loom");
    Typed<InventoryView, LocationInventoryViewBuilder<InventoryView>> SMITHING = StandInMenus.plain("smithing");
    Typed<InventoryView, LocationInventoryViewBuilder<InventoryView>> STONECUTTER = StandInMenus.plain("stonecutter");
    Typed<InventoryView, LocationInventoryViewBuilder<InventoryView>> CARTOGRAPHY_TABLE = StandInMenus.plain("cartography_table");
    Typed<InventoryView, LocationInventoryViewBuilder<InventoryView>> FURNACE = StandInMenus.plain("furnace");
    Typed<InventoryView, LocationInventoryViewBuilder<InventoryView>> BLAST_FURNACE = StandInMenus.plain("blast_furnace");
    Typed<InventoryView, LocationInventoryViewBuilder<InventoryView>> SMOKER = StandInMenus.plain("smoker");
    Typed<InventoryView, LocationInventoryViewBuilder<InventoryView>> BREWING_STAND = StandInMenus.plain("brewing_stand");
}
