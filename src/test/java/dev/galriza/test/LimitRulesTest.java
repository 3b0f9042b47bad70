/*
 * Checks the config.properties limits on timers, loop iterations and function depth, and checks
 * that variables reach vars.json only through autosave. It also shows that a function calling
 * itself as its last line escapes the depth limit, and that chat text placed into commands is not
 * expanded again.
 */
package dev.galriza.test;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The limits and settings of config.properties, and text that is expanded once only. */
class LimitRulesTest {

    @Test
    void configuredLimitsStopScriptsAndAutosaveSaves(@TempDir Path dir) {
        String config = """
            limits.max-loop-iterations=5
            limits.max-timers=1
            limits.max-depth=3
            vars.autosave-seconds=1
            """;
        String limits = """
            #! command limits
            var set saved 1
            repeat every 5s a {
              say a
            }
            repeat every 5s b {
              say b
            }
            """;
        // The endless while loop is cut off once its 5 iterations are used, and the error points
        // at the while line.
        String loop = "#! command loop\nwhile expr \"true\" {\n  var inc n\n}\n";
        // The self-call sits inside an if block rather than being the script's last line, so each
        // call nests until depth 3 is reached.
        String deep = "#! command deep\nif expr \"true\" {\n  function galriza:deep\n}\n";
        try (Server s = Server.start(dir, "config.properties", config, "scripts/limits.galriza", limits,
                "scripts/loop.galriza", loop, "scripts/deep.galriza", deep)) {
            s.run("/limits", "/loop", "/deep", "/limits");
            s.expect("limits:6: too many timers (1)", "loop:2: loop stopped after 5 iterations",
                "function depth limit (3) reached");
            s.expectNo("limits:3: too many timers");
            // A variable was set, yet no file exists before any tick, so the file that appears
            // later comes from autosave and not from var set.
            assertFalse(Files.exists(s.file("vars.json")));
            // 20 ticks make one second at 20 ticks per second, which matches
            // vars.autosave-seconds=1.
            s.tick(20);
            assertTrue(s.read("vars.json").contains("\"saved\": 1"));
        }
    }

    @Test
    void aFunctionCallingItselfAsItsLastLineRunsFlatPastTheDepthLimit(@TempDir Path dir) {
        // 3000 self-calls go far past any nesting limit. The test passes only if a call on the
        // function's last line runs in a loop, and no SEVERE error may appear.
        String count = "var inc n\nexecute if expr \"n < 3000\" run function demo:count\n";
        String start = "#! command countup\nfunction demo:count\nsay counted ${n}\n";
        try (Server s = Server.start(dir, "pack/data/demo/function/count.galriza", count,
                "scripts/countup.galriza", start)) {
            s.run("/countup");
            s.expect("[command] say counted 3000").expectNo("SEVERE");
        }
    }

    @Test
    void textFromPlayersIsNotEvaluatedAgain(@TempDir Path dir) {
        String echo = """
            #! event chat
            mm broadcast <gray>${event.message}
            sudo @s say ${event.message}
            """;
        try (Server s = Server.start(dir, "scripts/echo.galriza", echo)) {
            // The message contains ${6*7}, but the broadcast and the sudo command both keep it as
            // typed rather than printing 42.
            s.run("join Steve", "Steve: 6*7 is ${6*7}");
            s.expect("[broadcast] 6*7 is ${6*7}", "[command Steve] say 6*7 is ${6*7}");
            // An unclosed ${ must also pass through as plain text, without a parse error.
            s.run("Steve: it costs ${5");
            s.expect("[broadcast] it costs ${5");
        }
    }
}
