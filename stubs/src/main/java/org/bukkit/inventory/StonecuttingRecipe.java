/* Stand-in of the Paper API for Galriza's stand-in server: a stonecutter recipe. */
package org.bukkit.inventory;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public class StonecuttingRecipe implements Recipe, Keyed {
    private final NamespacedKey key;
    private final ItemStack result;
    /**
     * The input is fixed here, unlike Bukkit's StonecuttingRecipe, which can change it with
     * setInputChoice.
     */
    private final RecipeChoice input;

    public StonecuttingRecipe(NamespacedKey key, ItemStack result, RecipeChoice input) {
        if (key == null) throw new IllegalArgumentException("key cannot be null");
        if (result == null || result.getType().isAir()) throw new IllegalArgumentException("Recipe must have non-AIR result.");
        this.key = key;
        this.result = result.clone();
        this.input = input;
    }

    @Override public NamespacedKey getKey() { return key; }

    @Override public ItemStack getResult() { return result.clone(); }

    public RecipeChoice getInputChoice() { return input; }
}
