/* Stand-in of the Paper API for Galriza's stand-in server: where datapacks are discovered during start-up. */
package io.papermc.paper.datapack;

import java.io.IOException;
import java.nio.file.Path;

import io.papermc.paper.plugin.lifecycle.event.registrar.Registrar;

public interface DatapackRegistrar extends Registrar {
    /** Registers the pack folder under the id. */
    void discoverPack(Path path, String id) throws IOException;
}
