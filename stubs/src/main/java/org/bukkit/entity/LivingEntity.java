/* Stand-in of the Paper API for Galriza's stand-in server: an entity with health. */
package org.bukkit.entity;

import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.projectiles.ProjectileSource;

public interface LivingEntity extends Entity, ProjectileSource {
    double getHealth();

    void setHealth(double health);

    /** The attribute's instance, or null when the entity has no such attribute. */
    AttributeInstance getAttribute(Attribute attribute);

    EntityEquipment getEquipment();

    /** The player who killed this entity, or null. */
    Player getKiller();

    void setKiller(Player killer);

    int getRemainingAir();

    void setRemainingAir(int ticks);

    double getAbsorptionAmount();

    void setAbsorptionAmount(double amount);
}
