/*
 * Opens three menus: one from a pack JSON file, one built with gui define and gui slot, and an
 * anvil input from gui show. It drives them with simulated clicks and typing. Checks that the
 * open, close and input hooks run, that slot actions follow the mouse button, and when the click
 * and closeGui events reach other scripts.
 */
package dev.galriza.test;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Job 13: menus. */
class MenuJobTest {

    @Test
    void menusOpenRunTheirClickActionsAndReportInputAndClosing(@TempDir Path dir) {
        // One row gives 9 slots. Slot 0 runs a different command for left and right clicks, and
        // slot 8's action closes the menu, which then runs on_close.
        String shop = """
            {
              "title": {"text": "Shop", "color": "gold"},
              "rows": 1,
              "on_open": "mm send @s Welcome to the shop",
              "on_close": "mm send @s Come again",
              "slots": [
                {"slot": 0, "item": "minecraft:diamond", "name": "Diamond", "lore": ["Shiny"],
                 "left": "give @s diamond 1", "right": "give @s diamond 2"},
                {"slot": 8, "item": "minecraft:barrier", "name": "Leave", "action": "gui close"}
              ]
            }
            """;
        String warps = """
            #! command warps
            gui define warps 1 "<aqua>Warps" [unlocked,onclose="log info warps closed"]
            gui slot warps 4 compass name "<yellow>Spawn" lore "Go home|Free" run "mm send @s Off to spawn" close
            gui open warps
            gui update @s title "<aqua>Warps (1)" slots[slot0:{ender_pearl,name:"End"}]
            """;
        String rename = """
            #! command rename
            gui show @s anvil[name="Rename"] [oninput="mm send @s Renamed to ${event.input}"] slots[0:{name_tag}]
            """;
        try (Server s = Server.start(dir,
                "pack/data/demo/gui/shop.json", shop,
                "scripts/shop.galriza", "#! command shop\ngui open demo:shop\n",
                "scripts/warps.galriza", warps,
                "scripts/rename.galriza", rename,
                "scripts/free.galriza", "#! event click\n#! priority monitor\n#! ignorecancelled\nlog info free click on ${event.gui} slot ${event.slot}\n",
                "scripts/closed.galriza", "#! event closeGui\nlog info ${event.player} closed ${event.gui}\n")) {
            s.run("join Steve", "Steve: /shop");
            s.expect("[open Steve] Shop (9 slots)", "  slot 0: minecraft:diamond x1 \"Diamond\" lore=[Shiny]",
                "[to Steve] Welcome to the shop");
            // Slot 3 of the shop is empty, so only slot 8 closes the menu; that close fires both
            // on_close and the closeGui script.
            s.run("click Steve 0 left", "click Steve 0 right", "click Steve 3", "click Steve 8");
            s.expect("[command Steve] give @s diamond 1", "[command Steve] give @s diamond 2",
                "[close Steve]", "[to Steve] Come again", "Steve closed demo:shop");
            s.expectNo("free click");

            s.run("Steve: /warps");
            // The lore text "Go home|Free" is split at | into two lore lines.
            s.expect("[open Steve] Warps (9 slots)", "  slot 4: minecraft:compass x1 \"Spawn\" lore=[Go home | Free]",
                "[title Steve] Warps (1)");
            Player steve = s.server.player("Steve");
            // gui update changed the open inventory itself, not only its title: slot 0 now holds
            // an ender pearl.
            assertEquals(Material.ENDER_PEARL, steve.getOpenInventory().getTopInventory().getItem(0).getType());
            // Slot 4 runs its command first and then closes because of its close flag; the close
            // triggers onclose and then closeGui.
            s.run("click Steve 7", "click Steve 4");
            s.expect("free click on warps slot 7", "[to Steve] Off to spawn", "warps closed", "Steve closed warps");

            s.run("Steve: /rename");
            // An anvil has 3 slots. Typing sets the input text, and clicking slot 2 submits it to
            // oninput.
            s.expect("[open Steve] Rename (3 slots)");
            s.run("type Steve Home", "click Steve 2");
            s.expect("[to Steve] Renamed to Home");
            // CRAFTING is the type of the player's own inventory view, so seeing it means no menu
            // is left open.
            assertEquals(InventoryType.CRAFTING, steve.getOpenInventory().getType(), "the anvil closes after the input");
        }
    }
}
