/* Stand-in of the Paper API for Galriza's stand-in server: who runs a brigadier command, as whom and where. */
package io.papermc.paper.command.brigadier;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;

public interface CommandSourceStack {
    CommandSender getSender();

    /** The entity the command runs as, or null. */
    Entity getExecutor();

    Location getLocation();
}
