/* Stand-in of the Paper API for Galriza's stand-in server: what can shoot a projectile. */
package org.bukkit.projectiles;

public interface ProjectileSource {
}
