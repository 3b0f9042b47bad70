/* Stand-in of the Paper API for Galriza's stand-in server: builds a menu view that stands at a location. */
package org.bukkit.inventory.view.builder;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.inventory.InventoryView;

public interface LocationInventoryViewBuilder<V extends InventoryView> extends InventoryViewBuilder<V> {
    @Override
    LocationInventoryViewBuilder<V> title(Component title);

    LocationInventoryViewBuilder<V> location(Location location);

    LocationInventoryViewBuilder<V> checkReachable(boolean check);
}
