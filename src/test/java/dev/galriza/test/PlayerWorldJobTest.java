/*
 * Runs scripts on a server with one player and one spawned mob to cover granting, taking and
 * unsetting permissions, and sudo and console commands. Then a single gadgets command exercises
 * persistent data, velocity, explosions, particle shapes, pathfinding, resource packs, plugin
 * messages, world creation and data modify. Each action is checked through the log line it writes,
 * and the player's state is checked after the run.
 */
package dev.galriza.test;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 12: player and world actions. */
class PlayerWorldJobTest {

    @Test
    void scriptsActOnPlayersMobsAndWorlds(@TempDir Path dir) {
        String gadgets = """
            #! command gadgets
            pdc set @s coins int 5
            pdc get @s coins as coins
            mm send @s coins=${coins}
            pdc del @s coins
            velocity @s set 0 1.5 0
            explode 2 nobreak
            shape circle[radius=1,points=4] flame
            pathfind @e[type=zombie] 3 64 3 [speed=1.5]
            resourcepack @s https://example.com/pack.zip
            connect @s lobby
            channel send @s demo:hello hi there
            world create arena nether seed 42
            world unload arena
            data modify entity @s Health set value 10
            data modify entity @s Fire set value 40s
            data modify entity @s Air set value 100
            data modify entity @s AbsorptionAmount set value 4.5f
            data modify entity @s Invulnerable set value 1b
            data modify entity @s Glowing set value true
            data modify entity @s Silent set value 1b
            data modify entity @s NoGravity set value 1b
            """;
        // vip requires galriza.vip. promote grants it and runs vip as the player, demote takes it
        // and tries again, and pardon only unsets it.
        try (Server s = Server.start(dir,
                "scripts/vip.galriza", "#! command vip\n#! permission galriza.vip\nmm send @s <gold>Welcome to the lounge\n",
                "scripts/promote.galriza", "perm give Steve galriza.vip\nsudo Steve vip\nconsole say promoted Steve\n",
                "scripts/demote.galriza", "perm take Steve galriza.vip\nsudo Steve /vip\n",
                "scripts/pardon.galriza", "perm unset Steve galriza.vip\n",
                "scripts/gadgets.galriza", gadgets)) {
            // The spawned mob is what pathfind @e[type=zombie] moves later.
            s.run("join Steve", "spawn 5 64 5");
            Player steve = s.server.player("Steve");

            s.run("/galriza run promote");
            s.expect("[to Steve] Welcome to the lounge", "[command] say promoted Steve");
            assertTrue(steve.hasPermission("galriza.vip"));
            // Rejoining gives a new Player object, which is why it is fetched again before
            // checking that the grant reached it.
            s.run("quit Steve", "join Steve", "/galriza run promote");
            steve = s.server.player("Steve");
            assertTrue(steve.hasPermission("galriza.vip"), "a rejoined player gets the permission too");
            s.run("/galriza run demote");
            // With the permission taken, /vip is answered as an unknown command rather than with a
            // permission message.
            s.expect("[to Steve] Unknown or incomplete command");
            assertFalse(steve.hasPermission("galriza.vip"));
            s.run("op Steve", "/galriza run pardon");
            // unset drops the explicit grant or denial, so the player's operator status decides
            // the result.
            assertTrue(steve.hasPermission("galriza.vip"), "unset leaves the operator default");

            s.run("Steve: /gadgets");
            // The explosion is centred on the player at 0.5, 64, 0.5. The circle of radius 1 with
            // 4 points starts 1 block along x, at 1.5. A connect command goes out as a 16-byte
            // plugin message, while "hi there" on demo:hello is 8 bytes.
            s.expect("[to Steve] coins=5",
                "[velocity Steve] 0.0 1.5 0.0",
                "[explosion] world 0.5 64.0 0.5 power=2.0 fire=false break=false",
                "[command Steve] particle flame 1.5 64.0 0.5 0 0 0 0 1 force",
                "[pathfind Zombie] to 3.0 64.0 3.0 speed 1.5",
                "[resourcepack Steve] https://example.com/pack.zip",
                "[plugin message Steve BungeeCord] 16 bytes",
                "[plugin message Steve demo:hello] 8 bytes",
                "[world] created arena (NETHER, NORMAL, seed 42)", "[to Steve] World 'arena' is ready",
                "[world] unloaded arena", "[to Steve] World 'arena' unloaded");
            assertTrue(steve.getPersistentDataContainer().isEmpty(), "pdc del removed the coins");
            // The data modify values use suffixes: 40s is a short for fire ticks, 4.5f is a float
            // for absorption, and 1b as well as true set the boolean flags.
            assertEquals(10.0, steve.getHealth());
            assertEquals(40, steve.getFireTicks());
            assertEquals(100, steve.getRemainingAir());
            assertEquals(4.5, steve.getAbsorptionAmount());
            assertTrue(steve.isInvulnerable() && steve.isGlowing() && steve.isSilent() && !steve.hasGravity());
        }
    }
}
