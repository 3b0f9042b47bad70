/* Stand-in of the Paper server: an online player. */
package dev.galriza.standin;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;
import org.bukkit.scoreboard.Scoreboard;

/**
 * A player: 20 health and food, level 0, SURVIVAL, ping 0, an empty 36-slot inventory and 27-slot ender chest,
 * the main scoreboard. What the player is shown is printed (messages, action bar, tab list, names, sidebar,
 * opened and closed inventories, resource packs, plugin messages).
 */
public final class StandInPlayer extends StandInLivingEntity implements Player {
    private final StandInPlayerInventory inventory = new StandInPlayerInventory(this);
    private final StandInInventory enderChest =
        new StandInInventory(InventoryType.ENDER_CHEST, 27, InventoryType.ENDER_CHEST.defaultTitle(), this);
    private final InventoryView craftingView = new StandInView(this,
        new StandInInventory(InventoryType.CRAFTING, 5, InventoryType.CRAFTING.defaultTitle(), this), inventory,
        InventoryType.CRAFTING, InventoryType.CRAFTING.defaultTitle());
    private final List<PermissionAttachment> attachments = new CopyOnWriteArrayList<>();
    private volatile InventoryView openView;
    private GameMode gameMode = GameMode.SURVIVAL;
    private int food = 20;
    private int level;
    private boolean sneaking;
    private Component displayName;
    private Component listName;
    private Scoreboard scoreboard;

    StandInPlayer(StandInServer server, UUID id, String name, Location location) {
        super(server, id, EntityType.PLAYER, name, location);
        scoreboard = server.getScoreboardManager().getMainScoreboard();
    }

    // command sender ------------------------------------------------------------------------------------------------

    @Override public void sendMessage(Component message) { server.print("[to " + getName() + "] " + StandInServer.plain(message)); }

    @Override public void sendMessage(String message) { server.print("[to " + getName() + "] " + message); }

    @Override
    public boolean hasPermission(String permission) {
        return server.pluginManager().hasPermission(attachments, permission, isOp());
    }

    @Override public boolean isOp() { return server.isOp(getUniqueId()); }

    @Override public void setOp(boolean op) { server.setOp(getUniqueId(), op); }

    @Override public PermissionAttachment addAttachment(Plugin plugin) {
        // Accepts a disabled plugin, unlike Bukkit, which throws IllegalArgumentException when the
        // plugin is not enabled.
        PermissionAttachment a = new PermissionAttachment(plugin, this);
        attachments.add(a);
        return a;
    }

    /**
     * An attachment that is not on this player is ignored without error, unlike Bukkit, which
     * throws IllegalArgumentException for it.
     */
    @Override public void removeAttachment(PermissionAttachment attachment) { attachments.remove(attachment); }

    @Override public boolean isOnline() { return server.getPlayer(getUniqueId()) == this; }

    @Override public Player getPlayer() { return isOnline() ? this : null; }

    // state ---------------------------------------------------------------------------------------------------------

    @Override public int getFoodLevel() { return food; }

    @Override public void setFoodLevel(int level) { food = level; }

    @Override public int getLevel() { return level; }

    @Override public void setLevel(int level) { this.level = level; }

    @Override public int getPing() { return 0; }

    @Override public boolean isSneaking() { return sneaking; }

    @Override public void setSneaking(boolean sneaking) { this.sneaking = sneaking; }

    @Override public GameMode getGameMode() { return gameMode; }

    /**
     * Fires no PlayerGameModeChangeEvent, so no listener hears or can cancel the change, unlike
     * Paper.
     */
    @Override public void setGameMode(GameMode mode) { gameMode = mode; }

    @Override
    public EntityEquipment getEquipment() {
        return new EntityEquipment() {
            @Override public ItemStack getItemInMainHand() { return inventory.getItemInMainHand(); }

            @Override public void setItemInMainHand(ItemStack item) { inventory.setItemInMainHand(item); }
        };
    }

    // display -------------------------------------------------------------------------------------------------------

    @Override public void sendActionBar(Component message) {
        server.print("[actionbar " + getName() + "] " + StandInServer.plain(message));
    }

    @Override public void sendPlayerListHeaderAndFooter(Component header, Component footer) {
        server.print("[tablist " + getName() + "] " + StandInServer.plain(header) + " | " + StandInServer.plain(footer));
    }

