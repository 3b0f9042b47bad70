/* Stand-in of the Paper server: an entity: position, velocity, flags, tags and persistent data. */
package dev.galriza.standin;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.Vector;

/** Messages sent to an entity that is not a player go nowhere; its permissions are the non-operator defaults. */
public class StandInEntity implements Entity {
    final StandInServer server;
    private final UUID id;
    private final EntityType type;
    private final String name;
    private volatile Location location;
    private Vector velocity = new Vector();
    private final StandInPdc pdc = new StandInPdc();
    private final Set<String> tags = new LinkedHashSet<>();
    private int fireTicks;
    private boolean invulnerable;
    private boolean glowing;
    private boolean silent;
    private boolean gravity = true;
    private EntityDamageEvent lastDamageCause;

    StandInEntity(StandInServer server, UUID id, EntityType type, String name, Location location) {
        this.server = server;
        this.id = id;
        this.type = type;
        this.name = name;
        this.location = location.clone();
    }

    @Override public UUID getUniqueId() { return id; }

    @Override public EntityType getType() { return type; }

    @Override public String getName() { return name; }

    @Override public Location getLocation() { return location.clone(); }

    @Override public World getWorld() { return location.getWorld(); }

    @Override
    public boolean teleport(Location to) {
        // A null target gives false here, while Bukkit rejects a null location with an exception.
        if (to == null || to.getWorld() == null) return false;
        location = to.clone();
        return true;
    }

    @Override public Vector getVelocity() { return velocity.clone(); }

    @Override
    public void setVelocity(Vector v) {
        velocity = v.clone();
        // Also prints the new velocity to the server output, which Bukkit does not.
        server.print("[velocity " + getName() + "] " + v.getX() + " " + v.getY() + " " + v.getZ());
    }

    @Override public PersistentDataContainer getPersistentDataContainer() { return pdc; }

    @Override public Set<String> getScoreboardTags() { return tags; }

    /**
     * No limit on the number of tags here, unlike the game, which refuses a new tag once an entity
     * has 1024.
     */
    @Override public boolean addScoreboardTag(String tag) { return tags.add(tag); }

    @Override public int getFireTicks() { return fireTicks; }

    @Override public void setFireTicks(int ticks) { fireTicks = ticks; }

    @Override public boolean isInvulnerable() { return invulnerable; }

    @Override public void setInvulnerable(boolean flag) { invulnerable = flag; }

    @Override public boolean isGlowing() { return glowing; }

    @Override public void setGlowing(boolean flag) { glowing = flag; }

    @Override public boolean isSilent() { return silent; }

    @Override public void setSilent(boolean flag) { silent = flag; }

    @Override public boolean hasGravity() { return gravity; }

    @Override public void setGravity(boolean flag) { gravity = flag; }

    @Override public EntityDamageEvent getLastDamageCause() { return lastDamageCause; }

    @Override public void setLastDamageCause(EntityDamageEvent event) { lastDamageCause = event; }

    // command sender ------------------------------------------------------------------------------------------------

    @Override public void sendMessage(Component message) {
    }

    @Override public void sendMessage(String message) {
    }

    @Override public boolean hasPermission(String permission) { return server.pluginManager().defaultPermission(permission, isOp()); }

    @Override public boolean isOp() { return false; }

    @Override public String toString() { return type + "{" + name + ", " + id + "}"; }
}
