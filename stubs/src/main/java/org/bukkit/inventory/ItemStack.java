/* Stand-in of the Paper API for Galriza's stand-in server: a stack of items with its meta. */
package org.bukkit.inventory;

import java.util.Objects;
import java.util.function.Consumer;

import dev.galriza.standin.StandInItemMeta;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

/** A material, an amount and a meta (name, lore, glint, and the components text it was created with). */
public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private StandInItemMeta meta = new StandInItemMeta();

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        if (type == null) throw new IllegalArgumentException("Material cannot be null");
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }

    public void setType(Material type) { this.type = Objects.requireNonNull(type); }

    public int getAmount() { return amount; }

    public void setAmount(int amount) { this.amount = amount; }

    /** A copy of the meta; change it through {@link #editMeta} or {@link #setItemMeta}. */
    public ItemMeta getItemMeta() { return meta.clone(); }

    public boolean hasItemMeta() { return !meta.isEmpty(); }

    /**
     * This stub always returns true, while Paper returns false when the meta cannot apply to the
     * stack's material.
     */
    public boolean setItemMeta(ItemMeta itemMeta) {
        meta = itemMeta == null ? new StandInItemMeta() : (StandInItemMeta) itemMeta.clone();
        return true;
    }

    /** Edits the stack's meta in place. */
    public boolean editMeta(Consumer<? super ItemMeta> consumer) {
        consumer.accept(meta);
        return true;
    }

    @Override public ItemStack clone() {
        ItemStack c = new ItemStack(type, amount);
        c.meta = meta.clone();
        return c;
    }

    @Override public boolean equals(Object o) {
        return o instanceof ItemStack s && s.type == type && s.amount == amount && s.meta.equals(meta);
    }

    @Override public int hashCode() { return Objects.hash(type, amount, meta); }

    @Override public String toString() {
        return "ItemStack{" + type.getKey().asString() + " x " + amount + (meta.isEmpty() ? "" : ", " + meta) + "}";
    }
}
