/*
 * Runs timers through console and player commands and counts output lines, which accumulate from
 * server start. A datapack function starts a delay, a named and an unnamed repeat, and scheduled
 * functions with append, replace and clear; other scripts stop timers by name or all at once, gate
 * a block with a per-player cooldown, and build a timer id from the player's name.
 */
package dev.galriza.test;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 7: delays, repeating timers and stopping them, scheduled functions, cooldowns. */
class TimersJobTest {

    @Test
    void delaysRepeatingTimersSchedulesAndCooldowns(@TempDir Path dir) {
        String timers = """
            #! command timers
            delay 10t {
              say delayed once
            }
            repeat every 5t beat {
              var inc beats
              say beat ${beats}
            }
            repeat every 4t {
              say other timer
            }
            schedule function demo:ping 20t
            schedule function demo:ping 30t append
            schedule function demo:pong 10t
            schedule function demo:pong 15t replace
            schedule function demo:gone 5t
            schedule clear demo:gone

            #! function ping
            say ping

            #! function pong
            say pong

            #! function gone
            say gone
            """;
        String pulse = """
            #! command pulse
            repeat every 5t pulse_${name()} {
              say pulse
            }
            """;
        String use = """
            #! command use
            if cooldown use 2s {
              say used
            } else {
              say wait
            }
            """;
        try (Server s = Server.start(dir,
                "pack/data/demo/function/timers.galriza", timers,
                "scripts/halt.galriza", "#! command halt\nstop beat\n",
                "scripts/haltall.galriza", "#! command haltall\nstop all\n",
                "scripts/use.galriza", use,
                "scripts/pulse.galriza", pulse,
                "scripts/calm.galriza", "#! command calm\nstop pulse_${name()}\n")) {
            // run adds one tick, so thirteen ticks pass: the 5-tick beat fires twice and the
            // 10-tick delay once.
            s.run("/timers").tick(12);
            s.expect("[command] say delayed once", "[command] say beat 2").expectNo("beat 3");
            s.run("/halt").tick(30);
            s.expectNo("beat 3").expectNo("say gone");
            // ping was scheduled at 20 and 30 ticks with append, so both run; pong's 15-tick
            // replace cancels the 10-tick entry, leaving one run; gone was cleared before it
            // fired.
            assertEquals(2, count(s, "[command] say ping"));
            assertEquals(1, count(s, "[command] say pong"));
            s.run("/haltall");
            long others = count(s, "[command] say other timer");
            // By now over forty ticks have passed, so the 4-tick timer has run well over five
            // times.
            assertTrue(others > 5, "the unnamed timer ran " + others + " times");
            s.tick(20);
            // stop all also stops the unnamed timer, so its count stays the same over twenty more
            // ticks.
            assertEquals(others, count(s, "[command] say other timer"));

            // The cooldown is kept per player: Steve's second use waits, Alex is free, and after
            // forty ticks, two seconds, Steve may use again.
            s.run("join Steve", "join Alex", "Steve: /use", "Steve: /use", "Alex: /use").tick(40).run("Steve: /use");
            assertEquals(2, count(s, "[command Steve] say used"));
            assertEquals(1, count(s, "[command Steve] say wait"));
            assertEquals(1, count(s, "[command Alex] say used"));

            // A timer id with ${...} is one timer per player, and stop finds it by the same id.
            s.run("Steve: /pulse", "Alex: /pulse").tick(6).run("Steve: /calm");
            long steve = count(s, "[command Steve] say pulse"), alex = count(s, "[command Alex] say pulse");
            s.tick(10);
            // Steve's pulse fires once before calm stops it, while Alex's keeps firing every five
            // ticks, twice over the next ten.
            assertEquals(1, steve);
            assertEquals(alex + 2, count(s, "[command Alex] say pulse"));
        }
    }

    /**
     * Counts every output line since start that holds the fragment.
     */
    private static long count(Server s, String fragment) {
        return s.out().stream().filter(l -> l.contains(fragment)).count();
    }
}
