/* Stand-in of the Paper server: the source of a command being run. */
package dev.galriza.standin;

import io.papermc.paper.command.brigadier.CommandSourceStack;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;

/** Stand-in of the Paper server: a command's source: sender, executor, position and rotation, and anchor. */
public final class StandInSource implements CommandSourceStack {
    private final CommandSender sender;
    private final Entity executor;
    private final Location location;
    private final EntityAnchorArgument.Anchor anchor;

    StandInSource(CommandSender sender, Entity executor, Location location, EntityAnchorArgument.Anchor anchor) {
        this.sender = sender;
        this.executor = executor;
        this.location = location.clone();
        this.anchor = anchor;
    }

    @Override public CommandSender getSender() { return sender; }

    @Override public Entity getExecutor() { return executor; }

    @Override public Location getLocation() { return location.clone(); }

    public EntityAnchorArgument.Anchor anchor() { return anchor; }

    @Override public String toString() {
        return "StandInSource{sender=" + sender.getName() + ", executor=" + (executor == null ? null : executor.getName())
            + ", location=" + location + ", anchor=" + anchor + "}";
    }
}
