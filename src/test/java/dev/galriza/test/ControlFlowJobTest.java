/*
 * Runs one function file that uses each control-flow statement of the script language and checks
 * its say lines, in order, on the test server. The file also defines subfunctions in #! function
 * sections, which the main part calls directly, through a tag file and as if/unless conditions. A
 * plain script is called with arguments as well.
 */
package dev.galriza.test;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

/** Job 6: control flow, function calls with arguments, function tags, macro lines and function sections. */
class ControlFlowJobTest {

    @Test
    void blocksLoopsReturnsCallsTagsMacrosAndSections(@TempDir Path dir) {
        // Trace: the while loop counts k to 1, 2, 3 and breaks at 3, which the last say reports;
        // repeat 2 counts r from 0, so it prints 0 and 1 and never 2.
        String flow = """
            #! command flow
            for i 1 to 3 {
              if expr "i % 2 == 0" {
                say ${i} is even
              } else {
                say ${i} is odd
              }
            }
            var set k 0
            while expr "k < 10" {
              var inc k
              if expr "k == 3" {
                break
              }
            }
            repeat 2 as r {
              say repeat ${r}
            }
            foreach w in split("red,blue", ",") {
              say colour ${w}
            }
            if function demo:yes unless function demo:no unless function demo:failed {
              say the function tests pass
            }
            function demo:greet {who:Steve, n:2}
            data merge storage galriza:guest {who:"Alex", n:5}
            function demo:greet with storage galriza:guest
            function #demo:checks
            call helper one "two words"
            say loops ended at k=${k}
            return
            say not reached

            #! function yes
            return 7

            #! function no
            return fail

            #! function failed
            return run scoreboard players get #nobody galriza

            #! function greet
            $say hello $(who) x$(n)

            #! function tagged
            return run say tagged function ran
            """;
        // The checks tag lists yes and tagged, and only tagged prints; the if line passes because
        // yes returns 7 while no returns fail and failed's read of an unset score holder counts as
        // failing.
        try (Server s = Server.start(dir,
                "pack/data/demo/function/flow.galriza", flow,
                "pack/data/demo/tags/function/checks.json", "{\"values\": [\"demo:yes\", \"demo:tagged\"]}",
                "scripts/helper.galriza", "say helper got ${argc} args, the last is ${args[1]}\n")) {
            // greet is a macro line starting with $, filled once from the inline compound and once
            // from galriza:guest storage; helper gets two arguments because the quoted words stay
            // one, and args[1] is the second.
            s.run("/flow");
            s.expect("[command] say 1 is odd", "[command] say 2 is even", "[command] say 3 is odd",
                "[command] say repeat 0", "[command] say repeat 1",
                "[command] say colour red", "[command] say colour blue",
                "[command] say the function tests pass",
                "[command] say hello Steve x2", "[command] say hello Alex x5",
                "[command] say tagged function ran",
                "[command] say helper got 2 args, the last is two words",
                "[command] say loops ended at k=3");
            // The early return must stop the last say, and none of these calls may log a SEVERE
            // line.
            s.expectNo("not reached").expectNo("repeat 2").expectNo("SEVERE");
        }
    }
}
