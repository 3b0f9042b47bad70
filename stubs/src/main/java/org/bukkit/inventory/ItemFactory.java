/* Stand-in of the Paper API for Galriza's stand-in server: makes item stacks from item text. */
package org.bukkit.inventory;

public interface ItemFactory {
    /**
     * A stack of one from {@code minecraft:stone}, {@code stone} or {@code stone[component=...]};
     * an unknown item is an IllegalArgumentException.
     */
    ItemStack createItemStack(String input);
}
