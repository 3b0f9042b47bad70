/* Stand-in of the Paper API for Galriza's stand-in server: where an owner registers its life-cycle handlers. */
package io.papermc.paper.plugin.lifecycle.event;

import io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;

public interface LifecycleEventManager<O extends LifecycleEventOwner> {
    <E extends LifecycleEvent> void registerEventHandler(LifecycleEventType<? super O, E> eventType,
                                                         LifecycleEventHandler<? super E> handler);
}
