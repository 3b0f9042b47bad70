/* Stand-in of the Paper API for Galriza's stand-in server: a loaded world. */
package org.bukkit;

import java.util.List;
import java.util.UUID;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/** A world: its blocks, players and explosions. Its Adventure key is the world's key. */
public interface World extends Keyed {
    String getName();

    UUID getUID();

    Environment getEnvironment();

    WorldType getWorldType();

    long getSeed();

    Block getBlockAt(int x, int y, int z);

    Block getBlockAt(Location location);

    boolean isChunkLoaded(int chunkX, int chunkZ);

    int getMinHeight();

    int getMaxHeight();

    long getFullTime();

    Location getSpawnLocation();

    List<Player> getPlayers();

    List<Entity> getEntities();

    boolean createExplosion(Entity source, Location location, float power, boolean setFire, boolean breakBlocks);

    /** The dimension kind of a world. */
    enum Environment { NORMAL, NETHER, THE_END, CUSTOM }
}
