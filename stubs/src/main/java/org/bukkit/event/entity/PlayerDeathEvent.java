/* Stand-in of the Paper API for Galriza's stand-in server: a player dies. */
package org.bukkit.event.entity;

import org.bukkit.entity.Player;

public class PlayerDeathEvent extends EntityDeathEvent {
    public PlayerDeathEvent(Player player) {
        super(player);
    }

    @Override public Player getEntity() { return (Player) entity; }

    public Player getPlayer() { return (Player) entity; }
}
