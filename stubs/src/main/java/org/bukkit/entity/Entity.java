/* Stand-in of the Paper API for Galriza's stand-in server: an entity in a world; entities are command senders. */
package org.bukkit.entity;

import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.Vector;

public interface Entity extends CommandSender {
    UUID getUniqueId();

    EntityType getType();

    Location getLocation();

    World getWorld();

    /** Moves the entity; true when it moved. */
    boolean teleport(Location location);

    Vector getVelocity();

    void setVelocity(Vector velocity);

    PersistentDataContainer getPersistentDataContainer();

    Set<String> getScoreboardTags();

    boolean addScoreboardTag(String tag);

    int getFireTicks();

    void setFireTicks(int ticks);

    boolean isInvulnerable();

    void setInvulnerable(boolean flag);

    boolean isGlowing();

    void setGlowing(boolean flag);

    boolean isSilent();

    void setSilent(boolean flag);

    boolean hasGravity();

    void setGravity(boolean gravity);

    EntityDamageEvent getLastDamageCause();

    void setLastDamageCause(EntityDamageEvent event);
}
