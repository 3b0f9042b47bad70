/* Stand-in of the Paper server: the plugin manager: plugins, permissions and event listeners. */
package dev.galriza.standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

/**
 * Events go to every registration whose class the event is an instance of, LOWEST first and MONITOR last,
 * in registration order within a priority. A handler that throws is reported and the others still run.
 */
public final class StandInPluginManager implements PluginManager {
    private record Registration(Class<? extends Event> type, Listener listener, EventPriority priority,
                                EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
    }

    private final StandInServer server;
    private final List<Plugin> plugins = new CopyOnWriteArrayList<>();
    private final Map<String, Permission> permissions = new ConcurrentHashMap<>();
    private final List<Registration> registrations = new CopyOnWriteArrayList<>();

    StandInPluginManager(StandInServer server) {
        this.server = server;
    }

    void add(Plugin plugin) { plugins.add(plugin); }

    @Override
    public Plugin getPlugin(String name) {
        for (Plugin p : plugins) if (p.getName().equals(name)) return p;
        return null;
    }

    @Override public Plugin[] getPlugins() { return plugins.toArray(new Plugin[0]); }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin p = getPlugin(name);
        return p != null && p.isEnabled();
    }

    // permissions ---------------------------------------------------------------------------------------------------

    @Override
    public void addPermission(Permission permission) {
        String key = permission.getName().toLowerCase(Locale.ROOT);
        if (permissions.putIfAbsent(key, permission) != null)
            throw new IllegalArgumentException("The permission " + key + " is already defined!");
    }

    @Override public Permission getPermission(String name) { return permissions.get(name.toLowerCase(Locale.ROOT)); }

    @Override public void removePermission(String name) { permissions.remove(name.toLowerCase(Locale.ROOT)); }

    /** A registered permission's default for an operator or not; an unregistered node is granted to operators only. */
    boolean defaultPermission(String node, boolean op) {
        Permission p = getPermission(node);
        return p == null ? op : p.getDefault().getValue(op);
    }

    /**
     * A value set by an attachment wins (a later attachment over an earlier one); setting a permission also sets
     * its registered children: to the child's value when granted, to the opposite when denied. Otherwise the
     * registered default, otherwise operator status.
     */
    boolean hasPermission(List<PermissionAttachment> attachments, String node, boolean op) {
        Map<String, Boolean> set = new LinkedHashMap<>();
        for (PermissionAttachment a : attachments)
            for (Map.Entry<String, Boolean> e : a.getPermissions().entrySet())
                apply(set, e.getKey().toLowerCase(Locale.ROOT), e.getValue(), 0);
        Boolean v = set.get(node.toLowerCase(Locale.ROOT));
        return v != null ? v : defaultPermission(node, op);
    }

    private void apply(Map<String, Boolean> set, String node, boolean value, int depth) {
        set.put(node, value);
        Permission p = getPermission(node);
        if (p == null || depth > 16) return;
        for (Map.Entry<String, Boolean> child : p.getChildren().entrySet())
            apply(set, child.getKey().toLowerCase(Locale.ROOT), value == child.getValue(), depth + 1);
    }

    // events --------------------------------------------------------------------------------------------------------

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned and the plugin is never checked for being enabled,
        // unlike Bukkit, which also registers non-public handler methods and throws
        // IllegalPluginAccessException for a disabled plugin.
        for (Method m : listener.getClass().getMethods()) {
            EventHandler h = m.getAnnotation(EventHandler.class);
            if (h == null || m.isBridge() || m.isSynthetic() || m.getParameterCount() != 1
                || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            m.setAccessible(true);
            Class<? extends Event> type = m.getParameterTypes()[0].asSubclass(Event.class);
            registrations.add(new Registration(type, listener, h.priority(), (l, e) -> invoke(m, l, e), plugin,
                h.ignoreCancelled()));
        }
    }

    private static void invoke(Method m, Listener l, Event e) {
        try {
            m.invoke(l, e);
        } catch (InvocationTargetException ex) {
            Throwable c = ex.getCause();
            if (c instanceof RuntimeException r) throw r;
            if (c instanceof Error err) throw err;
            throw new RuntimeException(c);
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException(ex);
        }
    }

    @Override
    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority,
                              EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
        // Throws IllegalStateException where Bukkit throws IllegalPluginAccessException.
        if (plugin == null || !plugin.isEnabled())
            throw new IllegalStateException("Plugin attempted to register " + event.getSimpleName() + " while not enabled");
        registrations.add(new Registration(event, listener, priority, executor, plugin, ignoreCancelled));
    }

    @Override
    public void callEvent(Event event) {
        // The calling thread is not checked, unlike Bukkit, which throws IllegalStateException
        // when a synchronous event is fired off the main thread or an asynchronous one on it.
        List<Registration> list = new ArrayList<>(registrations);
        list.sort(Comparator.comparing(Registration::priority));
        for (Registration r : list) {
            if (!r.type.isInstance(event) || !r.plugin.isEnabled()) continue;
            // As in Paper, a teleport has its own handler list: move listeners do not hear it.
            if (event instanceof PlayerTeleportEvent && r.type == PlayerMoveEvent.class) continue;
            if (r.ignoreCancelled && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                r.executor.execute(r.listener, event);
            } catch (Throwable t) {
                server.report("Could not pass event " + event.getEventName() + " to " + r.plugin.getName(), t);
            }
        }
    }

    /** Removes every registration of the listener. */
    public void unregisterAll(Listener listener) {
        registrations.removeIf(r -> r.listener == listener);
    }

    void unregisterAll(Plugin plugin) {
        registrations.removeIf(r -> r.plugin == plugin);
    }
}
