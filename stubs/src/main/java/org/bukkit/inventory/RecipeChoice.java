/* Stand-in of the Paper API for Galriza's stand-in server: what a recipe slot accepts. */
package org.bukkit.inventory;

import java.util.List;

import org.bukkit.Material;

public interface RecipeChoice {
    boolean test(ItemStack item);

    /** Any of the materials. */
    final class MaterialChoice implements RecipeChoice {
        private final List<Material> choices;

        public MaterialChoice(List<Material> choices) {
            // Only a null or empty list is rejected here; Bukkit's MaterialChoice also rejects air
            // among the choices.
            if (choices == null || choices.isEmpty()) throw new IllegalArgumentException("Must have at least one choice");
            this.choices = List.copyOf(choices);
        }

        public MaterialChoice(Material... choices) {
            this(List.of(choices));
        }

        public List<Material> getChoices() { return choices; }

        @Override public boolean test(ItemStack item) { return item != null && choices.contains(item.getType()); }

        @Override public boolean equals(Object o) { return o instanceof MaterialChoice m && m.choices.equals(choices); }

        @Override public int hashCode() { return choices.hashCode(); }

        @Override public String toString() { return "MaterialChoice{" + choices + "}"; }
    }

    /** Exactly this stack (material and meta). */
    final class ExactChoice implements RecipeChoice {
        private final List<ItemStack> choices;

        public ExactChoice(ItemStack stack) {
            // Only null is rejected here; Bukkit's ExactChoice also rejects an air stack.
            if (stack == null) throw new IllegalArgumentException("Stack cannot be null");
            this.choices = List.of(stack.clone());
        }

        public ItemStack getItemStack() { return choices.get(0).clone(); }

        public List<ItemStack> getChoices() { return choices; }

        @Override public boolean test(ItemStack item) {
            if (item == null) return false;
            ItemStack a = item.clone(), b = choices.get(0).clone();
            a.setAmount(1);
            b.setAmount(1);
            return a.equals(b);
        }

        @Override public boolean equals(Object o) { return o instanceof ExactChoice e && e.choices.equals(choices); }

        @Override public int hashCode() { return choices.hashCode(); }

        @Override public String toString() { return "ExactChoice{" + choices + "}"; }
    }
}
