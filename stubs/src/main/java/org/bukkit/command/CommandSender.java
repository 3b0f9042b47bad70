/* Stand-in of the Paper API for Galriza's stand-in server: anything that can run commands and be told things. */
package org.bukkit.command;

import net.kyori.adventure.text.Component;

public interface CommandSender {
    String getName();

    void sendMessage(Component message);

    void sendMessage(String message);

    boolean hasPermission(String permission);

    boolean isOp();
}
