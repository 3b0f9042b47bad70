/*
 * Starts a server with SQL enabled and three scripts: one writes and reads a SQLite file by
 * database name, one reaches the same file through a jdbc url, and one tries to climb out of the
 * sql folder. Rows come back as lists of maps, printed as JSON in the log. The url script is
 * refused until allow-urls is set in the config and the plugin reloads.
 */
package dev.galriza.test;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 18: sql statements on SQLite files in plugins/Galriza/sql, and jdbc urls when allowed. */
class SqlJobTest {

    @Test
    void sqlRunsParameterisedStatementsOnSqliteFilesAndJdbcUrlsOnlyWhenAllowed(@TempDir Path dir) throws Exception {
        String stats = """
            #! command stats
            sql stats "CREATE TABLE IF NOT EXISTS kills (player TEXT, n INTEGER)"
            sql stats "INSERT INTO kills VALUES (?, ?)" [params=[name(), 3]]
            sql stats "INSERT INTO kills VALUES (?, ?)" [params=["Bob'); DROP TABLE kills; --", 1.5],as=added]
            sql stats.db "SELECT player, n FROM kills ORDER BY n DESC"
            log info added=${added[0].updated} rows=${rows}
            """;
        // The database named stats lives at this file, so the jdbc url below opens the same data.
        Path url = dir.resolve("plugins/Galriza/sql/stats.db");
        String remote = "sql \"jdbc:sqlite:" + url + "\" \"SELECT count(*) AS c FROM kills WHERE n > ?\" [params=[2],as=r]\n"
            + "log info remote=${r[0].c}\n";
        try (Server s = Server.start(dir,
                "config.properties", "sql.enabled=true\n",
                "scripts/stats.galriza", stats,
                "scripts/remote.galriza", remote,
                "scripts/escape.galriza", "sql ../stats \"SELECT 1\"\n")) {
            // At first only sql.enabled is set, so the jdbc url is refused.
            s.run("join Steve", "Steve: /stats", "/galriza run remote", "/galriza run escape");
            // added[0].updated is the one row changed by the insert, and rows holds the last
            // select, ordered by n with 3 before 1.5.
            s.expect("added=1 rows=[{\"player\":\"Steve\",\"n\":3},{\"player\":\"Bob'); DROP TABLE kills; --\",\"n\":1.5}]",
                "remote:1: jdbc urls are disabled (sql.allow-urls=false in plugins/Galriza/config.properties)",
                "escape:1: sql: '../stats' is not a database name");
            assertTrue(Files.isRegularFile(url));

            // The config is rewritten and reloaded; the count of rows with n above 2 is only
            // Steve's, giving 1.
            s.write("config.properties", "sql.enabled=true\nsql.allow-urls=true\n").run("/galriza reload", "/galriza run remote");
            s.expect("remote=1");
        }
    }
}
