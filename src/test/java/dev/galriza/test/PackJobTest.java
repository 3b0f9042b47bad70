/*
 * Starts a server from a pack that defines an item, a menu, a shaped recipe, a permission with a
 * child, a world, plain and script functions, and load and tick function tags. It checks what the
 * server holds after startup, then runs a function that gives the item, opens the menu, grants the
 * permission and reads the tick counter.
 */
package dev.galriza.test;

import dev.galriza.standin.StandInItemMeta;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 15: pack definitions: items, permissions, worlds and load/tick function tags. */
class PackJobTest {

    @Test
    void itemsPermissionsWorldsAndFunctionTagsFromThePack(@TempDir Path dir) {
        String gem = """
            #! command gem
            give @s demo:ruby 2
            gui open demo:shop
            perm give @s demo.vip
            log info vip=${hasperm("demo.vip")} fly=${hasperm("demo.fly")} beats=${beats}
            """;
        // The load tag lives under the minecraft namespace and shows up as #minecraft:load. The
        // tick tag sits outside data/ and shows up as #tick.
        try (Server s = Server.start(dir,
                "pack/data/demo/items/ruby.json", "{\"base\": \"minecraft:emerald\", \"name\": \"Ruby\", \"color\": \"red\"}",
                "pack/data/demo/gui/shop.json", "{\"title\": \"Shop\", \"rows\": 1, \"slots\": {\"4\": {\"item\": \"demo:ruby\", \"name\": \"Buy\"}}}",
                "pack/data/demo/recipe/ring.json",
                "{\"type\": \"crafting_shaped\", \"pattern\": [\"rr\"], \"key\": {\"r\": \"demo:ruby\"}, \"result\": \"demo:ruby\"}",
                "pack/data/demo/permissions/vip.json", "{\"name\": \"demo.vip\", \"default\": \"false\", \"children\": [\"demo.fly\"]}",
                "pack/data/demo/worlds/arena.json", "{\"env\": \"nether\", \"seed\": 42}",
                "pack/data/demo/function/gem.galriza", gem,
                "pack/data/demo/function/boot.mcfunction", "say booting\n",
                "pack/data/demo/function/beat.galriza", "var inc beats\n",
                "pack/data/minecraft/tags/function/load.json", "{\"values\": [\"demo:boot\"]}",
                "pack/tags/function/tick.json", "{\"values\": [\"demo:beat\"]}")) {
            // These lines are expected from startup alone, before any tick or player.
            s.expect("World 'arena' is ready", "Loaded 5 function(s), 1 menu(s), 1 recipe(s)",
                "Running at startup: #minecraft:load. Running every tick: #tick (every 1t)");
            World arena = s.server.world("arena");
            assertEquals(World.Environment.NETHER, arena.getEnvironment());
            assertEquals(42, arena.getSeed());
            Permission vip = s.server.getPluginManager().getPermission("demo.vip");
            assertEquals(PermissionDefault.FALSE, vip.getDefault());
            assertEquals(Map.of("demo.fly", true), vip.getChildren());
            // The recipe key joins the pack namespace and path under galriza, giving demo/ring.
            ShapedRecipe ring = assertInstanceOf(ShapedRecipe.class, s.server.getRecipe(new NamespacedKey("galriza", "demo/ring")));
            ItemStack result = ring.getResult();
            assertEquals(Material.EMERALD, result.getType());
            // A ruby is an emerald that carries custom data naming demo:ruby, which is what tells
            // it apart from a plain emerald.
            assertTrue(((StandInItemMeta) result.getItemMeta()).components().contains("galriza_item:\"demo:ruby\""));
            // The key r is an exact choice of that same stack, so the recipe needs rubies and not
            // plain emeralds.
            assertEquals(new RecipeChoice.ExactChoice(result), ring.getChoiceMap().get('r'));

            // tick(4) lets the tick tag run before the player joins, and the gem function then
            // reads beats as 5.
            s.tick(4).run("join Steve", "Steve: /gem");
            // give with demo:ruby becomes the base emerald with a custom name and the galriza_item
            // custom data. Granting demo.vip also grants its child demo.fly.
            s.expect("[command] say booting", "[open Steve] Shop (9 slots)", "slot 4: minecraft:emerald x1 \"Buy\"",
                "vip=true fly=true beats=5",
                "[command Steve] give @s minecraft:emerald[minecraft:custom_name={text:\"Ruby\",italic:false,color:\"red\"},"
                    + "minecraft:custom_data={galriza_item:\"demo:ruby\"}] 2");
        }
    }
}