    @Override public Component displayName() { return displayName == null ? Component.text(getName()) : displayName; }

    @Override public void displayName(Component name) {
        displayName = name;
        server.print("[nick " + getName() + "] " + (name == null ? "reset" : StandInServer.plain(name)));
    }

    @Override public Component playerListName() { return listName == null ? Component.text(getName()) : listName; }

    @Override public void playerListName(Component name) {
        listName = name;
        server.print("[listname " + getName() + "] " + (name == null ? "reset" : StandInServer.plain(name)));
    }

    @Override public Scoreboard getScoreboard() { return scoreboard; }

    @Override
    public void setScoreboard(Scoreboard board) {
        if (board == null) throw new IllegalArgumentException("Scoreboard cannot be null");
        scoreboard = board;
        String text = board instanceof StandInScoreboard s ? s.sidebarText() : null;
        server.print("[sidebar " + getName() + "] " + (text == null ? "none" : text));
    }

    @Override public void chat(String message) { server.chat(this, message); }

    @Override
    public void setResourcePack(String url, byte[] hash, Component prompt, boolean force) {
        if (url == null) throw new IllegalArgumentException("Resource pack URL cannot be null");
        if (hash != null && hash.length != 20)
            throw new IllegalArgumentException("Resource pack hash should be 20 bytes long but was " + hash.length);
        server.print("[resourcepack " + getName() + "] " + url);
    }

    @Override public void setResourcePack(String url, byte[] hash, boolean force) { setResourcePack(url, hash, null, force); }

    @Override
    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        // Throws IllegalArgumentException where Bukkit throws ChannelNotRegisteredException. It
        // also skips Bukkit's check that the client listens on the channel, so the message is
        // always printed, while Bukkit drops it for a client that does not listen.
        if (!server.messenger().isOutgoingChannelRegistered(source, channel))
            throw new IllegalArgumentException("Plugin " + source.getName() + " is not registered to send on channel " + channel);
        server.print("[plugin message " + getName() + " " + channel + "] " + message.length + " bytes");
    }

    // inventories ---------------------------------------------------------------------------------------------------

    @Override public PlayerInventory getInventory() { return inventory; }

    @Override public Inventory getEnderChest() { return enderChest; }

    @Override
    public InventoryView openInventory(Inventory top) {
        Component title = top instanceof StandInInventory s ? s.title() : top.getType().defaultTitle();
        InventoryView view = new StandInView(this, top, inventory, top.getType(), title);
        openInventory(view);
        return view;
    }

    /** Closes the open view (firing its close event), then opens this one and prints it with its filled slots. */
    @Override
    public void openInventory(InventoryView view) {
        // No InventoryOpenEvent is fired, so the view always opens, unlike Paper, where a listener
        // can cancel the opening.
        closeInventory();
        openView = view;
        Inventory top = view.getTopInventory();
        server.print("[open " + getName() + "] " + StandInServer.plain(view.title()) + " (" + top.getSize() + " slots)");
        for (int i = 0; i < top.getSize(); i++) {
            ItemStack s = top.getItem(i);
            if (s == null || s.getType().isAir()) continue;
            StringBuilder sb = new StringBuilder("  slot ").append(i).append(": ")
                .append(s.getType().getKey().asString()).append(" x").append(s.getAmount());
            ItemMeta m = s.getItemMeta();
            if (m.hasDisplayName()) sb.append(" \"").append(StandInServer.plain(m.displayName())).append('"');
            if (m.hasLore()) sb.append(" lore=[").append(String.join(" | ", m.lore().stream().map(StandInServer::plain).toList())).append(']');
            if (Boolean.TRUE.equals(m.getEnchantmentGlintOverride())) sb.append(" glow");
            server.print(sb.toString());
        }
    }

    @Override public InventoryView getOpenInventory() { InventoryView v = openView; return v != null ? v : craftingView; }

    /** Closes the open view, if any: prints {@code [close <player>]} and fires InventoryCloseEvent. */
    @Override
    public void closeInventory() {
        InventoryView v = openView;
        if (v == null) return;
        openView = null;
        server.print("[close " + getName() + "]");
        server.pluginManager().callEvent(new InventoryCloseEvent(v));
    }

    /** Drops the open view without an event (the player left). */
    void forgetView() { openView = null; }
}
