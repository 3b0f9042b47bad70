/* Stand-in of the Paper server: a mob whose pathfinder records and prints where it is sent, and takes it there. */
package dev.galriza.standin;

import java.util.UUID;

import com.destroystokyo.paper.entity.Pathfinder;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;

/**
 * {@code moveTo} prints {@code [pathfind <mob>] to x y z speed s} or {@code [pathfind <mob>] to <target> speed s};
 * {@code stopPathfinding} prints {@code [pathfind <mob>] stop}. The mob arrives at once.
 */
public final class StandInMob extends StandInLivingEntity implements Mob {
    private volatile Location destination;
    private volatile LivingEntity target;

    StandInMob(StandInServer server, UUID id, EntityType type, String name, Location location) {
        super(server, id, type, name, location);
    }

    /** The last location the mob was sent to (a target's location at that time), or null when stopped. */
    public Location destination() { return destination == null ? null : destination.clone(); }

    /** The entity the mob was last sent to, or null. */
    public LivingEntity target() { return target; }

    private final Pathfinder pathfinder = new Pathfinder() {
        @Override public Mob getEntity() { return StandInMob.this; }

        // Stays true after the mob has arrived, until stopPathfinding, unlike Paper, where the
        // path ends once it is done.
        @Override public boolean hasPath() { return destination != null; }

        @Override
        public void stopPathfinding() {
            destination = null;
            target = null;
            server.print("[pathfind " + getName() + "] stop");
        }

        @Override
        public boolean moveTo(Location location, double speed) {
            destination = location.clone();
            target = null;
            teleport(location);
            server.print("[pathfind " + getName() + "] to " + location.getX() + " " + location.getY() + " "
                + location.getZ() + " speed " + speed);
            // Always true, unlike Paper, which returns false when no path can be found.
            return true;
        }

        @Override
        public boolean moveTo(LivingEntity to, double speed) {
            destination = to.getLocation();
            target = to;
            teleport(destination);
            server.print("[pathfind " + getName() + "] to " + to.getName() + " speed " + speed);
            return true;
        }
    };

    @Override public Pathfinder getPathfinder() { return pathfinder; }
}
