/* Stand-in of the Paper API for Galriza's stand-in server: a mob that can walk somewhere. */
package org.bukkit.entity;

import com.destroystokyo.paper.entity.Pathfinder;

public interface Mob extends LivingEntity {
    Pathfinder getPathfinder();
}
