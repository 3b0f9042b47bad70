/* Stand-in of the Paper API for Galriza's stand-in server: a player's chat message, before it is shown. */
package io.papermc.paper.event.player;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerEvent;

/** The stand-in fires it on the main thread; a listener may replace the message or cancel it. */
public class AsyncChatEvent extends PlayerEvent implements Cancellable {
    private final Component originalMessage;
    private Component message;
    private boolean cancelled;

    public AsyncChatEvent(boolean async, Player player, Component message) {
        super(player, async);
        this.originalMessage = message;
        this.message = message;
    }

    public Component message() { return message; }

    public void message(Component message) { this.message = message; }

    public Component originalMessage() { return originalMessage; }

    @Override public boolean isCancelled() { return cancelled; }

    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
