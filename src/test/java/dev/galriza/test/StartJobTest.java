/*
 * Starts a server with a datapack function, two scripts, one broken script and saved variables,
 * then checks the files exported at start, the load summary, the load hook and the saving of
 * variables on stop.
 */
package dev.galriza.test;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 1: the server start and stop. */
class StartJobTest {

    @Test
    void startExportsTheDatapackLoadsTheScriptsAndStopSavesTheVariables(@TempDir Path dir) {
        String boot = """
            #! load
            var add starts 1
            log info loaded with ${starts} start(s)
            """;
        try (Server s = Server.start(dir,
                "pack/data/demo/advancement/first.json", "{\"criteria\": {}}",
                "pack/data/demo/function/boot.galriza", boot,
                "scripts/beat.galriza", "#! tick 10\nvar inc beats\n",
                "scripts/broken.galriza", "if expr \"1\" {\n",
                "vars.json", "{\"global\": {\"starts\": 41}}")) {
            assertTrue(Files.isRegularFile(s.file("generated-datapack/pack.mcmeta")));
            assertTrue(Files.isRegularFile(s.file("generated-datapack/data/demo/advancement/first.json")));
            assertTrue(Files.isRegularFile(s.file("config.properties")));
            // boot and beat count as two functions; the unclosed block in broken is reported as
            // the single error and does not stop the rest from loading.
            s.expect("[datapack] discovered", "Loaded 2 function(s), 0 menu(s), 0 recipe(s), 1 error(s)",
                "broken.galriza -> broken:1: the block opened here is never closed");
            // starts was 41 in vars.json, and the load hook adds 1.
            s.tick(25).expect("loaded with 42 start(s)");
            // Stopping writes vars.json; the later close from the try block does nothing.
            // Twenty-five ticks hold two periods of tick 10, so beats is 2.
            s.close();
            String vars = s.read("vars.json");
            assertTrue(vars.contains("\"starts\": 42"), vars);
            assertTrue(vars.contains("\"beats\": 2"), vars);
        }
    }
}
