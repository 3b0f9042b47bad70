/* Stand-in of the Paper API for Galriza's stand-in server: plugins, permissions and events. */
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;

public interface PluginManager {
    Plugin getPlugin(String name);

    Plugin[] getPlugins();

    boolean isPluginEnabled(String name);

    /** Registers a permission; one already registered under that name is an IllegalArgumentException. */
    void addPermission(Permission permission);

    Permission getPermission(String name);

    void removePermission(String name);

    /** Registers every public {@code @EventHandler} method of the listener that takes one event. */
    void registerEvents(Listener listener, Plugin plugin);

    /** The executor receives every event that is an instance of {@code event}. */
    void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority, EventExecutor executor,
                       Plugin plugin, boolean ignoreCancelled);

    /** Hands the event to its listeners, LOWEST first and MONITOR last. */
    void callEvent(Event event);
}
