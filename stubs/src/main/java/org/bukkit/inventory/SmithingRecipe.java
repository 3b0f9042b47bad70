/* Stand-in of the Paper API for Galriza's stand-in server: a smithing-table recipe. */
package org.bukkit.inventory;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public abstract class SmithingRecipe implements Recipe, Keyed {
    private final NamespacedKey key;
    private final ItemStack result;
    private final RecipeChoice base;
    private final RecipeChoice addition;

    protected SmithingRecipe(NamespacedKey key, ItemStack result, RecipeChoice base, RecipeChoice addition) {
        if (key == null) throw new IllegalArgumentException("key cannot be null");
        this.key = key;
        this.result = result.clone();
        this.base = base;
        this.addition = addition;
    }

    @Override public NamespacedKey getKey() { return key; }

    @Override public ItemStack getResult() { return result.clone(); }

    public RecipeChoice getBase() { return base; }

    public RecipeChoice getAddition() { return addition; }
}
