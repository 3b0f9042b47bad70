/*
 * Builds a Config by starting from the field defaults and overwriting each one whose key appears
 * in a properties file, so a missing file or a missing key keeps the default. writeDefault lays
 * down a commented file whose keys and values match the keys load reads and the field
 * initialisers, so a fresh install behaves the same with or without the file. Both methods wrap
 * I/O failures in GalrizaException carrying the path and the message.
 */
package dev.galriza.lang;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

/**
 * Plugin settings, read as a flat key=value properties file.
 * Anything that reaches outside the server (files, networking, SQL) is disabled by default.
 */
public final class Config {

    /**
     * Defaults for the limits.* keys; load reads each through intOf, so a value that is not a
     * plain integer, such as 1e5 or 100_000, keeps this default.
     */
    public int maxLoopIterations = 100_000;
    public int maxBlocks = 262_144;
    public int maxTimers = 1_000;
    public int maxEvents = 200;
    public int maxDepth = 1024;
    public int autosaveSeconds = 30;

    public boolean fileEnabled = true;
    /**
     * 4 * 1024 * 1024 = 4194304, the same value as file.max-bytes in the default file. load reads
     * it as an int, so a configured value above Integer.MAX_VALUE fails to parse and falls back to
     * the default.
     */
    public long fileMaxBytes = 4L * 1024 * 1024;

    public boolean httpEnabled = false;
    /** Allowed host names (lowercase), or "*" for any public host. */
    public List<String> httpAllowedHosts = List.of();
    public int httpTimeoutSeconds = 10;
    public int httpMaxResponseBytes = 1024 * 1024;

    public boolean sqlEnabled = false;
    /** When false, sql accepts only SQLite database file names inside the sql/ directory. */
    public boolean sqlAllowUrls = false;

    /** Class name prefixes (ending in '.') that scripts may call into, besides Bukkit/Paper. */
    public List<String> reflectPackages = List.of();

    /** The 'console <cmd>' command. */
    public boolean consoleEnabled = true;
    /** The 'sudo <player> <cmd>' command. */
    public boolean sudoEnabled = true;

    public static Config load(Path file) {
        Config config = new Config();
        Properties props = new Properties();
        // A missing file, or a path that is a directory, is not an error: props stays empty and
        // every field keeps its default.
        if (Files.isRegularFile(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                props.load(in);
            } catch (IOException e) {
                throw new GalrizaException("Cannot read " + file + ": " + e.getMessage());
            }
        }
        config.maxLoopIterations = intOf(props, "limits.max-loop-iterations", config.maxLoopIterations);
        config.maxBlocks = intOf(props, "limits.max-blocks", config.maxBlocks);
        config.maxTimers = intOf(props, "limits.max-timers", config.maxTimers);
        config.maxEvents = intOf(props, "limits.max-events", config.maxEvents);
        config.maxDepth = intOf(props, "limits.max-depth", config.maxDepth);
        config.autosaveSeconds = intOf(props, "vars.autosave-seconds", config.autosaveSeconds);
        config.fileEnabled = boolOf(props, "file.enabled", config.fileEnabled);
        config.fileMaxBytes = intOf(props, "file.max-bytes", (int) config.fileMaxBytes);
        config.httpEnabled = boolOf(props, "http.enabled", config.httpEnabled);
        config.httpTimeoutSeconds = intOf(props, "http.timeout-seconds", config.httpTimeoutSeconds);
        config.httpMaxResponseBytes = intOf(props, "http.max-response-bytes", config.httpMaxResponseBytes);
        String hosts = props.getProperty("http.allowed-hosts", "").trim();
        // Splits on commas, trims, lowercases with the ROOT locale and drops blank entries, e.g. '
        // Foo.NET, ,bar.org' becomes [foo.net, bar.org]; an absent or empty key gives an empty
        // list, and both branches give unmodifiable lists.
        config.httpAllowedHosts = hosts.isEmpty() ? List.of()
                : java.util.Arrays.stream(hosts.split(",")).map(String::trim)
                        .map(s -> s.toLowerCase(java.util.Locale.ROOT)).filter(s -> !s.isEmpty()).toList();
        config.sqlEnabled = boolOf(props, "sql.enabled", config.sqlEnabled);
        config.sqlAllowUrls = boolOf(props, "sql.allow-urls", config.sqlAllowUrls);
        String pk = props.getProperty("reflect.allow-packages", "").trim();
        // Unlike hosts, entries keep their case; each gets a trailing '.' when it lacks one, so
        // 'org.foo' is stored as 'org.foo.', the form the field documents.
        config.reflectPackages = pk.isEmpty() ? List.of()
                : java.util.Arrays.stream(pk.split(",")).map(String::trim).filter(x -> !x.isEmpty()).map(x -> x.endsWith(".") ? x : x + ".").toList();
        config.consoleEnabled = boolOf(props, "console.enabled", config.consoleEnabled);
        config.sudoEnabled = boolOf(props, "sudo.enabled", config.sudoEnabled);
        return config;
    }

