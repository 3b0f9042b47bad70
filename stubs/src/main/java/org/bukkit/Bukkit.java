/* Stand-in of the Paper API for Galriza's stand-in server: the static face of the running server. */
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.Recipe;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

/** Static calls forwarded to the one server set with {@link #setServer}. */
public final class Bukkit {
    private static volatile Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    /**
     * Installs the server; {@code null} detaches the current one so another can be installed.
     * Installing while another server is attached is an IllegalStateException.
     */
    public static void setServer(Server s) {
        // Re-installing the same server passes here, and a different one gives
        // IllegalStateException; Bukkit throws UnsupportedOperationException whenever a server is
        // already set, so there it can neither be detached with null nor installed again.
        if (s != null && server != null && server != s)
            throw new IllegalStateException("a server is already running");
        server = s;
    }

    /**
     * With no server attached, every forwarding call below throws IllegalStateException here,
     * while Bukkit's static calls fail with a NullPointerException.
     */
    private static Server server() {
        Server s = server;
        if (s == null) throw new IllegalStateException("no server is running");
        return s;
    }

    public static PluginManager getPluginManager() { return server().getPluginManager(); }
    public static ServicesManager getServicesManager() { return server().getServicesManager(); }
    public static BukkitScheduler getScheduler() { return server().getScheduler(); }
    public static ScoreboardManager getScoreboardManager() { return server().getScoreboardManager(); }
    public static ItemFactory getItemFactory() { return server().getItemFactory(); }
    public static Messenger getMessenger() { return server().getMessenger(); }
    public static ConsoleCommandSender getConsoleSender() { return server().getConsoleSender(); }

    public static CommandSender createCommandSender(Consumer<? super Component> feedback) {
        return server().createCommandSender(feedback);
    }

    public static boolean dispatchCommand(CommandSender sender, String commandLine) {
        return server().dispatchCommand(sender, commandLine);
    }

    public static int getCurrentTick() { return server().getCurrentTick(); }
    public static double[] getTPS() { return server().getTPS(); }
    public static double getAverageTickTime() { return server().getAverageTickTime(); }
    public static boolean isPrimaryThread() { return server().isPrimaryThread(); }
    public static Collection<? extends Player> getOnlinePlayers() { return server().getOnlinePlayers(); }
    public static Player getPlayerExact(String name) { return server().getPlayerExact(name); }
    public static Player getPlayer(UUID id) { return server().getPlayer(id); }
    public static OfflinePlayer getOfflinePlayer(String name) { return server().getOfflinePlayer(name); }
    public static Entity getEntity(UUID id) { return server().getEntity(id); }
    public static World getWorld(String name) { return server().getWorld(name); }
    public static World getWorld(NamespacedKey key) { return server().getWorld(key); }
    public static List<World> getWorlds() { return server().getWorlds(); }
    public static World createWorld(WorldCreator creator) { return server().createWorld(creator); }
    public static boolean unloadWorld(String name, boolean save) { return server().unloadWorld(name, save); }

    public static List<Entity> selectEntities(CommandSender sender, String selector) {
        return server().selectEntities(sender, selector);
    }

    public static boolean addRecipe(Recipe recipe) { return server().addRecipe(recipe); }
    public static boolean removeRecipe(NamespacedKey key) { return server().removeRecipe(key); }
    public static Recipe getRecipe(NamespacedKey key) { return server().getRecipe(key); }

    public static <T extends Keyed> Tag<T> getTag(String registry, NamespacedKey tag, Class<T> clazz) {
        return server().getTag(registry, tag, clazz);
    }

    public static Inventory createInventory(InventoryHolder owner, int size, Component title) {
        return server().createInventory(owner, size, title);
    }

    public static Inventory createInventory(InventoryHolder owner, InventoryType type, Component title) {
        return server().createInventory(owner, type, title);
    }

    public static int broadcast(Component message) { return server().broadcast(message); }
}
