/* Stand-in of the Paper server: the meta of an item stack. */
package dev.galriza.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.kyori.adventure.text.Component;

import org.bukkit.inventory.meta.ItemMeta;

/** Display name, lore, glint override, and the components text ({@code [..]}) the stack was created with. */
public final class StandInItemMeta implements ItemMeta {
    private Component displayName;
    private List<Component> lore;
    private Boolean glint;
    private String components;

    @Override public boolean hasDisplayName() { return displayName != null; }

    @Override public Component displayName() { return displayName; }

    @Override public void displayName(Component name) { displayName = name; }

    @Override public boolean hasLore() { return lore != null && !lore.isEmpty(); }

    @Override public List<Component> lore() { return lore == null ? null : new ArrayList<>(lore); }

    @Override public void lore(List<? extends Component> lines) { lore = lines == null ? null : new ArrayList<>(lines); }

    @Override public boolean hasEnchantmentGlintOverride() { return glint != null; }

    @Override public Boolean getEnchantmentGlintOverride() { return glint; }

    @Override public void setEnchantmentGlintOverride(Boolean override) { glint = override; }

    /** The components text the stack was created with, brackets included, or null. */
    public String components() { return components; }

    public void components(String text) { components = text; }

    /** Whether nothing is set. */
    public boolean isEmpty() { return displayName == null && lore == null && glint == null && components == null; }

    @Override public StandInItemMeta clone() {
        StandInItemMeta m = new StandInItemMeta();
        m.displayName = displayName;
        m.lore = lore == null ? null : new ArrayList<>(lore);
        m.glint = glint;
        m.components = components;
        return m;
    }

    @Override public boolean equals(Object o) {
        return o instanceof StandInItemMeta m && Objects.equals(m.displayName, displayName) && Objects.equals(m.lore, lore)
            && Objects.equals(m.glint, glint) && Objects.equals(m.components, components);
    }

    @Override public int hashCode() { return Objects.hash(displayName, lore, glint, components); }

    @Override public String toString() {
        return "meta{name=" + (displayName == null ? null : StandInServer.plain(displayName))
            + ", lore=" + (lore == null ? null : lore.stream().map(StandInServer::plain).toList())
            + ", glint=" + glint + ", components=" + components + "}";
    }
}
