/* Stand-in of the Paper API for Galriza's stand-in server: where a mob is walking to. */
package com.destroystokyo.paper.entity;

import org.bukkit.Location;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;

/**
 * Declares fewer methods than Paper's Pathfinder, which also has findPath and getCurrentPath.
 */
public interface Pathfinder {
    Mob getEntity();

    boolean hasPath();

    void stopPathfinding();

    boolean moveTo(Location location, double speed);

    boolean moveTo(LivingEntity target, double speed);
}
