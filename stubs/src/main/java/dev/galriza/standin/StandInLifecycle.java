/* Stand-in of the Paper server: life-cycle event types, handler registries and registrar events. */
package dev.galriza.standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventOwner;
import io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler;
import io.papermc.paper.plugin.lifecycle.event.registrar.Registrar;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;

/** Stand-in of the Paper server: life-cycle event types, the handler registry of an owner, and registrar events. */
public final class StandInLifecycle {
    private StandInLifecycle() {
    }

    /** A new event type with the given name. */
    public static <O extends LifecycleEventOwner, E extends LifecycleEvent> LifecycleEventType<O, E> type(String name) {
        return new Type<>(name);
    }

    private record Type<O extends LifecycleEventOwner, E extends LifecycleEvent>(String name)
        implements LifecycleEventType<O, E> {
    }

    /** The handlers an owner registered, by event type, in registration order. */
    public static final class Manager<O extends LifecycleEventOwner> implements LifecycleEventManager<O> {
        private final Map<LifecycleEventType<?, ?>, List<LifecycleEventHandler<?>>> handlers = new LinkedHashMap<>();

        @Override
        public synchronized <E extends LifecycleEvent> void registerEventHandler(LifecycleEventType<? super O, E> eventType,
                                                                                 LifecycleEventHandler<? super E> handler) {
            handlers.computeIfAbsent(eventType, k -> new ArrayList<>()).add(handler);
        }

        /** Runs the handlers registered for the type with the event. */
        @SuppressWarnings("unchecked")
        <E extends LifecycleEvent> void fire(LifecycleEventType<?, E> type, E event) {
            List<LifecycleEventHandler<?>> list;
            synchronized (this) {
                list = new ArrayList<>(handlers.getOrDefault(type, List.of()));
            }
            for (LifecycleEventHandler<?> h : list) ((LifecycleEventHandler<E>) h).run(event);
        }
    }

    /** A registrar event fired at start-up. */
    record Event<R extends Registrar>(R registrar) implements ReloadableRegistrarEvent<R> {
        /**
         * Always INITIAL here; Paper also fires registrar events with cause RELOAD when the server
         * reloads its data.
         */
        @Override public Cause cause() { return Cause.INITIAL; }
    }
}
