/* Stand-in of the Paper API for Galriza's stand-in server: an online player. */
package org.bukkit.entity;

import net.kyori.adventure.text.Component;

import org.bukkit.OfflinePlayer;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;
import org.bukkit.scoreboard.Scoreboard;

public interface Player extends HumanEntity, OfflinePlayer {
    int getFoodLevel();

    void setFoodLevel(int level);

    int getLevel();

    void setLevel(int level);

    int getPing();

    boolean isSneaking();

    void setSneaking(boolean sneaking);

    void sendActionBar(Component message);

    void sendPlayerListHeaderAndFooter(Component header, Component footer);

    Component displayName();

    /** Sets the display name; null resets it to the player's name. */
    void displayName(Component name);

    Component playerListName();

    /** Sets the tab-list name; null resets it to the player's name. */
    void playerListName(Component name);

    Scoreboard getScoreboard();

    void setScoreboard(Scoreboard scoreboard);

    /** Says the text in chat as the player, or runs it as a command when it starts with {@code /}. */
    void chat(String message);

    void setResourcePack(String url, byte[] hash, Component prompt, boolean force);

    void setResourcePack(String url, byte[] hash, boolean force);

    /** Sends a plugin message; the channel must be registered as outgoing for the plugin. */
    void sendPluginMessage(Plugin source, String channel, byte[] message);

    PermissionAttachment addAttachment(Plugin plugin);

    void removeAttachment(PermissionAttachment attachment);
}
