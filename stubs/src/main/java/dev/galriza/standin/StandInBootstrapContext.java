/* Stand-in of the Paper server: the context handed to the plugin's bootstrapper. */
package dev.galriza.standin;

import java.nio.file.Path;

import io.papermc.paper.plugin.bootstrap.BootstrapContext;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;

import net.kyori.adventure.text.logger.slf4j.ComponentLogger;

/** Stand-in of the Paper server: what the plugin's bootstrapper is given. */
final class StandInBootstrapContext implements BootstrapContext {
    private final Path source;
    private final Path dataDirectory;
    private final ComponentLogger logger;
    final StandInLifecycle.Manager<BootstrapContext> lifecycle = new StandInLifecycle.Manager<>();

    StandInBootstrapContext(Path source, Path dataDirectory, ComponentLogger logger) {
        this.source = source;
        this.dataDirectory = dataDirectory;
        this.logger = logger;
    }

    @Override public Path getPluginSource() { return source; }

    @Override public Path getDataDirectory() { return dataDirectory; }

    @Override public ComponentLogger getLogger() { return logger; }

    @Override public LifecycleEventManager<BootstrapContext> getLifecycleManager() { return lifecycle; }
}
