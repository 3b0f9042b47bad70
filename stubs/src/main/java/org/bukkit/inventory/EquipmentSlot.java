/* Stand-in of the Paper API for Galriza's stand-in server: hands and armour slots. */
package org.bukkit.inventory;

public enum EquipmentSlot { HAND, OFF_HAND, FEET, LEGS, CHEST, HEAD }
