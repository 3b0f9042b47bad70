/*
 * Runs a command script that uses each message and display statement once for one player, then a
 * second script that undoes the nickname and sidebar. The test server records each effect as a
 * tagged line with MiniMessage tags stripped, and the expectations compare those lines.
 */
package dev.galriza.test;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

/** Job 11: messages and display. */
class DisplayJobTest {

    @Test
    void aCommandScriptTalksToThePlayerAndChangesWhatTheySee(@TempDir Path dir) {
        // The argument captain replaces the friend default; level() is 0 for a freshly joined
        // player, and online() counts the one player.
        String welcome = """
            #! command welcome
            #! arg rank text optional default "friend"
            say Welcome ${name()}, $(rank)!
            log info welcomed ${name()}
            log warn ${name()} has no home yet
            mm send @s <gold>Hello <bold>$(rank)</bold>
            mm actionbar @s <green>Level ${level()}
            mm broadcast <yellow>${name()} is here
            tablist @s header "<aqua>Galriza" footer "<gray>${online()} online"
            nick @s [name="<red>Captain",bold]
            sidebar @s title "<gold>Stats" line "Kills: 3" line "Deaths: 1"
            chat @s I am here
            """;
        String farewell = """
            #! command farewell
            nick @s reset
            sidebar @s clear
            """;
        try (Server s = Server.start(dir, "scripts/welcome.galriza", welcome, "scripts/farewell.galriza", farewell)) {
            s.run("join Steve", "Steve: /welcome captain");
            // Header and footer show as one line joined by a bar, and the single nick statement is
            // recorded both as nick and as listname.
            s.expect("[command Steve] say Welcome Steve, captain!",
                "[Galriza] INFO: welcomed Steve",
                "[Galriza] WARNING: Steve has no home yet",
                "[to Steve] Hello captain",
                "[actionbar Steve] Level 0",
                "[broadcast] Steve is here",
                "[tablist Steve] Galriza | 1 online",
                "[nick Steve] Captain", "[listname Steve] Captain",
                "[sidebar Steve] Stats: Kills: 3, Deaths: 1",
                "[chat] Steve: I am here");
            // Reset and clear are recorded as reset and none.
            s.run("Steve: /farewell");
            s.expect("[nick Steve] reset", "[sidebar Steve] none");
        }
    }
}
