/* Stand-in of the Paper API for Galriza's stand-in server: a living entity dies. */
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;

public class EntityDeathEvent extends EntityEvent {
    public EntityDeathEvent(LivingEntity entity) {
        super(entity);
    }

    @Override public LivingEntity getEntity() { return (LivingEntity) entity; }
}
