/*
 * Checks the script front end piece by piece with no server. Parser.parse turns a named text into
 * a Script, or throws a ScriptException holding every error found; Parser.single sorts one line
 * into a statement kind. Tokenizer splits lines into words, Bracket reads option groups inside
 * square brackets, and ArgSpec parses argument declarations and binds console words to typed
 * values. Every assertion is on returned data or on a thrown exception, so the tests need no order
 * between them.
 */
package dev.galriza.test;

import dev.galriza.lang.GalrizaException;
import dev.galriza.script.ArgSpec;
import dev.galriza.script.Bracket;
import dev.galriza.script.Parser;
import dev.galriza.script.Script;
import dev.galriza.script.ScriptException;
import dev.galriza.script.Stmt;
import dev.galriza.script.Tokenizer;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The parser, its tokens and option groups, and command arguments. */
class ScriptRulesTest {

    /**
     * Parse errors are gathered into a list rather than thrown one at a time; each entry reads
     * name:line: message, with "t" as the name here.
     */
    private static List<String> errors(String text) {
        return assertThrows(ScriptException.class, () -> Parser.parse("t", text)).errors;
    }

    @Test
    void mistakesAreReportedWithTheirLines() {
        assertEquals(List.of("t:2: unknown header '#! bogus'"), errors("say hi\n#! bogus\n"));
        // An unclosed block is reported at the line that opened it, not at the end of the text.
        assertEquals(List.of("t:1: the block opened here is never closed with '}'"), errors("if expr \"1\" {\nsay\n"));
        assertEquals(List.of("t:1: '}' without an open block"), errors("}\n"));
        assertTrue(errors("while {\n}\n").get(0).startsWith("t:1: while needs a condition"));
        assertTrue(errors("repeat 3\n").get(0).startsWith("t:1: 'repeat' opens a block"));
        assertTrue(errors("#! arg n lots\n").get(0).contains("unknown type"));
        assertTrue(errors("#! event nosuch\n").get(0).contains("unknown event 'nosuch'"));
        assertTrue(errors("#! tick soon\n").get(0).contains("Bad duration"));
        // Both the unknown header and the second problem inside the block are listed, so parsing
        // carries on past the first error.
        assertEquals(2, errors("#! bogus\nrepeat 1 {\n#! load\n}\n").size());
    }

    @Test
    void blocksKeepTheirElseAndSectionsBecomeFunctions() {
        // The #! function header ends the main body and starts a new function named in the
        // script's namespace, so demo:main yields demo:helper.
        Script s = Parser.parse("demo:main", "if expr \"x\" {\n say a\n} else {\n say b\n}\n#! function helper\nsay c\n");
        Stmt.If i = assertInstanceOf(Stmt.If.class, s.body.get(0));
        assertEquals(List.of("say a"), i.then().stream().map(x -> ((Stmt.Vanilla) x).text()).toList());
        assertEquals(List.of("say b"), i.otherwise().stream().map(x -> ((Stmt.Vanilla) x).text()).toList());
        assertEquals(List.of("demo:main", "demo:helper"), s.all().stream().map(x -> x.name).toList());
    }

    @Test
    void engineWordsAreTheEnginesAndTheRestIsMinecraft() {
        // The same first word is sorted by what follows: a bare stop stays a game command, while
        // stop with a name is handled by the engine.
        assertInstanceOf(Stmt.Vanilla.class, Parser.single("stop", "t"));
        assertInstanceOf(Stmt.Ours.class, Parser.single("stop spin", "t"));
        // Function and data lines are kept as game commands unless they name the galriza
        // namespace; data modify on an entity becomes a Shim instead.
        assertInstanceOf(Stmt.Vanilla.class, Parser.single("function minecraft:other", "t"));
        assertInstanceOf(Stmt.Ours.class, Parser.single("function galriza:mine {a:1}", "t"));
        assertInstanceOf(Stmt.Vanilla.class, Parser.single("data get entity @s Health", "t"));
        assertInstanceOf(Stmt.Ours.class, Parser.single("data get storage galriza:x a", "t"));
        assertInstanceOf(Stmt.Shim.class, Parser.single("data modify entity @s Health set value 5", "t"));
        assertInstanceOf(Stmt.Vanilla.class, Parser.single("recipe give @s *", "t"));
        assertInstanceOf(Stmt.Vanilla.class, Parser.single("execute as @a run say hi", "t"));
        // A $(galriza:...) read inside the run tail is enough to make the whole execute an Exec.
        assertInstanceOf(Stmt.Exec.class, Parser.single("execute as @a run say $(galriza:s[player] n)", "t"));
        assertInstanceOf(Stmt.Macro.class, Parser.single("$say $(x)", "t"));
        // The execute is split into parts in clause order, and the part after run stays an
        // ordinary game command.
        Stmt.Exec e = assertInstanceOf(Stmt.Exec.class,
            Parser.single("execute as getSender[getName] if function galriza:f store result storage galriza:s n int 1 run say hi", "t"));
        assertEquals(List.of(Stmt.Part.Sub.class, Stmt.Part.Test.class, Stmt.Part.Store.class),
            e.parts().stream().map(Object::getClass).toList());
        assertInstanceOf(Stmt.Vanilla.class, e.tail());
    }

