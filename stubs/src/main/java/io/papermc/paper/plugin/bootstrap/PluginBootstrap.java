/* Stand-in of the Paper API for Galriza's stand-in server: code a plugin runs before the server exists. */
package io.papermc.paper.plugin.bootstrap;

public interface PluginBootstrap {
    void bootstrap(BootstrapContext context);
}
