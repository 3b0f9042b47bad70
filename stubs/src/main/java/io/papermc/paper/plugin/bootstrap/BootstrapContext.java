/* Stand-in of the Paper API for Galriza's stand-in server: what a bootstrapper is given. */
package io.papermc.paper.plugin.bootstrap;

import java.nio.file.Path;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventOwner;

import net.kyori.adventure.text.logger.slf4j.ComponentLogger;

public interface BootstrapContext extends LifecycleEventOwner {
    /** The plugin's jar, or its classes folder. */
    Path getPluginSource();

    /** {@code <server folder>/plugins/<name>}. */
    Path getDataDirectory();

    ComponentLogger getLogger();

    LifecycleEventManager<BootstrapContext> getLifecycleManager();
}
