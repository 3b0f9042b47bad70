/* Stand-in of the Paper server: an inventory of item slots with a title. */
package dev.galriza.standin;

import net.kyori.adventure.text.Component;

import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/** Empty slots hold null; setting an AIR stack empties the slot. Equal only to itself. */
public class StandInInventory implements Inventory {
    private final InventoryType type;
    private final ItemStack[] slots;
    private final Component title;
    private final InventoryHolder holder;

    StandInInventory(InventoryType type, int size, Component title, InventoryHolder holder) {
        this.type = type;
        this.slots = new ItemStack[size];
        this.title = title == null ? type.defaultTitle() : title;
        this.holder = holder;
    }

    @Override public int getSize() { return slots.length; }

    @Override public synchronized ItemStack getItem(int index) { return slots[index]; }

    @Override
    public synchronized void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.getType().isAir() ? null : item;
    }

    @Override public synchronized void clear() { java.util.Arrays.fill(slots, null); }

    @Override public InventoryType getType() { return type; }

    @Override public InventoryHolder getHolder() { return holder; }

    /** The title the inventory was created with (or its type's default). */
    public Component title() { return title; }

    @Override public String toString() { return "Inventory{" + type + ", " + slots.length + " slots, " + StandInServer.plain(title) + "}"; }
}
