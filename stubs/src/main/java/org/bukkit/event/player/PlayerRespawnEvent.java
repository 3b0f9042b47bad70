/* Stand-in of the Paper API for Galriza's stand-in server: a player respawns. */
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class PlayerRespawnEvent extends PlayerEvent {
    private Location respawnLocation;
    private final boolean bedSpawn;
    private final RespawnReason reason;

    public PlayerRespawnEvent(Player player, Location respawnLocation, boolean bedSpawn, RespawnReason reason) {
        super(player);
        this.respawnLocation = respawnLocation;
        this.bedSpawn = bedSpawn;
        this.reason = reason;
    }

    public Location getRespawnLocation() { return respawnLocation; }

    /**
     * Paper rejects a null location, or one without a world, here; this stub stores any value.
     */
    public void setRespawnLocation(Location location) { respawnLocation = location; }

    public boolean isBedSpawn() { return bedSpawn; }

    public RespawnReason getRespawnReason() { return reason; }

    /** Why the player respawns. */
    public enum RespawnReason { DEATH, END_PORTAL, PLUGIN }
}
