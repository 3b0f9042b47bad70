/* Stand-in of the Paper server: what a plugin's main class is given when the stand-in creates it. */
package dev.galriza.standin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in of the Paper server: what a {@link JavaPlugin} is given when the stand-in server creates it
 * (name, folders, logger, server, life-cycle manager) and whether it is enabled.
 */
public final class PluginState {
    private static final ThreadLocal<PluginState> PENDING = new ThreadLocal<>();

    private final String name;
    private final String version;
    private final File dataFolder;
    private final File file;
    private final Logger logger;
    private final Server server;
    private final StandInLifecycle.Manager<Plugin> lifecycle = new StandInLifecycle.Manager<>();
    private volatile boolean enabled;

    PluginState(String name, String version, File dataFolder, File file, Logger logger, Server server) {
        this.name = name;
        this.version = version;
        this.dataFolder = dataFolder;
        this.file = file;
        this.logger = logger;
        this.server = server;
    }

    /** Called by the JavaPlugin constructor: the state the server prepared for the plugin being created. */
    public static PluginState claim() {
        PluginState s = PENDING.get();
        if (s == null) throw new IllegalStateException("a JavaPlugin can only be created by the stand-in server");
        PENDING.remove();
        return s;
    }

    /** Creates the plugin's main class with its no-argument constructor, handing it this state. */
    <T extends JavaPlugin> T create(Class<T> mainClass) throws ReflectiveOperationException {
        PENDING.set(this);
        try {
            var constructor = mainClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } finally {
            PENDING.remove();
        }
    }

    public String name() { return name; }

    public String version() { return version; }

    public File dataFolder() { return dataFolder; }

    public File file() { return file; }

    public Logger logger() { return logger; }

    public Server server() { return server; }

    public StandInLifecycle.Manager<Plugin> lifecycle() { return lifecycle; }

    public boolean enabled() { return enabled; }

    void enabled(boolean on) { enabled = on; }
}
