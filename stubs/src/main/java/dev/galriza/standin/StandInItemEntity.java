/* Stand-in of the Paper server: an item lying in a world. */
package dev.galriza.standin;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

final class StandInItemEntity extends StandInEntity implements Item {
    private ItemStack stack;

    StandInItemEntity(StandInServer server, UUID id, Location location, ItemStack stack) {
        super(server, id, EntityType.ITEM, "Item", location);
        this.stack = stack.clone();
    }

    @Override public ItemStack getItemStack() { return stack.clone(); }

    @Override public void setItemStack(ItemStack stack) { this.stack = stack.clone(); }
}
