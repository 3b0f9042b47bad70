/* Stand-in of the Paper API for Galriza's stand-in server: removes a listener's registrations. */
package org.bukkit.event;

import dev.galriza.standin.StandInPluginManager;

import org.bukkit.Bukkit;

public final class HandlerList {
    private HandlerList() {
    }

    /** Removes every registration of the listener from the running server. */
    public static void unregisterAll(Listener listener) {
        // With no server, or another plugin manager, this does nothing; Bukkit's HandlerList
        // removes the listener from each event's list itself.
        if (Bukkit.getServer() != null && Bukkit.getPluginManager() instanceof StandInPluginManager pm)
            pm.unregisterAll(listener);
    }
}