    @Test
    void tokensKeepQuotesAndBracketsTogether() {
        // Quotes stay on their token, and spaces inside brackets, braces or ${...} do not split;
        // the lone apostrophe in it's opens no quote.
        assertEquals(List.of("a", "\"b c\"", "x[1, 2]", "${a + b}", "{k: \"v w\"}", "it's"),
            Tokenizer.split("a \"b c\" x[1, 2] ${a + b} {k: \"v w\"} it's"));
        // unquote drops the outer quotes and turns each escaped quote back into a plain one.
        assertEquals("say \"hi\"", Tokenizer.unquote("\"say \\\"hi\\\"\""));
        // Only commas outside brackets and quotes split, and spaces around each piece are trimmed.
        assertEquals(List.of("a", "b[c,d]", "\"e,f\""), Tokenizer.splitTop("a, b[c,d], \"e,f\"", ','));
        assertThrows(GalrizaException.class, () -> Tokenizer.split("say \"open"));
        assertThrows(GalrizaException.class, () -> Tokenizer.split("x[1"));
    }

    @Test
    void optionGroupsReadBothSeparatorsAndFlags() {
        // Keys take = or :, a quoted value may hold the separator, and a bare word is a flag.
        Bracket.Opts o = Bracket.parse("radius=2, to:1 2 3, name=\"a,b\", fire, on_open=say x");
        assertEquals("2", o.raw("radius"));
        // text keeps inner spaces, so "to:1 2 3" reads back as one value.
        assertEquals("1 2 3", o.text("to"));
        assertEquals("a,b", o.text("name"));
        assertTrue(o.flag("fire"));
        // The key was written on_open, so underscores are dropped when keys are matched.
        assertTrue(o.has("onopen"));
        // only throws because the group has keys outside the listed ones, such as name, fire and
        // on_open.
        assertThrows(GalrizaException.class, () -> o.only("shape", "radius", "to"));
        assertEquals(List.of("circle", "radius=2"), List.of(Bracket.head("circle[radius=2]")));
        // Tags nest in option order, color outside and bold inside.
        assertEquals("<gold><bold>Hi</bold></gold>", Bracket.styled("Hi", Bracket.parse("color=gold,bold")));
    }

    @Test
    void argumentsBindTypedValuesAndRefuseWithTheUsage() {
        // amount has its default written as text; bind turns it into the whole number 1.
        List<ArgSpec> specs = List.of(ArgSpec.parse("who player"), ArgSpec.parse("amount int default \"1\""),
            ArgSpec.parse("mode choice(fast|slow) optional"));
        // A missing optional argument without a default is left out of the map rather than bound
        // to null.
        assertEquals(Map.of("who", "Steve", "amount", 1L), ArgSpec.bind("give", specs, List.of("Steve")));
        // Choices match regardless of case and are bound in the case of their declaration.
        assertEquals(Map.of("who", "Steve", "amount", 5L, "mode", "fast"),
            ArgSpec.bind("give", specs, List.of("Steve", "5", "FAST")));
        // Missing required words, a non-number for an int, an unknown choice and a leftover word
        // all fail with the same usage line, where required arguments show in angle brackets and a
        // choice lists its options.
        for (List<String> bad : List.of(List.<String>of(), List.of("Steve", "x"), List.of("Steve", "1", "medium"),
                List.of("Steve", "1", "fast", "extra"))) {
            GalrizaException e = assertThrows(GalrizaException.class, () -> ArgSpec.bind("give", specs, bad));
            assertTrue(e.getMessage().endsWith("Usage: /give <who> [amount] [fast|slow]"), e.getMessage());
        }
        List<ArgSpec> greedy = List.of(ArgSpec.parse("target text"), ArgSpec.parse("message greedy"));
        // The greedy argument takes every remaining word and joins them with single spaces.
        assertEquals(Map.of("target", "a", "message", "b c d"), ArgSpec.bind("msg", greedy, List.of("a", "b", "c", "d")));
    }
}
