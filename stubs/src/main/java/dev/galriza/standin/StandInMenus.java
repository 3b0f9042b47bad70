/* Stand-in of the Paper server: the menu types and their view builders. */
package dev.galriza.standin;

import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.MenuType;
import org.bukkit.inventory.view.AnvilView;
import org.bukkit.inventory.view.builder.LocationInventoryViewBuilder;

/** A built view has a fresh top inventory with the menu's slot count and the player's inventory below. */
public final class StandInMenus {
    private static final Map<String, InventoryType> TYPES = Map.ofEntries(
        Map.entry("crafting", InventoryType.WORKBENCH), Map.entry("anvil", InventoryType.ANVIL),
        Map.entry("enchantment", InventoryType.ENCHANTING), Map.entry("grindstone", InventoryType.GRINDSTONE),
        Map.entry("loom", InventoryType.LOOM), Map.entry("smithing", InventoryType.SMITHING),
        Map.entry("stonecutter", InventoryType.STONECUTTER), Map.entry("cartography_table", InventoryType.CARTOGRAPHY),
        Map.entry("furnace", InventoryType.FURNACE), Map.entry("blast_furnace", InventoryType.BLAST_FURNACE),
        Map.entry("smoker", InventoryType.SMOKER), Map.entry("brewing_stand", InventoryType.BREWING));

    private StandInMenus() {
    }

    /** Makes the view of a menu for a player from its top inventory and title. */
    private interface Factory<V extends InventoryView> {
        V make(HumanEntity player, Inventory top, Component title);
    }

    public static MenuType.Typed<InventoryView, LocationInventoryViewBuilder<InventoryView>> plain(String id) {
        InventoryType t = TYPES.get(id);
        return new Typed<>(id, t, (p, top, title) -> new StandInView(p, top, p.getInventory(), t, title));
    }

    public static MenuType.Typed<AnvilView, LocationInventoryViewBuilder<AnvilView>> anvil(String id) {
        return new Typed<>(id, InventoryType.ANVIL, (p, top, title) -> new StandInAnvilView(p, top, p.getInventory(), title));
    }

    private record Typed<V extends InventoryView>(String id, InventoryType type, Factory<V> factory)
        implements MenuType.Typed<V, LocationInventoryViewBuilder<V>> {
        @Override public NamespacedKey getKey() { return NamespacedKey.minecraft(id); }

        @Override public LocationInventoryViewBuilder<V> builder() { return new Builder<>(this); }
    }

    private static final class Builder<V extends InventoryView> implements LocationInventoryViewBuilder<V> {
        private final Typed<V> menu;
        private Component title;
        private Location location;
        private boolean checkReachable = true;

        Builder(Typed<V> menu) {
            this.menu = menu;
        }

        @Override public LocationInventoryViewBuilder<V> title(Component title) { this.title = title; return this; }

        @Override public LocationInventoryViewBuilder<V> location(Location location) { this.location = location; return this; }

        @Override public LocationInventoryViewBuilder<V> checkReachable(boolean check) { this.checkReachable = check; return this; }

        /**
         * The stored location and checkReachable are ignored. The view is never bound to a block
         * and never closes because of distance, unlike Paper, where the location ties the menu to
         * a block.
         */
        @Override
        public V build(HumanEntity player) {
            Component t = title == null ? menu.type.defaultTitle() : title;
            Inventory top = new StandInInventory(menu.type, menu.type.getDefaultSize(), t, null);
            return menu.factory.make(player, top, t);
        }
    }
}
