/*
 * Drives the guard classes directly, without a running server: Fs against a temporary data folder,
 * Http against a one-thread executor, Sql against a temporary sql folder, and the static Reflect
 * allow list. Each refusal is a GalrizaException whose message carries a fixed fragment, which the
 * shared refused helper checks. Config fields are changed on the same object after a guard is
 * built, and later calls see the new values.
 */
package dev.galriza.test;

import dev.galriza.lang.Config;
import dev.galriza.lang.Fs;
import dev.galriza.lang.GalrizaException;
import dev.galriza.lang.Http;
import dev.galriza.lang.Sql;
import dev.galriza.script.Reflect;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** What scripts may reach outside the server: files, HTTP, SQL and Java classes. */
class SandboxRulesTest {

    /** An allowed class that inherits public static methods from java.lang.Thread. */
    public static class Worker extends Thread {
    }

    /**
     * The failure message is the exception text, so a wrong fragment shows what was said instead.
     */
    private static void refused(String fragment, Executable action) {
        GalrizaException e = assertThrows(GalrizaException.class, action);
        assertTrue(e.getMessage().contains(fragment), e.getMessage());
    }

    @Test
    void filesStayInsideTheDataFolderAndItsLimits(@TempDir Path dir) throws Exception {
        Config c = new Config();
        // With a cap of ten bytes, "hello!" (six bytes) fits, but appending "123456" would make
        // twelve and is refused.
        c.fileMaxBytes = 10;
        Fs fs = new Fs(dir.resolve("data"), c);
        fs.write("a/b.txt", "hello", false);
        fs.write("a/b.txt", "!", true);
        assertEquals("hello!", fs.read("a/b.txt"));
        // Directories are listed with a trailing slash, and only the top level of "." is returned.
        assertEquals(List.of("a/"), fs.list("."));
        refused("outside", () -> fs.read("../secret.txt"));
        refused("absolute", () -> fs.write("/tmp/x.txt", "x", false));
        refused("max-bytes", () -> fs.write("a/b.txt", "123456", true));
        Files.writeString(dir.resolve("secret.txt"), "s");
        // The link sits inside data but points at its parent, so the read below is refused even
        // though the path looks inside; the check follows the link.
        Files.createSymbolicLink(dir.resolve("data/link"), dir);
        refused("outside", () -> fs.read("link/secret.txt"));
        // The flag is read on each call, so the same Fs starts refusing at once.
        c.fileEnabled = false;
        refused("file.enabled=false", () -> fs.exists("a/b.txt"));
    }

    @Test
    void httpReachesOnlyAllowedHosts() throws Exception {
        ExecutorService pool = Executors.newSingleThreadExecutor();
        try {
            Config c = new Config();
            c.httpAllowedHosts = List.of("example.org");
            Http http = new Http(c, pool);
            // Each refusal here is thrown straight from send, before any future exists.
            refused("not in http.allowed-hosts", () -> http.send("GET", "http://127.0.0.1:9/", null, Map.of()));
            refused("only http:// and https://", () -> http.send("GET", "file:///etc/passwd", null, Map.of()));
            refused("unknown method", () -> http.send("BREW", "http://example.org/", null, Map.of()));
            c.httpAllowedHosts = List.of("*");
            Http any = new Http(c, pool);
            // With "*" every host name passes the list, but localhost is still refused as not
            // public; the refusal may come from send or from the future, so a direct throw is
            // wrapped to make both paths end in one ExecutionException.
            ExecutionException e = assertThrows(ExecutionException.class, () -> {
                try {
                    any.send("GET", "http://localhost:9/", null, Map.of()).get();
                } catch (GalrizaException refusedAtOnce) {
                    throw new ExecutionException(refusedAtOnce);
                }
            });
            assertTrue(e.getCause().getMessage().contains("not a public address"), e.getCause().getMessage());
        } finally {
            // shutdownNow stops the worker thread even if a request is still waiting on it.
            pool.shutdownNow();
        }
    }

    @Test
    void sqlOpensOnlyDatabasesInItsFolder(@TempDir Path dir) {
        Path sql = dir.resolve("sql");
        // The database name has no folder part; the file is created inside the sql folder on first
        // use.
        Sql.run(sql, "stats", null, null, "create table t (n integer, s text)", List.of());
        // The value is bound as a parameter, so the quotes and semicolons are stored as plain text
        // and the table still exists for the select below.
        Sql.run(sql, "stats", null, null, "insert into t values (?, ?)", List.of(7L, "x'); drop table t; --"));
        assertEquals(List.of(Map.of("n", 7L, "s", "x'); drop table t; --")),
            Sql.run(sql, "stats.db", null, null, "select n, s from t", List.of()));
        refused("is not a database name", () -> Sql.run(sql, "../stats", null, null, "select 1", List.of()));
        // Errors from the database itself come back prefixed with "sql:".
        refused("sql:", () -> Sql.run(sql, "stats", null, null, "select nope from t", List.of()));
    }

    @Test
    void reflectionReachesOnlyAllowedPackagesAndMembers() {
        // The extra packages are static, shared state, so the test clears them first and again at
        // the end to leave nothing for other tests.
        Reflect.setExtraPackages(List.of());
        assertTrue(Reflect.nameAllowed("org.bukkit.Bukkit"));
        refused("not reachable", () -> Reflect.invokeStatic("java.lang.System", "exit", List.of(0L), null));
        // getClass is public on Object yet still refused, so the member filter applies beyond the
        // package check.
        refused("not available", () -> Reflect.invoke(new Object(), "getClass", List.of()));
        refused("not available", () -> Reflect.get(new Object(), "server"));
        // length is a method on StringBuilder, not a readable property, so get refuses it.
        refused("No readable property", () -> Reflect.get(new StringBuilder("x"), "length"));
        // Worker is in an allowed package, but activeCount is declared on Thread, so inherited
        // statics from outside the allowed packages are not found.
        refused("No public static method", () -> Reflect.invokeStatic(Worker.class.getName(), "activeCount", List.of(), null));
        Reflect.setExtraPackages(List.of("com.example."));
        assertTrue(Reflect.nameAllowed("com.example.Api"));
        // Adding a prefix opens only names under it; java.lang stays closed.
        assertTrue(!Reflect.nameAllowed("java.lang.Runtime"));
        Reflect.setExtraPackages(List.of());
    }
}
