/* Stand-in of the Paper API for Galriza's stand-in server: a recipe and what it makes. */
package org.bukkit.inventory;

public interface Recipe {
    ItemStack getResult();
}
