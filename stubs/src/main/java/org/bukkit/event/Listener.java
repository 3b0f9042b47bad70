/* Stand-in of the Paper API for Galriza's stand-in server: an object whose handlers receive events. */
package org.bukkit.event;

public interface Listener {
}
