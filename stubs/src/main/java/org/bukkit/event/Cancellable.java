/* Stand-in of the Paper API for Galriza's stand-in server: an event a listener can cancel. */
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
