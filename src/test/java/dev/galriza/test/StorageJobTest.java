/*
 * Runs one command script that writes scores and galriza: storage, reads storage back through
 * $(...) macros and an execute store, then checks both the chat output and the main scoreboard.
 * Objectives named in score commands are created on first use unless one already exists, as deaths
 * does from the setup script.
 */
package dev.galriza.test;

import org.bukkit.Bukkit;
import org.bukkit.scoreboard.Scoreboard;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Job 8: scores, objectives created before use, galriza: storage, storage macros and stores. */
class StorageJobTest {

    @Test
    void scoresObjectivesStorageMacrosAndStores(@TempDir Path dir) {
        String stats = """
            #! command stats
            #! objective kills
            score @s kills add 3
            score @s add 2
            scoreboard players set @s coins 10
            scoreboard players add @s deaths 1
            scoreboard players enable @s vote
            data merge storage galriza:stats {games: 1, best: {name: "Steve"}, log: []}
            data modify storage galriza:stats games set value 4
            data modify storage galriza:stats log append value "won"
            data modify storage galriza:stats[player] wins set value 2
            data get storage galriza:stats best.name
            say best=$(galriza:stats best.name) games=$(galriza:stats games) wins=$(galriza:stats[player] wins)
            execute store result storage galriza:stats kills int 1 run scoreboard players get @s kills
            data remove storage galriza:stats games
            say stored=$(galriza:stats kills) log=$(galriza:stats log)
            if data storage galriza:stats games {
              say games is still there
            }
            """;
        try (Server s = Server.start(dir,
                "scripts/stats.galriza", stats,
                "scripts/setup.galriza", "scoreboard objectives add deaths deathCount\n")) {
            s.run("join Steve", "Steve: /stats");
            // data get on galriza storage answers the sender with the stored value in quotes,
            // while $(...) inserts the bare value.
            s.expect("[to Steve] Storage galriza:stats at best.name: \"Steve\"",
                "[command Steve] say best=Steve games=4 wins=2",
                "[command Steve] say stored=3 log=[\"won\"]");
            // games was removed before the if data line, so that block must not run, and no error
            // may be logged.
            s.expectNo("games is still there").expectNo("SEVERE");
            Scoreboard board = Bukkit.getScoreboardManager().getMainScoreboard();
            assertEquals(3, board.getObjective("kills").getScore("Steve").getScore());
            // score @s add 2 names no objective, so the points land in the galriza objective.
            assertEquals(2, board.getObjective("galriza").getScore("Steve").getScore());
            assertEquals(10, board.getObjective("coins").getScore("Steve").getScore());
            // coins was never declared and is created with the dummy criterion; deaths keeps the
            // deathCount set by the setup script rather than being replaced.
            assertEquals("dummy", board.getObjective("coins").getTrackedCriteria().getName());
            assertEquals("deathCount", board.getObjective("deaths").getTrackedCriteria().getName());
            // scoreboard players enable makes vote a trigger objective.
            assertEquals("trigger", board.getObjective("vote").getTrackedCriteria().getName());
        }
    }
}
