/* Stand-in of the PlaceholderAPI plugin for Galriza's stand-in server: the plugin "PlaceholderAPI". */
package me.clip.placeholderapi;

import org.bukkit.plugin.java.JavaPlugin;

public final class PlaceholderAPIPlugin extends JavaPlugin {
}
