/*
 * Tests two parsing helpers directly, without a server: tick durations with units and their
 * formatting, and the value matching used by event filters.
 */
package dev.galriza.test;

import dev.galriza.lang.Dur;
import dev.galriza.lang.GalrizaException;
import dev.galriza.script.Match;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Durations of timers and the value matching of event filters. */
class DurMatchRulesTest {

    @Test
    void durationsCombineUnitsAndRefuseNonsense() {
        assertEquals(30, Dur.parseTicks("30"));
        // 1m30s is 90 seconds at 20 ticks each, so 1800; 0.5s is 10 ticks, and 1d is 86400
        // seconds, so 1728000 ticks.
        assertEquals(1800, Dur.parseTicks("1m30s"));
        assertEquals(10, Dur.parseTicks("0.5s"));
        assertEquals(1_728_000, Dur.parseTicks("1d"));
        // Empty, negative, unknown-unit, unit-only and doubly dotted inputs must all throw.
        for (String bad : new String[] {"", "-1", "5x", "s", "1.2.3"})
            assertThrows(GalrizaException.class, () -> Dur.parseTicks(bad), bad);
        // 1200 ticks format as whole minutes and seconds, while 30, under a second, stays in
        // ticks.
        assertEquals("1m0s", Dur.format(1200));
        assertEquals("30t", Dur.format(30));
    }

    @Test
    void matchingTakesAlternativesGlobsRangesAndIgnoresTheNamespace() {
        // The minecraft: namespace and letter case are ignored, | separates alternatives, and * is
        // a wildcard.
        assertTrue(Match.matches("minecraft:stone", "STONE"));
        assertTrue(Match.matches("minecraft:diamond_sword", "dirt|*_sword"));
        // Ranges include both ends and may leave one end open, for whole and decimal numbers
        // alike; 6 falls outside 1..5.
        assertTrue(Match.matches(5L, "1..5"));
        assertTrue(Match.matches(2.5, "..3"));
        assertFalse(Match.matches(6L, "1..5"));
        assertTrue(Match.matches(true, "TRUE"));
        assertTrue(Match.matches(null, "null"));
        // A pattern must match the whole value, so stone does not match stone_bricks, and the
        // empty alternative in b||c does not match a.
        assertFalse(Match.matches("stone", "stone_bricks"));
        assertFalse(Match.matches("a", "b||c"));
    }
}
