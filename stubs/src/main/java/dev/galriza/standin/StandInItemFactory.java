/* Stand-in of the Paper server: item stacks from item text. */
package dev.galriza.standin;

import org.bukkit.Material;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.ItemStack;

/** {@code minecraft:stone}, {@code stone} or {@code stone[component=...]}; the bracket text is kept on the meta. */
final class StandInItemFactory implements ItemFactory {
    @Override
    public ItemStack createItemStack(String input) {
        if (input == null) throw new IllegalArgumentException("Item text cannot be null");
        String text = input.strip();
        String components = null;
        int bracket = text.indexOf('[');
        if (bracket >= 0) {
            if (!text.endsWith("]")) throw new IllegalArgumentException("Unclosed components in '" + input + "'");
            components = text.substring(bracket);
            text = text.substring(0, bracket);
        }
        int colon = text.indexOf(':');
        if (colon >= 0 && !text.substring(0, colon).equals("minecraft"))
            throw new IllegalArgumentException("Unknown item '" + text + "'");
        Material m = text.isEmpty() || !text.equals(text.toLowerCase(java.util.Locale.ROOT)) ? null : Material.matchMaterial(text);
        if (m == null) throw new IllegalArgumentException("Unknown item '" + text + "'");
        ItemStack stack = new ItemStack(m, 1);
        if (components != null) {
            String c = components;
            // The bracket text is stored as plain text and never parsed or checked, whereas
            // Paper's factory parses the components and applies them to the stack.
            stack.editMeta(meta -> ((StandInItemMeta) meta).components(c));
        }
        return stack;
    }
}
