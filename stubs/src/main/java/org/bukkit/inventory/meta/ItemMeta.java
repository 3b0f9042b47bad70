/* Stand-in of the Paper API for Galriza's stand-in server: an item's name, lore and glint. */
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.text.Component;

public interface ItemMeta extends Cloneable {
    boolean hasDisplayName();

    Component displayName();

    void displayName(Component name);

    boolean hasLore();

    List<Component> lore();

    void lore(List<? extends Component> lore);

    boolean hasEnchantmentGlintOverride();

    Boolean getEnchantmentGlintOverride();

    /** True forces the glint, false hides it, null leaves it to the item. */
    void setEnchantmentGlintOverride(Boolean override);

    ItemMeta clone();
}