    /** Writes the default config file if it does not exist yet. */
    public static void writeDefault(Path file) {
        // Any existing entry at the path, even a directory, is left as it is, so user edits are
        // never overwritten.
        if (Files.exists(file)) {
            return;
        }
        // Keys and values here must stay in step with load and the field initialisers; a key
        // renamed only here would be ignored by load.
        String text = """
                # Galriza configuration
                # Anything that reaches outside the server is disabled by default.

                # --- limits ---
                limits.max-loop-iterations=100000
                limits.max-blocks=262144
                limits.max-timers=1000
                limits.max-events=200
                # How many functions can call each other in a chain (raycasts that step one block per call need a high number)
                limits.max-depth=1024

                # --- variables ---
                # Seconds between automatic saves of plugins/Galriza/vars.json (0 = only on shutdown / 'var save')
                vars.autosave-seconds=30

                # --- files (sandboxed to plugins/Galriza/data) ---
                file.enabled=true
                file.max-bytes=4194304

                # --- http / webhook ---
                # Responses are delivered back on the main thread. Redirects are never followed.
                # allowed-hosts is a comma separated list of host names, or * for any public host.
                http.enabled=false
                http.allowed-hosts=
                http.timeout-seconds=10
                http.max-response-bytes=1048576

                # --- sql: one SQL statement per command ('sql <db> "<query>" [as=rows]') ---
                # Off by default. With only sql.enabled, <db> is a SQLite file name in plugins/Galriza/sql/.
                # sql.allow-urls=true also allows "jdbc:mysql://..." style URLs (with user= and password=).
                sql.enabled=false
                sql.allow-urls=false

                # --- other plugins' APIs ---
                # Comma separated class-name prefixes that scripts may call into with invoke, accessors, static(...) and
                # event[...] (besides Bukkit/Paper). Example: reflect.allow-packages=com.sk89q.worldguard,net.luckperms.api
                reflect.allow-packages=

                # --- 'console <cmd>' and 'sudo <player> <cmd>' (run a command as the console / as a player) ---
                console.enabled=true
                sudo.enabled=true
                """;
        try {
            // Parent folders are created first so the write does not fail on a fresh install;
            // newOutputStream with no options creates or truncates the file.
            Files.createDirectories(file.getParent());
            try (OutputStream out = Files.newOutputStream(file)) {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new GalrizaException("Cannot write " + file + ": " + e.getMessage());
        }
    }

    /**
     * Trimming removes trailing spaces, which Properties keeps in values; a missing key and
     * unparsable text both return def.
     */
    private static int intOf(Properties props, String key, int def) {
        String v = props.getProperty(key);
        if (v == null) {
            return def;
        }
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * Boolean.parseBoolean accepts only 'true' in any case, so any other present value, such as
     * 'yes' or '1', yields false rather than def, unlike intOf.
     */
    private static boolean boolOf(Properties props, String key, boolean def) {
        String v = props.getProperty(key);
        return v == null ? def : Boolean.parseBoolean(v.trim());
    }
}
