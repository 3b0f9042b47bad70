/*
 * Checks execute chains that mix engine parts with vanilla subcommands, run through nillarun once
 * for each executor that as @a selects. Player levels, a killer and a nether position are set
 * before the rally function runs. The say lines then show the stored values, the function
 * conditions and the positions.
 */
package dev.galriza.test;

import org.bukkit.Bukkit;
import org.bukkit.WorldCreator;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

/** Job 9: execute chains with engine parts, run once per executor through nillarun. */
class ExecuteJobTest {

    @Test
    void engineExecutePartsRunPerExecutor(@TempDir Path dir) {
        // Storage paths with [player] are kept per executor, so the store line records 7 under
        // Steve and 3 under Alex, and the following say reads both.
        String rally = """
            #! command rally
            execute as @a run function demo:hello
            execute as @a if function demo:steve run say only Steve passes
            execute as @a if data storage galriza:votes[player] choice run function demo:voted
            execute as @a store result storage galriza:levels[player] level int 1 run function demo:level
            say levels Steve=$(galriza:levels[Steve] level) Alex=$(galriza:levels[Alex] level)
            execute store result storage galriza:mine level int 1 as @s if function demo:steve run function demo:level
            say mine=$(galriza:mine level)
            execute as @a if expr "online() > 1" run say my stored level is $(galriza:levels[player] level)
            execute as getSender[getKiller] at getSender in getSender[getKiller[getWorld]] run function demo:taunt

            #! function hello
            say hello from ${name()}

            #! function steve
            if expr "name() == 'Steve'" {
              return 1
            }
            return fail

            #! function voted
            say I voted $(galriza:votes[player] choice)

            #! function level
            return ${level()}

            #! function taunt
            say ${name()} taunts at ${x()} ${y()} in ${world()}
            """;
        // The vote is stored under the sender's own [player] entry, so only Steve has a choice
        // when rally runs.
        String vote = """
            #! command vote
            #! arg colour text
            data modify storage galriza:votes[player] choice set value "$(colour)"
            """;
        try (Server s = Server.start(dir,
                "pack/data/demo/function/rally.galriza", rally,
                "scripts/vote.galriza", vote,
                "scripts/arena.galriza", "#! command arena\nexecute as @a at @s run function demo:taunt\n")) {
            s.run("join Steve", "join Alex");
            Player steve = s.server.player("Steve"), alex = s.server.player("Alex");
            steve.setLevel(7);
            alex.setLevel(3);
            // Alex becomes Steve's killer and moves to world_nether at 100.5 70 -20.5, away from
            // where his taunt is later placed.
            steve.setKiller(alex);
            s.run("tp Alex world_nether 100.5 70 -20.5", "Steve: /vote red", "Steve: /rally");
            // The taunt takes the executor from Steve's killer, the position from Steve and the
            // world from the killer's world, hence 0.5 64 in world_nether; mine=7 because only
            // Steve passes demo:steve.
            s.expect("[command Steve] say hello from Steve", "[command Alex] say hello from Alex",
                "[command Steve] say only Steve passes",
                "[command Steve] say I voted red",
                "[command Steve] say levels Steve=7 Alex=3", "[command Steve] say mine=7",
                "[command Alex] say Alex taunts at 0.5 64 in world_nether");
            // Alex fails demo:steve and has no vote entry, so neither of those lines runs for him.
            s.expectNo("[command Alex] say only").expectNo("[command Alex] say I voted").expectNo("SEVERE");
            // A command reading [player] storage after the executor changed runs for each executor.
            s.expect("[command Steve] say my stored level is 7", "[command Alex] say my stored level is 3");
            Bukkit.createWorld(new WorldCreator("arena"));
            // In arena, at @s uses each executor's own place: Alex at 1 70 in arena, and Steve
            // still at 0.5 64 in world.
            s.run("tp Alex arena 1 70 2", "/arena");
            s.expect("[command Alex] say Alex taunts at 1 70 in arena", "[command Steve] say Steve taunts at 0.5 64 in world");
        }
    }
}
