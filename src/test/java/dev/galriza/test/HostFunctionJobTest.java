/*
 * Gives two players a known position, health, food, level, game mode, held item, tag, scores and
 * persistent data. It then runs one script as a player and one from the console, and matches the
 * value each host function prints. The console script shows which functions give null or false
 * when no entity runs the script, and that position functions stop the script with an error.
 */
package dev.galriza.test;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

/** Job 20: the host functions in expressions, for a player and for the console. */
class HostFunctionJobTest {

    @Test
    void hostFunctionsReadThePlayerTheWorldAndTheServer(@TempDir Path dir) {
        String host = """
            #! command host
            log info at x=${x()} y=${y()} z=${z()} pos=${pos()} world=${world()} name=${name()} uuid=${uuid()} type=${type()}
            log info body health=${health()}/${maxhealth()} food=${food()} level=${level()} gm=${gamemode()} ping=${ping()} item=${item()} sneaking=${sneaking()}
            log info server online=${online()} players=${players()} tps=${tps()} mspt=${mspt() >= 0} tick=${tick()} worldtime=${worldtime()}
            log info lookups score=${score("kills")}/${score("kills", "Alex")} block=${block(10, 69, -4)} op=${hasperm("galriza.admin")} tag=${tag("vip")} nearest=${nearest()}/${nearest(2)} pdc=${pdc("Coins")}/${pdc("coins", "Alex")}
            log info objects loc=${loc(1, 2, 3)} vec=${vec(1, 2, 3)} stack=${itemstack("diamond", 3)} worldof=${worldof("world_nether")} playerof=${playerof("Alex")} plugin=${plugin("Vault")} service=${service("net.milkbowl.vault.economy.Economy")}
            """;
        // The second line is there only to hit the position error. On the first line, name() gives
        // "console" while uuid() and health() print null.
        String console = "log info console name=${name()} uuid=${uuid()} health=${health()} sneaking=${sneaking()} tag=${tag('vip')}\n"
            + "log info ${x()}\n";
        // reflect.allow-packages opens this package to plugin() and service(). The expected line
        // shows service() printing the found object through its toString.
        try (Server s = Server.start(dir,
                "config.properties", "reflect.allow-packages=net.milkbowl.vault\n",
                "scripts/host.galriza", host,
                "scripts/console.galriza", console)) {
            // The first player is made an operator, so hasperm("galriza.admin") is true. The two
            // scores make score("kills") give 7 for the running player, while score("kills",
            // "Alex") gives 2.
            s.run("join Steve", "join Alex", "op Steve", "/scoreboard objectives add kills dummy",
                "/scoreboard players set Steve kills 7", "/scoreboard players set Alex kills 2");
            Player steve = s.server.player("Steve"), alex = s.server.player("Alex");
            steve.teleport(new Location(s.server.world("world"), 10.5, 70, -3.5));
            // The second player stands 3 blocks east on the same y and z, so nearest() names that
            // player while nearest(2) prints null.
            alex.teleport(new Location(s.server.world("world"), 13.5, 70, -3.5));
            // This is the block under the first player, since x 10.5 and z -3.5 fall in block 10,
            // -4. block(10, 69, -4) therefore reads stone.
            s.run("place Steve 10 69 -4 stone");
            steve.getAttribute(Attribute.MAX_HEALTH).setBaseValue(30);
            steve.setHealth(25.5);
            steve.setFoodLevel(12);
            steve.setLevel(5);
            steve.setGameMode(GameMode.CREATIVE);
            steve.getEquipment().setItemInMainHand(new ItemStack(Material.DIAMOND_SWORD));
            steve.setSneaking(true);
            steve.addScoreboardTag("vip");
            // The stored key is lowercase, yet the expected pdc=12 comes from pdc("Coins").
            // pdc("coins", "Alex") is null because the second player has no such entry.
            steve.getPersistentDataContainer().set(new NamespacedKey("galriza", "coins"), PersistentDataType.INTEGER, 12);
            // Both tick() and worldtime() must print this captured value, so the script has to run
            // before the server advances another tick.
            int tick = s.server.getCurrentTick();
            s.run("Steve: /host", "/galriza run console");
            s.expect("at x=10.5 y=70 z=-3.5 pos=[10.5,70,-3.5] world=world name=Steve uuid=" + steve.getUniqueId() + " type=minecraft:player",
                "body health=25.5/30 food=12 level=5 gm=creative ping=0 item=minecraft:diamond_sword sneaking=true",
                "server online=2 players=[\"Steve\",\"Alex\"] tps=20 mspt=true tick=" + tick + " worldtime=" + tick,
                "lookups score=7/2 block=minecraft:stone op=true tag=true nearest=Alex/null pdc=12/null",
                "objects loc=1.0 2.0 3.0 vec=1.0,2.0,3.0 stack=minecraft:diamond worldof=minecraft:the_nether playerof=" + alex.getUniqueId() + " plugin=Vault vstand-in service=net.milkbowl.vault.economy.StandInEconomy@",
                "console name=console uuid=null health=null sneaking=false tag=false",
                "console:2: this script has no position (run it as an entity)");
        }
    }
}
