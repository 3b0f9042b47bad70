/* Stand-in of the Paper API for Galriza's stand-in server: an entity takes damage. */
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

/** The final damage is the damage as set (the stand-in has no armour or effects). */
public class EntityDamageEvent extends EntityEvent implements Cancellable {
    private final DamageCause cause;
    private double damage;
    private boolean cancelled;

    public EntityDamageEvent(Entity damagee, DamageCause cause, double damage) {
        super(damagee);
        this.cause = cause;
        this.damage = damage;
    }

    public DamageCause getCause() { return cause; }

    public double getDamage() { return damage; }

    public void setDamage(double damage) { this.damage = damage; }

    /**
     * Paper works out the final damage from the base damage and its modifiers, so it can differ
     * from getDamage; here it never does.
     */
    public double getFinalDamage() { return damage; }

    @Override public boolean isCancelled() { return cancelled; }

    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    /** What caused the damage. */
    public enum DamageCause {
        ENTITY_ATTACK, ENTITY_SWEEP_ATTACK, PROJECTILE, FALL, FIRE, FIRE_TICK, LAVA, DROWNING, SUFFOCATION,
        STARVATION, POISON, MAGIC, WITHER, VOID, LIGHTNING, BLOCK_EXPLOSION, ENTITY_EXPLOSION, KILL, CUSTOM
    }
}
