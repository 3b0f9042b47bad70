/* Stand-in of the Paper API for Galriza's stand-in server: permissions a plugin sets on a player. */
package org.bukkit.permissions;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.plugin.Plugin;

/** Permission values set by one plugin; a value set here wins over the permission's default. */
public class PermissionAttachment {
    private final Plugin plugin;
    private final Permissible permissible;
    private final Map<String, Boolean> permissions = new LinkedHashMap<>();

    public PermissionAttachment(Plugin plugin, Permissible permissible) {
        if (plugin == null) throw new IllegalArgumentException("Plugin cannot be null");
        this.plugin = plugin;
        this.permissible = permissible;
    }

    public Plugin getPlugin() { return plugin; }

    /** The player this attachment was added to. */
    public Permissible getPermissible() { return permissible; }

    /**
     * The name is stored as given and nothing is recalculated, unlike Bukkit, which lowercases the
     * name and recalculates the player's permissions.
     */
    public void setPermission(String name, boolean value) { permissions.put(name, value); }

    public void unsetPermission(String name) { permissions.remove(name); }

    /** A copy of the values set, in the order they were first set. */
    public Map<String, Boolean> getPermissions() { return new LinkedHashMap<>(permissions); }
}
