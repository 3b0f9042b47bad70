/* Stand-in of the Paper API for Galriza's stand-in server: a player leaves. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerQuitEvent extends PlayerEvent {
    private final QuitReason reason;

    public PlayerQuitEvent(Player player, QuitReason reason) {
        super(player);
        this.reason = reason;
    }

    public QuitReason getReason() { return reason; }

    /** Why the player left. */
    public enum QuitReason { DISCONNECTED, KICKED, TIMED_OUT, ERRONEOUS_STATE }
}
