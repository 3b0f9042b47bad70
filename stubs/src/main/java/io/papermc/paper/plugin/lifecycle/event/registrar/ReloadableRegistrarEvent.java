/* Stand-in of the Paper API for Galriza's stand-in server: a registrar event that can fire again on reload. */
package io.papermc.paper.plugin.lifecycle.event.registrar;

public interface ReloadableRegistrarEvent<R extends Registrar> extends RegistrarEvent<R> {
    Cause cause();

    /** Why the event fired. */
    enum Cause { INITIAL, RELOAD }
}
