/* Stand-in of the Paper API for Galriza's stand-in server: a recipe cooked from one input. */
package org.bukkit.inventory;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public abstract class CookingRecipe<T extends CookingRecipe<T>> implements Recipe, Keyed {
    private final NamespacedKey key;
    private final ItemStack result;
    private final RecipeChoice input;
    /**
     * Experience and cooking time are fixed here, unlike Bukkit's CookingRecipe, which offers
     * setExperience and setCookingTime.
     */
    private final float experience;
    private final int cookingTime;

    protected CookingRecipe(NamespacedKey key, ItemStack result, RecipeChoice input, float experience, int cookingTime) {
        if (key == null) throw new IllegalArgumentException("key cannot be null");
        if (result == null || result.getType().isAir()) throw new IllegalArgumentException("Recipe must have non-AIR result.");
        this.key = key;
        this.result = result.clone();
        this.input = input;
        this.experience = experience;
        this.cookingTime = cookingTime;
    }

    @Override public NamespacedKey getKey() { return key; }

    @Override public ItemStack getResult() { return result.clone(); }

    public RecipeChoice getInputChoice() { return input; }

    public float getExperience() { return experience; }

    public int getCookingTime() { return cookingTime; }
}
