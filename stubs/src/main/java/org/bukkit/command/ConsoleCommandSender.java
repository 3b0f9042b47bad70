/* Stand-in of the Paper API for Galriza's stand-in server: the server console, which has every permission. */
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
