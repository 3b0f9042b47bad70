/* Stand-in of the Paper API for Galriza's stand-in server: what may register life-cycle handlers: a plugin or a bootstrap context. */
package io.papermc.paper.plugin.lifecycle.event;

public interface LifecycleEventOwner {
}
