/* Stand-in of the Paper server: a view a player has open: top and bottom inventory and a title. */
package dev.galriza.standin;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/** Setting the title of the view a player has open prints {@code [title <player>] <plain title>}. */
public class StandInView implements InventoryView {
    private final HumanEntity player;
    private final Inventory top;
    private final Inventory bottom;
    private final InventoryType type;
    private Component title;

    StandInView(HumanEntity player, Inventory top, Inventory bottom, InventoryType type, Component title) {
        this.player = player;
        this.top = top;
        this.bottom = bottom;
        this.type = type;
        this.title = title == null ? type.defaultTitle() : title;
    }

    @Override public Inventory getTopInventory() { return top; }

    @Override public Inventory getBottomInventory() { return bottom; }

    @Override public HumanEntity getPlayer() { return player; }

    @Override public InventoryType getType() { return type; }

    @Override public Component title() { return title; }

    @Override public String getTitle() { return LegacyComponentSerializer.legacySection().serialize(title); }

    @Override
    public void setTitle(String legacy) {
        title = LegacyComponentSerializer.legacySection().deserialize(legacy);
        // Where the real server sends the client a window title change, this stub only prints a
        // line, and only when this is the player's open view.
        if (player.getOpenInventory() == this)
            StandInServer.current().print("[title " + player.getName() + "] " + StandInServer.plain(title));
    }

    @Override public String toString() { return "View{" + type + ", " + StandInServer.plain(title) + "}"; }
}
