/* Stand-in of the Paper API for Galriza's stand-in server: something handlers register things with. */
package io.papermc.paper.plugin.lifecycle.event.registrar;

public interface Registrar {
}
