/* Stand-in of the Paper server: a player known by name who is not online. */
package dev.galriza.standin;

import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/** Equal to any offline player with the same UUID. */
final class StandInOfflinePlayer implements OfflinePlayer {
    private final StandInServer server;
    private final String name;
    private final UUID id;

    StandInOfflinePlayer(StandInServer server, String name, UUID id) {
        this.server = server;
        this.name = name;
        this.id = id;
    }

    @Override public String getName() { return name; }

    @Override public UUID getUniqueId() { return id; }

    @Override public boolean isOp() { return server.isOp(id); }

    @Override public void setOp(boolean op) { server.setOp(id, op); }

    @Override public boolean isOnline() { return server.getPlayer(id) != null; }

    @Override public Player getPlayer() { return server.getPlayer(id); }

    /**
     * Only another StandInOfflinePlayer can be equal, unlike CraftBukkit, which compares UUIDs
     * with any OfflinePlayer.
     */
    @Override public boolean equals(Object o) { return o instanceof StandInOfflinePlayer p && p.id.equals(id); }

    @Override public int hashCode() { return id.hashCode(); }

    @Override public String toString() { return "OfflinePlayer{" + name + "}"; }
}
