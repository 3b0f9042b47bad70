/*
 * Runs one command script that uses every var operation and ${...} interpolation, first for two
 * players and then again after a restart on the same folder, and checks the lines it prints.
 */
package dev.galriza.test;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

/** Job 5: variables and expressions, their scopes, and vars.json across a restart. */
class VariablesJobTest {

    @Test
    void varStatementsInterpolationScopesAndSavedVariables(@TempDir Path dir) {
        String bank = """
            #! command bank
            var inc visits
            var add self.coins 5
            var set n 10
            var add n 5
            var sub n 3
            var mul n 4
            var div n 8
            var mod n 4
            var dec n
            var set tmp "gone"
            var del tmp
            var set names []
            var push names "steve"
            var push names upper("alex")
            var push names "zed"
            var pop names
            var get n
            say n=${n} names=${join(names, "+")} count=${len(names)} tmp=${tmp} coins=${self.coins} visits=${visits} top=${max(n * 7, round(2.6))}
            """;
        try (Server s = Server.start(dir, "scripts/bank.galriza", bank)) {
            s.run("join Steve", "join Alex", "Steve: /bank", "Alex: /bank", "Steve: /bank");
            // n goes 10, 15, 12, 48, 6, 2 and then 1 after dec, so top is max(7, round(2.6)) = 7.
            // visits counts every /bank by either player, while self.coins adds 5 per run for each
            // player.
            s.expect("[to Steve] n = 1",
                "[command Alex] say n=1 names=steve+ALEX count=2 tmp=null coins=5 visits=2 top=7",
                "[command Steve] say n=1 names=steve+ALEX count=2 tmp=null coins=10 visits=3 top=7");
        }
        // Started on the same folder with no script given, so the expected visits=4 and coins=15
        // carry on from the counts before the restart.
        try (Server again = Server.start(dir)) {
            again.run("join Steve", "Steve: /bank");
            again.expect("[command Steve] say n=1 names=steve+ALEX count=2 tmp=null coins=15 visits=4 top=7");
        }
    }
}
