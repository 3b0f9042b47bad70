/*
 * Evaluates expressions through one Ctx built on fresh Vars with the console as sender, checking
 * number, text, list and map rules, truthiness, paths, copying on store, cost and depth limits,
 * interpolation and JSON and SNBT round trips. Failures are GalrizaExceptions checked by message
 * fragment; an empty fragment accepts any message.
 */
package dev.galriza.test;

import dev.galriza.lang.Ctx;
import dev.galriza.lang.Expr;
import dev.galriza.lang.GalrizaException;
import dev.galriza.lang.Interp;
import dev.galriza.lang.Json;
import dev.galriza.lang.Nbt;
import dev.galriza.lang.Vars;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The value rules of the language and the expression syntax they rest on. */
class ValueRulesTest {
    /**
     * JUnit makes a new instance for each test method by default, so every test starts with empty
     * variables.
     */
    private final Ctx ctx = new Ctx(new Vars(), "console", null);

    private Object eval(String expression) {
        return ctx.eval(expression);
    }

    private void fails(String expression, String message) {
        GalrizaException e = assertThrows(GalrizaException.class, () -> eval(expression));
        assertTrue(e.getMessage().contains(message), e.getMessage());
    }

    @Test
    void arithmeticKeepsWholeNumbersWholeAndFollowsPrecedence() {
        assertEquals(14L, eval("2 + 3 * 4"));
        assertEquals(20L, eval("(2 + 3) * 4"));
        // Division stays whole when it divides exactly; 7 / 2 has a remainder and gives 3.5.
        assertEquals(2L, eval("6 / 3"));
        assertEquals(3.5, eval("7 / 2"));
        // The remainder takes the sign of the divisor: -7 % 3 is 2, not -1.
        assertEquals(2L, eval("-7 % 3"));
        // A decimal result with no fraction comes back whole, so sqrt(16) is 4L.
        assertEquals(4L, eval("sqrt(16)"));
        assertEquals(-5L, eval("-(2 + 3)"));
        fails("1 / 0", "zero");
        fails("\"x\" - 1", "");
    }

    @Test
    void plusJoinsTextListsAndMaps() {
        assertEquals("a1", eval("\"a\" + 1"));
        assertEquals(List.of(1L, 2L), eval("[1] + [2]"));
        // Joining maps lets the right side win on shared keys, so a becomes 2.
        assertEquals(Map.of("a", 2L, "b", 3L), eval("{a: 1} + {a: 2, b: 3}"));
        assertEquals("abab", eval("repeat(\"ab\", 2)"));
        // format follows Java-style patterns: %3d pads 7 to width three and %% prints a percent
        // sign.
        assertEquals("  7%", eval("format(\"%3d%%\", 7)"));
        // A huge width is refused before any text is built.
        fails("format(\"%50000000d\", 1)", "too large");
    }

    @Test
    void comparisonTruthAndLogic() {
        // Whole numbers and decimals compare by value.
        assertEquals(true, eval("1 == 1.0"));
        assertEquals(true, eval("\"b\" > \"a\""));
        // Empty text, empty list, empty map, zero and null are all false.
        assertEquals(true, eval("!\"\" && ![] && !{} && !0 && !null"));
        // The result is true, not "y", so || gives a boolean rather than an operand.
        assertEquals(true, eval("0 || \"y\""));
        // not binds looser than <, so this is not (1 < 2).
        assertEquals(false, eval("not 1 < 2"));
        assertEquals(true, eval("1 < 2 and 2 < 3"));
        assertEquals(List.of(1L, 2L, 3L), eval("sort([3, 1, 2])"));
    }

    @Test
    void indexingAndPathsReadNullWhenAbsent() {
        // A negative index counts from the end.
        assertEquals(3L, eval("[1, 2, 3][-1]"));
        assertEquals(2L, eval("{a: {b: 2}}.a.b"));
        assertEquals(null, eval("{a: 1}.b"));
        assertEquals(null, eval("[1][5]"));
        Vars vars = ctx.vars;
        // The index 1+1 is evaluated to 2 and stored as the text key "2", with the maps on the way
        // created as needed.
        vars.set(ctx, Expr.parsePath("a.b[1+1]"), 7L);
        assertEquals(Map.of("b", Map.of("2", 7L)), vars.get(ctx, Expr.parsePath("a")));
        assertEquals(7L, eval("a.b[\"2\"]"));
    }

    @Test
    void storedValuesAreCopies() {
        List<Object> list = new java.util.ArrayList<>(List.of(1L));
        ctx.vars.set(ctx, Expr.parsePath("l"), list);
        list.add(2L);
        // The variable holds a copy made at set time, so later changes to the Java list are not
        // seen.
        assertEquals(List.of(1L), eval("l"));
    }

    @Test
    void runawayAndDeepExpressionsStop() {
        // A cost limit stops the work before all 300000 items are mapped.
        fails("map(range(300000), it)", "too expensive");
        // 150 nested parentheses exceed the depth limit.
        fails("(".repeat(150) + "1" + ")".repeat(150), "nested too deeply");
        fails("nosuch(1)", "nosuch");
        fails("1 +", "");
    }

    @Test
    void interpolationFillsEveryExpression() {
        assertTrue(Interp.hasInterpolation("a ${1} b"));
        assertEquals("a 2 b [1,2]", Interp.expand("a ${1 + 1} b ${[1, 2]}", ctx));
        // Spaces after ${ are allowed, and braces inside the expression do not end it.
        assertEquals("x=1", Interp.expand("x=${ {x: 1}.x }", ctx));
        assertThrows(GalrizaException.class, () -> Interp.expand("a ${1 + ", ctx));
    }

    @Test
    void jsonAndSnbtRoundTrip() {
        Object v = Json.parse("{\"a\": [1, 2.5, \"t\", true, null], \"b\": {}}");
        // Both pretty and compact writing parse back to an equal value.
        assertEquals(v, Json.parse(Json.pretty(v)));
        assertEquals(v, Json.parse(Json.write(v)));
        assertThrows(GalrizaException.class, () -> Json.parse("{\"a\": }"));
        Object n = Nbt.parse("{type:\"minecraft:chest\",title:{text:\"Menu\"},rows:3,flag:1b,list:[1,2]}");
        // SNBT keys may be unquoted, and whole numbers, byte values such as 1b included, read as
        // Long.
        assertEquals(Map.of("type", "minecraft:chest", "title", Map.of("text", "Menu"), "rows", 3L, "flag", 1L,
            "list", List.of(1L, 2L)), n);
        assertEquals(n, Nbt.parse(Nbt.snbt(n)));
    }
}
