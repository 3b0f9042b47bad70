/*
 * Checks the admin command end to end on a test server that holds a command script with an alias
 * and an optional argument, a join event script and a 20-tick timer script. It compares listing,
 * event names, running, tracing and reloading against the server's recorded output, in call order.
 * It then edits files on disk to see what a reload picks up.
 */
package dev.galriza.test;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Job 2: the /galriza admin command (list, events, run, trace, reload). */
class AdminJobTest {

    @Test
    void listEventsRunTraceAndReload(@TempDir Path dir) {
        // The optional who argument defaults to world, which is what a run without an argument
        // prints.
        String hello = """
            #! command hello
            #! alias hi
            #! arg who text optional default "world"
            say Hello $(who)!
            """;
        try (Server s = Server.start(dir,
                "scripts/hello.galriza", hello,
                "scripts/greet.galriza", "#! event join\nsay welcome\n",
                "scripts/beat.galriza", "#! tick 20\nvar inc beats\n")) {
            // The last input comes from the player Steve, who gets the unknown-command reply
            // instead of the list.
            s.run("/galriza list", "/galriza events", "join Steve", "Steve: /galriza list");
            s.expect("Scripts:", "hello  /hello (hi)", "greet  events: join", "beat  every 20t",
                "[to CONSOLE] Events: join, quit, death, kill, respawn, chat, breakBlock",
                "[to Steve] Unknown or incomplete command");

            // Only the run between the two trace toggles, the one with no argument, is written to
            // trace.txt, so the file holds a single line with the default world.
            s.run("/galriza run hello Alex", "/galriza trace", "/galriza run hello", "/galriza trace",
                "/galriza run hello Bea");
            s.expect("[command] say Hello Alex!", "Command trace ON", "Command trace off",
                "[command] say Hello Bea!");
            assertEquals("say Hello world!\n", s.read("trace.txt"));

            // The edited text, the new script with an unclosed block and the config change all
            // land before the reload, which reports the compile error as name:line and lets the
            // existing /hi alias run the new text.
            s.write("scripts/hello.galriza", hello.replace("say Hello $(who)!", "say Hi $(who)\nconsole say done"));
            s.write("scripts/broken.galriza", "if expr \"1\" {\n");
            s.write("config.properties", "console.enabled=false\n");
            s.run("/galriza reload", "/hi Zed");
            s.expect("[to CONSOLE] Reloaded 3 script(s), 1 with errors (see console). New /commands need a restart.",
                "broken.galriza -> broken:1: the block opened here is never closed",
                "[command] say Hi Zed",
                "console is disabled (console.enabled=false in plugins/Galriza/config.properties)");
            // With the console turned off, the console line prints only the disabled notice and
            // never its say text.
            s.expectNo("say done");
        }
    }
}
