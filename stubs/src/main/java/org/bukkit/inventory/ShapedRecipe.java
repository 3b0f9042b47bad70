/* Stand-in of the Paper API for Galriza's stand-in server: a crafting recipe with a shape. */
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

/** One to three rows of one to three characters; each character is given an ingredient. */
public class ShapedRecipe extends CraftingRecipe {
    private String[] rows = new String[0];
    private final Map<Character, RecipeChoice> ingredients = new LinkedHashMap<>();

    public ShapedRecipe(NamespacedKey key, ItemStack result) {
        super(key, result);
    }

    public ShapedRecipe shape(String... shape) {
        // Unlike Bukkit, rows of unequal length pass here and every ingredient is cleared; Bukkit
        // demands a rectangle and keeps the ingredients of characters still in the new shape.
        if (shape == null || shape.length < 1 || shape.length > 3)
            throw new IllegalArgumentException("Crafting recipes should be 1, 2 or 3 rows");
        for (String row : shape)
            if (row == null || row.isEmpty() || row.length() > 3)
                throw new IllegalArgumentException("Crafting rows should be 1, 2, or 3 characters, not " + (row == null ? 0 : row.length()));
        rows = shape.clone();
        ingredients.clear();
        return this;
    }

    /** The character must appear in the shape. */
    public ShapedRecipe setIngredient(char key, RecipeChoice ingredient) {
        boolean found = false;
        for (String row : rows) found |= row.indexOf(key) >= 0;
        if (!found) throw new IllegalArgumentException("Symbol does not appear in the shape: " + key);
        ingredients.put(key, ingredient);
        return this;
    }

    public String[] getShape() { return rows.clone(); }

    public Map<Character, RecipeChoice> getChoiceMap() { return new LinkedHashMap<>(ingredients); }
}
