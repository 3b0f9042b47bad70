/* Stand-in of the Paper API for Galriza's stand-in server: a smithing recipe with a template. */
package org.bukkit.inventory;

import org.bukkit.NamespacedKey;

public class SmithingTransformRecipe extends SmithingRecipe {
    private final RecipeChoice template;

    public SmithingTransformRecipe(NamespacedKey key, ItemStack result, RecipeChoice template, RecipeChoice base,
                                   RecipeChoice addition) {
        super(key, result, base, addition);
        this.template = template;
    }

    public RecipeChoice getTemplate() { return template; }
}
