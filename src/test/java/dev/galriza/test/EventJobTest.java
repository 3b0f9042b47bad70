/*
 * Drives a test server through joins, chat, commands, block placing and breaking, and damage while
 * event scripts and one events JSON file listen. It checks what each script saw and how it
 * cancelled or changed the event. Events are named by short name or by event class name, with
 * filters and priorities taken from the header or the JSON.
 */
package dev.galriza.test;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/** Job 4: event scripts, events/*.json files, event fields, cancelling and rewriting events. */
class EventJobTest {

    @Test
    void eventScriptsSeeTheEventAndCanCancelOrChangeIt(@TempDir Path dir) {
        // Only a message equal to hello is rewritten, so hello there goes through unchanged.
        String chat = """
            #! event chat
            if expr "event.message == 'hello'" {
              event set message hi everyone
            }
            """;
        String spawn = """
            #! event command
            if expr "event.command == '/spawn'" {
              cancel
            }
            """;
        // The filter limits this to diamond_block breaks, and lowest priority cancels the event
        // before the ignorecancelled script below is reached.
        String protect = """
            {"event": "breakBlock[block=diamond_block]", "priority": "lowest",
             "run": ["event cancel", "say ${event.player} may not break ${event.block} at ${event.x} ${event.y} ${event.z}"]}
            """;
        try (Server s = Server.start(dir,
                "scripts/welcome.galriza", "#! event join\nsay welcome ${event.player} to the ${event.name}\n",
                "scripts/chat.galriza", chat,
                "scripts/spawn.galriza", spawn,
                "scripts/broke.galriza", "#! event BlockBreakEvent\n#! ignorecancelled\nsay ${event.player} broke a block\n",
                "pack/data/demo/events/protect.json", protect,
                "scripts/hurt.galriza", "#! event takeDamage\nif expr \"event.amount == 6\" {\n  event set amount 1\n}\n",
                "scripts/death.galriza", "#! event death\nsay ${event.player} was killed by ${event.killer}\n")) {
            s.run("join Steve", "Steve: hello", "Steve: hello there", "Steve: /spawn", "Steve: /home",
                "place Steve 0 64 0 diamond_block", "break Steve 0 64 0",
                "place Steve 1 64 0 stone", "break Steve 1 64 0", "join Alex", "damage Steve 6", "damage Steve 30 Alex");
            s.expect("[command Steve] say welcome Steve to the join",
                "[chat] Steve: hi everyone", "[chat] Steve: hello there", "[command Steve] home",
                "[command Steve] say Steve may not break minecraft:diamond_block at 0 64 0",
                "[command Steve] say Steve broke a block", "[damage Steve] health 19.0", "say Steve was killed by Alex");
            // The cancelled /spawn never runs, and the original hello never reaches chat.
            s.expectNo("[command Steve] spawn");
            assertFalse(s.out().contains("[chat] Steve: hello"));
            // Only the stone break counts, because the diamond break was cancelled first; the
            // diamond block stays and the stone turns to air.
            assertEquals(1, s.out().stream().filter(l -> l.contains("broke a block")).count());
            assertEquals(Material.DIAMOND_BLOCK, s.server.world("world").getBlockAt(0, 64, 0).getType());
            assertEquals(Material.AIR, s.server.world("world").getBlockAt(1, 64, 0).getType());
        }
    }
}
