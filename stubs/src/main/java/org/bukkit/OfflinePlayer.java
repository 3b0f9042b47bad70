/* Stand-in of the Paper API for Galriza's stand-in server: a player known by name and UUID, online or not. */
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

public interface OfflinePlayer {
    String getName();

    UUID getUniqueId();

    boolean isOp();

    void setOp(boolean op);

    boolean isOnline();

    /** The online player, or null. */
    Player getPlayer();
}
