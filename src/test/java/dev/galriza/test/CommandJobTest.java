/*
 * Checks script commands declared two ways, by #! header lines in a script and by JSON files under
 * a data pack's commands folder. It covers typed arguments, defaults, aliases, subcommands,
 * permission checks, error replies and tab completion. Input goes through the test server's run
 * method and is compared with its recorded output.
 */
package dev.galriza.test;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 3: script commands from #! headers and from commands/*.json files. */
class CommandJobTest {

    @Test
    void scriptCommandsBindTheirArgumentsCheckPermissionsAndComplete(@TempDir Path dir) {
        // Trace for Alex's call: PVP matches the choice as pvp, amount 3 doubles to x6, yes reads
        // as true, and the greedy note takes the rest, have fun.
        String kit = """
            #! command kit
            #! alias kits
            #! permission demo.kit
            #! description Hands out a kit
            #! arg target player
            #! arg kind choice(starter|pvp)
            #! arg amount int optional default "1"
            #! arg loud bool optional default "off"
            #! arg note greedy optional default "enjoy"
            say ${arg.kind} x${arg.amount * 2} for $(target) loud=${arg.loud}: $(note)
            """;
        // The place argument has no type; its completions merge the listed values with world
        // names, and when it is left out it becomes spawn, so /aim @p 1.25 prints 1.75 to spawn.
        String aim = """
            {"aliases": ["point"], "arguments": [
              {"name": "who", "type": "selector"},
              {"name": "speed", "type": "number"},
              {"name": "place", "suggestions": ["north", "south"], "suggest_from": "worlds", "default": "spawn"}],
             "run": ["say $(who) at ${arg.speed + 0.5} to $(place)"]}
            """;
        // The whole command needs demo.team; join reads the words after it as arg.rest, and leave
        // runs the demo:leave function file.
        String team = """
            {"permission": "demo.team", "subcommands": {
              "join": {"run": ["say joins ${arg.rest}"]},
              "leave": {"function": "demo:leave"}}}
            """;
        try (Server s = Server.start(dir,
                "scripts/kit.galriza", kit,
                "pack/data/demo/commands/aim.json", aim,
                "pack/data/demo/commands/team.json", team,
                "pack/data/demo/function/leave.galriza", "say left the team\n")) {
            // Steve has neither op nor demo.kit, so his first /kit is refused, while the console's
            // /kits call fills in amount 1 (x2), loud false and note enjoy.
            s.run("join Steve", "join Alex", "op Alex",
                "Steve: /kit Steve starter",
                "Alex: /kit Steve PVP 3 yes have fun",
                "/kits Alex starter",
                "/point @a 2 world_nether", "/aim @p 1.25",
                "/team join red", "/team leave");
            s.expect("[to Steve] Unknown or incomplete command",
                "[command Alex] say pvp x6 for Steve loud=true: have fun",
                "[command] say starter x2 for Alex loud=false: enjoy",
                "[command] say @a at 2.5 to world_nether", "[command] say @p at 1.75 to spawn",
                "[command] say joins red", "[command] say left the team");

            Player steve = s.server.player("Steve");
            // With the permission granted, Steve gets past the check to argument parsing, where
            // lots fails the int type; the reply ends with the usage, optional arguments in square
            // brackets.
            steve.addAttachment(s.server.plugin()).setPermission("demo.kit", true);
            s.run("Steve: /kit Alex pvp lots");
            s.expect("[to Steve] 'lots' is not a whole number (amount). Usage: /kit <target> <starter|pvp> [amount] [loud] [note]");

            List<Component> told = new ArrayList<>();
            // A sender that collects what it is told shows that a choice outside starter|pvp
            // produces exactly one message, coloured red.
            Bukkit.dispatchCommand(Bukkit.createCommandSender(told::add), "kit Alex nuke");
            assertEquals(1, told.size());
            assertEquals(NamedTextColor.RED, told.get(0).color());

            // A trailing space asks for the next argument: online player names for the target, pvp
            // for the prefix p, world names with the listed places, and for Alex's team the
            // subcommand names.
            s.run("complete Steve kit ", "complete Steve kit Alex p", "complete Steve aim @a 2 ", "complete Alex team ",
                "complete Steve team ");
            s.expect("[complete Steve] Steve, Alex", "[complete Steve] pvp",
                "[complete Steve] north, south, world, world_nether, world_the_end", "[complete Alex] join, leave");
            // This only checks that some completion reply reached Steve.
            assertTrue(s.out().contains("[complete Steve]"));
        }
    }
}
