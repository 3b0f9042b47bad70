/* Stand-in of the Paper API for Galriza's stand-in server: the base class of a plugin's main class. */
package org.bukkit.plugin.java;

import java.io.File;
import java.util.logging.Logger;

import dev.galriza.standin.PluginState;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

/**
 * A plugin's main class. Only the stand-in server creates one: the constructor takes the name, folders,
 * logger and server the server prepared for it.
 */
public abstract class JavaPlugin implements Plugin {
    private final PluginState state;

    protected JavaPlugin() {
        state = PluginState.claim();
    }

    @Override public final String getName() { return state.name(); }

    @Override public final boolean isEnabled() { return state.enabled(); }

    /** {@code <server folder>/plugins/<name>}. */
    @Override public final File getDataFolder() { return state.dataFolder(); }

    /** The plugin's jar, or its classes folder. */
    protected final File getFile() { return state.file(); }

    /** The logger named after the plugin. */
    @Override public final Logger getLogger() { return state.logger(); }

    @Override public final Server getServer() { return state.server(); }

    @Override public final LifecycleEventManager<Plugin> getLifecycleManager() { return state.lifecycle(); }

    @Override public void onEnable() {
    }

    @Override public void onDisable() {
    }

    @Override public String toString() { return getName() + " v" + state.version(); }
}
