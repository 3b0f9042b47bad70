/* Stand-in of the Paper server: an arrow and who shot it. */
package dev.galriza.standin;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Projectile;
import org.bukkit.projectiles.ProjectileSource;

final class StandInArrow extends StandInEntity implements Projectile {
    private ProjectileSource shooter;

    StandInArrow(StandInServer server, UUID id, Location location, ProjectileSource shooter) {
        super(server, id, EntityType.ARROW, "Arrow", location);
        this.shooter = shooter;
    }

    @Override public ProjectileSource getShooter() { return shooter; }

    @Override public void setShooter(ProjectileSource shooter) { this.shooter = shooter; }
}
