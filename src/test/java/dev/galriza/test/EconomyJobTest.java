/*
 * Runs a bank command against the Vault economy and PlaceholderAPI registered in the test server,
 * then checks the logged balances, the placeholder output and a failed withdrawal.
 */
package dev.galriza.test;

import net.milkbowl.vault.economy.Economy;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Job 19: economy through Vault and placeholders through PlaceholderAPI. */
class EconomyJobTest {

    @Test
    void ecoStatementsBalanceAndPapiReachTheOtherPlugins(@TempDir Path dir) {
        // Trace: 100 given, 30 taken, 70 stored as before, then set to 45.5; Alex gets 2*5 and is
        // then set to 4, so the log shows before=70 now=45.5 alex=4.
        String bank = """
            #! command bank
            eco give @s 100
            eco take @s 30
            eco balance @s [as=before]
            eco set @s 45.5
            eco give Alex 2*5
            eco set Alex 4
            log info before=${before} now=${balance()} alex=${balance("Alex")} ${papi("Hello %player_name%!")}
            eco take @s 1000
            """;
        try (Server s = Server.start(dir,
                "scripts/bank.galriza", bank,
                "scripts/hello.galriza", "log info console says ${papi('Hello %player_name%!')}\n")) {
            s.run("join Steve", "join Alex", "Steve: /bank", "/galriza run hello");
            // Run from the console, papi leaves %player_name% unresolved; the final 1000 take
            // fails and is reported with the script name and line.
            s.expect("before=70 now=45.5 alex=4 Hello Steve!", "console says Hello %player_name%!",
                "bank:9: eco take: Insufficient funds: Steve has 45.5, cannot withdraw 1000.0");
            Economy eco = s.server.getServicesManager().getRegistration(Economy.class).getProvider();
            // The failed withdrawal leaves Steve's balance at 45.5.
            assertEquals(45.5, eco.getBalance(s.server.player("Steve")));
        }
    }
}
