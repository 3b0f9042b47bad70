/* Stand-in of the Paper API for Galriza's stand-in server: the state of a block. */
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public interface BlockState {
    Block getBlock();

    Material getType();

    World getWorld();

    Location getLocation();

    int getX();

    int getY();

    int getZ();
}
