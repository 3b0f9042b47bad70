/* Stand-in of the Paper API for Galriza's stand-in server: a block position in a world. */
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public interface Block {
    Material getType();

    void setType(Material type);

    int getX();

    int getY();

    int getZ();

    World getWorld();

    Location getLocation();

    /** A snapshot of the block; chest and barrel blocks give a {@link Container}. */
    BlockState getState();
}
