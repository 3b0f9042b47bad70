/* Stand-in of the Paper API for Galriza's stand-in server: the server behind Bukkit. */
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

/** What {@link Bukkit} hands out; the stand-in server implements it. */
public interface Server {
    PluginManager getPluginManager();

    ServicesManager getServicesManager();

    BukkitScheduler getScheduler();

    ScoreboardManager getScoreboardManager();

    ItemFactory getItemFactory();

    Messenger getMessenger();

    ConsoleCommandSender getConsoleSender();

    /** A sender with every permission whose messages go to {@code feedback} only. */
    CommandSender createCommandSender(Consumer<? super Component> feedback);

    boolean dispatchCommand(CommandSender sender, String commandLine);

    int getCurrentTick();

    double[] getTPS();

    double getAverageTickTime();

    boolean isPrimaryThread();

    Collection<? extends Player> getOnlinePlayers();

    Player getPlayerExact(String name);

    Player getPlayer(UUID id);

    OfflinePlayer getOfflinePlayer(String name);

    Entity getEntity(UUID id);

    World getWorld(String name);

    World getWorld(NamespacedKey key);

    List<World> getWorlds();

    World createWorld(WorldCreator creator);

    boolean unloadWorld(String name, boolean save);

    /** Entities matched by a selector ({@code @a @p @r @s @e} with options), a player name or a UUID. */
    List<Entity> selectEntities(CommandSender sender, String selector);

    boolean addRecipe(Recipe recipe);

    boolean removeRecipe(NamespacedKey key);

    Recipe getRecipe(NamespacedKey key);

    <T extends Keyed> Tag<T> getTag(String registry, NamespacedKey tag, Class<T> clazz);

    Inventory createInventory(InventoryHolder owner, int size, Component title);

    Inventory createInventory(InventoryHolder owner, InventoryType type, Component title);

    int broadcast(Component message);
}
