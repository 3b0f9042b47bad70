/* Stand-in of the Paper API for Galriza's stand-in server: an event of the server's start-up. */
package io.papermc.paper.plugin.lifecycle.event;

public interface LifecycleEvent {
}
