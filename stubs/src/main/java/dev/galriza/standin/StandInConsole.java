/* Stand-in of the Paper server: the console sender, named CONSOLE, with every permission. */
package dev.galriza.standin;

import net.kyori.adventure.text.Component;

import org.bukkit.command.ConsoleCommandSender;

/** Messages to the console print {@code [to CONSOLE] <text>}. */
final class StandInConsole implements ConsoleCommandSender {
    private final StandInServer server;

    StandInConsole(StandInServer server) {
        this.server = server;
    }

    @Override public String getName() { return "CONSOLE"; }

    /**
     * Printed through the server's output with a "[to CONSOLE]" prefix rather than logged as
     * Paper's console does.
     */
    @Override public void sendMessage(Component message) { server.print("[to CONSOLE] " + StandInServer.plain(message)); }

    @Override public void sendMessage(String message) { server.print("[to CONSOLE] " + message); }

    @Override public boolean hasPermission(String permission) { return true; }

    @Override public boolean isOp() { return true; }

    @Override public String toString() { return "CONSOLE"; }
}
