/*
 * Registers recipes in two ways and checks the server's recipe objects: a shaped recipe and a
 * blasting recipe come from pack JSON files at startup, and the other kinds come from recipe
 * statements. Tags expand into several materials and timings are given in ticks. recipe remove
 * drops a pack recipe or warns when nothing matches, and closing the server takes the recipes
 * away.
 */
package dev.galriza.test;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.BlastingRecipe;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.ShapelessRecipe;
import org.bukkit.inventory.SmithingTransformRecipe;
import org.bukkit.inventory.SmokingRecipe;
import org.bukkit.inventory.StonecuttingRecipe;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

/** Job 14: recipes from recipe statements and recipes/*.json files, and their removal. */
class RecipeJobTest {

    /**
     * Every recipe is looked up under the galriza namespace. Pack recipes keep their path in the
     * key, as in demo/ingot.
     */
    private static Recipe recipe(Server s, String key) {
        return s.server.getRecipe(new NamespacedKey("galriza", key));
    }

    /**
     * Equality compares the materials in order, so expected tag expansions must list them in the
     * same order as the server does.
     */
    private static RecipeChoice any(Material... materials) {
        return new RecipeChoice.MaterialChoice(materials);
    }

    @Test
    void recipeStatementsAndFilesRegisterEveryKindAndRemoveDropsThem(@TempDir Path dir) {
        // kind=smoking turns the smelting statement into a smoker recipe. time=5s is 5 × 20 = 100
        // ticks.
        String kitchen = """
            #! command kitchen
            recipe shaped blade diamond_sword [shape=[" d "," d "," s "],d=diamond,s=stick]
            recipe shapeless mash bread [ingredients=[apple,#minecraft:planks],count=2]
            recipe smelting jerky cooked_beef [input=beef,xp=0.5,time=5s,kind=smoking]
            recipe stonecutting buttons stone_button [input=stone,count=4]
            recipe smithing upgrade netherite_sword [template=netherite_upgrade_smithing_template,base=diamond_sword,addition=netherite_ingot]
            recipe remove demo/ingot
            recipe remove nothing_here
            """;
        // The key c mixes one item with a tag, and the result object sets a count of 4.
        String torch = """
            {"type": "minecraft:crafting_shaped", "pattern": ["c", "s"], "key": {"c": ["coal", "#minecraft:logs"], "s": "stick"},
             "result": {"id": "minecraft:torch", "count": 4}}
            """;
        String ingot = """
            {"type": "minecraft:blasting", "ingredient": "minecraft:iron_block", "result": {"id": "minecraft:iron_ingot", "count": 9}}
            """;
        try (Server s = Server.start(dir,
                "scripts/kitchen.galriza", kitchen,
                "pack/recipes/torch.json", torch,
                "pack/data/demo/recipe/ingot.json", ingot)) {
            // The two recipes counted here are the torch from pack/recipes and the ingot from
            // data/demo/recipe. The kitchen script is the one function.
            s.expect("Loaded 1 function(s), 0 menu(s), 2 recipe(s)");
            ShapedRecipe torchRecipe = assertInstanceOf(ShapedRecipe.class, recipe(s, "torch"));
            assertArrayEquals(new String[]{"c", "s"}, torchRecipe.getShape());
            // #minecraft:logs expands here to oak, spruce and birch logs, which come after coal in
            // the order of the key list.
            assertEquals(Map.of('c', any(Material.COAL, Material.OAK_LOG, Material.SPRUCE_LOG, Material.BIRCH_LOG),
                's', any(Material.STICK)), torchRecipe.getChoiceMap());
            assertEquals(4, torchRecipe.getResult().getAmount());
            BlastingRecipe blast = assertInstanceOf(BlastingRecipe.class, recipe(s, "demo/ingot"));
            // The ingot file sets no cooking time, yet the recipe holds 100 ticks.
            assertEquals(100, blast.getCookingTime());
            assertEquals(9, blast.getResult().getAmount());

            s.run("/kitchen");
            ShapedRecipe blade = assertInstanceOf(ShapedRecipe.class, recipe(s, "blade"));
            assertArrayEquals(new String[]{" d ", " d ", " s "}, blade.getShape());
            assertEquals(Map.of('d', any(Material.DIAMOND), 's', any(Material.STICK)), blade.getChoiceMap());
            ShapelessRecipe mash = assertInstanceOf(ShapelessRecipe.class, recipe(s, "mash"));
            // #minecraft:planks expands the same way, to three materials inside one choice.
            assertEquals(List.of(any(Material.APPLE), any(Material.OAK_PLANKS, Material.SPRUCE_PLANKS, Material.BIRCH_PLANKS)),
                mash.getChoiceList());
            assertEquals(2, mash.getResult().getAmount());
            SmokingRecipe jerky = assertInstanceOf(SmokingRecipe.class, recipe(s, "jerky"));
            // The xp of 0.5 stays a float, and 5s becomes 100 ticks.
            assertEquals(List.of(any(Material.BEEF), 100, 0.5f), List.of(jerky.getInputChoice(), jerky.getCookingTime(), jerky.getExperience()));
            StonecuttingRecipe buttons = assertInstanceOf(StonecuttingRecipe.class, recipe(s, "buttons"));
            assertEquals(List.of(any(Material.STONE), 4), List.of(buttons.getInputChoice(), buttons.getResult().getAmount()));
            SmithingTransformRecipe upgrade = assertInstanceOf(SmithingTransformRecipe.class, recipe(s, "upgrade"));
            assertEquals(List.of(any(Material.NETHERITE_UPGRADE_SMITHING_TEMPLATE), any(Material.DIAMOND_SWORD), any(Material.NETHERITE_INGOT)),
                List.of(upgrade.getTemplate(), upgrade.getBase(), upgrade.getAddition()));
            assertEquals(Material.NETHERITE_SWORD, upgrade.getResult().getType());
            // The pack recipe that passed the checks above is gone, because the kitchen script ran
            // recipe remove demo/ingot.
            assertNull(recipe(s, "demo/ingot"));
            // Removing a key that was never registered only logs a warning, and the script keeps
            // going.
            s.expect("[Galriza] WARNING: recipe remove: no recipe 'nothing_here'");

            // Closing the server unregisters the plugin's recipes, so a recipe added by a
            // statement is no longer found.
            s.close();
            assertNull(recipe(s, "mash"));
        }
    }
}
