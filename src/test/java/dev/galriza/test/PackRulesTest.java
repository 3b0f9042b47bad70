/*
 * Loads packs from in-memory maps of path to text, without a server, and checks that each bad file
 * adds one error naming its path while the good files still load. The last test uses a real server
 * to show that a recipe rejected at registration is logged and the remaining recipes and scripts
 * still work.
 */
package dev.galriza.test;

import dev.galriza.script.Pack;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Pack loading: each bad file is an error naming it, and the other files still load. */
class PackRulesTest {

    /**
     * Arguments come in path and text pairs; an odd count makes pathsAndTexts[i + 1] throw. The
     * TreeMap hands the files to Pack.load sorted by path, whatever order they were written in.
     */
    private static Pack load(String... pathsAndTexts) {
        Map<String, String> files = new TreeMap<>();
        for (int i = 0; i < pathsAndTexts.length; i += 2) files.put(pathsAndTexts[i], pathsAndTexts[i + 1]);
        return Pack.load(files);
    }

    /**
     * The failure message lists every error, so a mismatch shows what was reported instead.
     */
    private static void hasError(Pack p, String fragment) {
        assertTrue(p.errors.stream().anyMatch(e -> e.contains(fragment)), fragment + " not in " + p.errors);
    }

    @Test
    void badJsonFilesAreSkippedWithTheirReason() {
        Pack p = load(
            "data/demo/function/ok.mcfunction", "say ok",
            "data/demo/commands/broken.json", "{\"name\": ",
            "data/demo/commands/typo.json", "{\"nmae\": \"x\", \"function\": \"demo:ok\"}",
            "data/demo/commands/choice.json", "{\"arguments\": [{\"name\": \"a\", \"type\": \"colour\"}], \"function\": \"demo:ok\"}",
            "data/demo/events/nosuch.json", "{\"event\": \"nosuch\", \"function\": \"demo:ok\"}",
            "data/demo/commands/badrun.json", "{\"run\": [\"if expr \\\"x\\\"\"]}",
            "data/demo/tags/function/load.json", "{\"values\": [42]}",
            "data/demo/recipes/r.json", "{\"type\": \"minecraft:crafting_shaped\", \"pattern\": [\"AB\"], \"key\": {\"A\": \"minecraft:stick\"}, \"result\": \"minecraft:stone\"}",
            "data/demo/items/gem.json", "[1]");
        // Only the mcfunction becomes a script. Each of the other eight files must add exactly one
        // error, so the count of 8 also rules out a file adding two or none.
        assertEquals(List.of("demo:ok"), List.copyOf(p.scripts.keySet()));
        hasError(p, "data/demo/commands/broken.json: Bad JSON");
        hasError(p, "data/demo/commands/typo.json: unknown key \"nmae\" in a command file");
        hasError(p, "data/demo/commands/choice.json: argument \"a\": unknown type \"colour\"");
        hasError(p, "data/demo/events/nosuch.json: unknown event \"nosuch\"");
        hasError(p, "data/demo/commands/badrun.json: line 2: 'if' opens a block");
        hasError(p, "data/demo/tags/function/load.json: each value must be a function id");
        // The pattern "AB" uses B, but the key defines only A.
        hasError(p, "data/demo/recipes/r.json: the pattern uses 'B' but \"key\" has no \"B\"");
        hasError(p, "data/demo/items/gem.json: the file must contain a JSON object");
        assertEquals(8, p.errors.size(), p.errors.toString());
    }

    @Test
    void referencesAndNamesMustResolve() {
        // hello.galriza at the root and function/hello.mcfunction both map to the name hello,
        // which gives the duplicate error. function other:fine adds no error, and the total of 4
        // confirms it.
        Pack p = load(
            "hello.galriza", "say hi\nfunction galriza:missing\nfunction #galriza:nosuch\nfunction other:fine",
            "function/hello.mcfunction", "say twice",
            "data/demo/function/a.mcfunction", "schedule function demo:gone 1s");
        hasError(p, "hello.galriza:2: unknown function galriza:missing");
        hasError(p, "hello.galriza:3: unknown function tag #galriza:nosuch");
        hasError(p, "'hello' is defined twice");
        // The target of schedule function is checked in the same way as a direct function call.
        hasError(p, "data/demo/function/a.mcfunction:1: unknown function demo:gone");
        assertEquals(4, p.errors.size(), p.errors.toString());
    }

    @Test
    void aRecipeTheServerRefusesIsLoggedAndTheRestStillLoads(@TempDir Path dir) {
        // Both files hold the same smelting recipe with bare item names. Only the file name with a
        // space and capital letters is refused, and it is reported in lowercase.
        String jerky = "{\"type\": \"smelting\", \"ingredient\": \"beef\", \"result\": \"leather\"}";
        try (Server s = Server.start(dir, "scripts/recipes/Jerky Strips.json", jerky, "scripts/recipes/jerky.json", jerky,
                "scripts/hi.galriza", "#! command hi\nsay hi\n")) {
            s.run("/hi");
            // The second file registers as galriza:jerky, and the script still runs afterwards.
            s.expect("recipes/jerky strips.json: Invalid key", "[recipe] added galriza:jerky furnace minecraft:leather",
                "[command] say hi");
        }
    }
}
