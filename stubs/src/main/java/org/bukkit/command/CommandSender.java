/* Stand-in of the Paper API for Galriza's stand-in server: anything that can run commands and be told things. */
package org.bukkit.command;

import net.kyori.adventure.text.Component;
import org.bukkit.permissions.Permissible;

public interface CommandSender extends Permissible {
    String getName();

    void sendMessage(Component message);

    void sendMessage(String message);
}
