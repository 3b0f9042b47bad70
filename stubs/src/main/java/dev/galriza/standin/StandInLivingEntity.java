/* Stand-in of the Paper server: a living entity: health, attributes, equipment, killer, air and absorption. */
package dev.galriza.standin;

import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;

/** Starts with 20 health (MAX_HEALTH 20), 300 air and nothing in hand. */
public class StandInLivingEntity extends StandInEntity implements LivingEntity {
    private final Map<Attribute, AttributeValue> attributes = new EnumMap<>(Attribute.class);
    private double health = 20;
    private Player killer;
    private int air = 300;
    private double absorption;
    private ItemStack mainHand;

    StandInLivingEntity(StandInServer server, UUID id, EntityType type, String name, Location location) {
        super(server, id, type, name, location);
        attributes.put(Attribute.MAX_HEALTH, new AttributeValue(Attribute.MAX_HEALTH, 20));
        attributes.put(Attribute.MOVEMENT_SPEED, new AttributeValue(Attribute.MOVEMENT_SPEED, 0.1));
        attributes.put(Attribute.ATTACK_DAMAGE, new AttributeValue(Attribute.ATTACK_DAMAGE, 1));
    }

    @Override public double getHealth() { return health; }

    @Override
    public void setHealth(double value) {
        double max = attributes.get(Attribute.MAX_HEALTH).getValue();
        if (value < 0 || value > max)
            throw new IllegalArgumentException("Health must be between 0 and " + max + ", but was " + value);
        // Only stores the value: health 0 does not kill the entity here, unlike the server, where
        // the entity then dies.
        health = value;
    }

    /**
     * Only MAX_HEALTH, MOVEMENT_SPEED and ATTACK_DAMAGE exist here, so any other attribute gives
     * null, whereas a real living entity also carries others such as ARMOR.
     */
    @Override public AttributeInstance getAttribute(Attribute attribute) { return attributes.get(attribute); }

    @Override
    public EntityEquipment getEquipment() {
        return new EntityEquipment() {
            @Override public ItemStack getItemInMainHand() { return mainHand == null ? new ItemStack(Material.AIR) : mainHand; }

            @Override public void setItemInMainHand(ItemStack item) { mainHand = item; }
        };
    }

    @Override public Player getKiller() { return killer; }

    @Override public void setKiller(Player killer) { this.killer = killer; }

    @Override public int getRemainingAir() { return air; }

    @Override public void setRemainingAir(int ticks) { air = ticks; }

    @Override public double getAbsorptionAmount() { return absorption; }

    @Override public void setAbsorptionAmount(double amount) { absorption = amount; }

    /** An attribute's base value; its value is the base value. */
    private static final class AttributeValue implements AttributeInstance {
        private final Attribute attribute;
        private double base;

        AttributeValue(Attribute attribute, double base) {
            this.attribute = attribute;
            this.base = base;
        }

        @Override public Attribute getAttribute() { return attribute; }

        @Override public double getBaseValue() { return base; }

        @Override public void setBaseValue(double value) { base = value; }

        /**
         * Returns the base value with no modifiers applied, unlike Bukkit, where the instance's
         * modifiers change the value.
         */
        @Override public double getValue() { return base; }
    }
}
