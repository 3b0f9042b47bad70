/* Stand-in of the Paper API for Galriza's stand-in server: a loaded plugin. */
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventOwner;

import org.bukkit.Server;

public interface Plugin extends LifecycleEventOwner {
    String getName();

    boolean isEnabled();

    File getDataFolder();

    Logger getLogger();

    Server getServer();

    LifecycleEventManager<Plugin> getLifecycleManager();

    void onEnable();

    void onDisable();
}
