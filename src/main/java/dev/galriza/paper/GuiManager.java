package dev.galriza.paper;

import dev.galriza.lang.GalrizaException;
import dev.galriza.script.EventData;
import dev.galriza.script.GuiSpec;
import dev.galriza.script.Runner;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MenuType;
import org.bukkit.inventory.view.AnvilView;
import org.bukkit.inventory.view.builder.LocationInventoryViewBuilder;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The gui sessions: opens server inventories and menu screens for players and
 * relays clicks, anvil input and closes into galriza's Runner.
 */
final class GuiManager implements Listener {

    private static final MiniMessage MINI = MiniMessage.miniMessage();

    private final JavaPlugin plugin;
    private final Runner runner;

    /** a gui lives beyond its open call; the listeners handle later events, so the spec
     *  must be remembered keyed by who has it open, and dropped when it closes. */
    private static final class Session {
        final GuiSpec spec; final Inventory top;
        Session(GuiSpec spec, Inventory top) { this.spec = spec; this.top = top; }
    }
    /**
     * Keyed by player, so one gui per player; showing another replaces the earlier session.
     */
    private final Map<UUID, Session> sessions = new HashMap<>();

    GuiManager(JavaPlugin plugin, Runner runner) { this.plugin = plugin; this.runner = runner; }

    /** a MiniMessage string as a component. Bad markup is a friendly error, not a crash. */
    private static Component mini(String s) {
        try { return MINI.deserialize(s); }
        catch (RuntimeException e) { throw new GalrizaException("bad MiniMessage text '" + s + "': " + e.getMessage()); }
    }

    /** the gui title as a component; empty when no title is set. */
    private static Component title(GuiSpec spec) {
        return spec.title == null ? Component.empty() : mini(spec.title);
    }

    /** build one slot's item from its item id, amount, name, lore and glow; air for no item. */
    private static ItemStack build(GuiSpec.Slot s) {
        // Air ignores amount, name, lore and glow.
        if (s.item == null || s.item.equals("air") || s.item.equals("minecraft:air"))
            return new ItemStack(Material.AIR);
        ItemStack stack;
        try { stack = Bukkit.getItemFactory().createItemStack(s.item); }
        catch (IllegalArgumentException e) { throw new GalrizaException("bad item '" + s.item + "': " + e.getMessage()); }
        stack.setAmount(s.amount);
        if (s.name != null || !s.lore.isEmpty() || s.glow) {
            stack.editMeta(meta -> {
                if (s.name != null)
                    // strip the default italic unless the text itself sets it.
                    meta.displayName(Component.empty().decoration(TextDecoration.ITALIC, false).append(mini(s.name)));
                if (!s.lore.isEmpty())
                    meta.lore(s.lore.stream()
                        .map(l -> Component.empty().decoration(TextDecoration.ITALIC, false).append(mini(l)))
                        .toList());
                // Forces the glint without adding any enchantment.
                if (s.glow) meta.setEnchantmentGlintOverride(true);
            });
        }
        return stack;
    }

    /** paint a layout: clear first so a repaint (update) drops removed slots. */
    private static void render(Inventory inv, GuiSpec spec) {
        inv.clear();
        for (var e : spec.resolved().entrySet())
            if (e.getKey() >= 0 && e.getKey() < inv.getSize())
                inv.setItem(e.getKey(), build(e.getValue()));
    }

    /** a view of a typed menu at the player's location, without the reachability check. */
    private static <V extends InventoryView> InventoryView screen(
            MenuType.Typed<V, ? extends LocationInventoryViewBuilder<V>> type, Player p, Component title) {
        // With the check off the screen stays open although no real block stands at the location.
        return type.builder().title(title).location(p.getLocation()).checkReachable(false).build(p);
    }

    /** open a gui for {@code who}, which must be a player. Inventory types are created
     *  (or taken from the target's inventory, ender chest or a container block) and
     *  opened; the other types open a fresh menu screen. */
    void show(Object who, GuiSpec spec) {
        if (!(who instanceof Player p)) throw new GalrizaException("gui needs a player, got " + who);
        Component title = title(spec);
        Inventory top = switch (spec.type) {
            case "chest", "double_chest" -> Bukkit.createInventory(null, spec.size(), title);
            case "shulker_box" -> Bukkit.createInventory(null, InventoryType.SHULKER_BOX, title);
            case "barrel" -> Bukkit.createInventory(null, InventoryType.BARREL, title);
            case "hopper" -> Bukkit.createInventory(null, InventoryType.HOPPER, title);
            case "dispenser" -> Bukkit.createInventory(null, InventoryType.DISPENSER, title);
            case "dropper" -> Bukkit.createInventory(null, InventoryType.DROPPER, title);
            // These are the target's own inventories; rendering a built layout clears and
            // overwrites their real contents.
            case "ender_chest" -> target(spec, p).getEnderChest();
            case "inventory" -> target(spec, p).getInventory();
            case "container" -> {  // at = the block whose contents are shown
                // Coordinates are floored, so -0.5 picks block -1.
                Block b = p.getWorld().getBlockAt((int) Math.floor(spec.at[0]), (int) Math.floor(spec.at[1]),
                    (int) Math.floor(spec.at[2]));
                if (!(b.getState() instanceof Container c))
                    throw new GalrizaException("gui container: there is no container block at "
                        + spec.at[0] + " " + spec.at[1] + " " + spec.at[2]);
                yield c.getInventory();
            }
            // null sends every other type to the menu-screen branch below.
            default -> null;
        };
        InventoryView view;
        if (top != null) {
            if (spec.isBuilt()) render(top, spec);  // existing inventories are repainted only when built
            view = p.openInventory(top);    // openInventory returns null when the event cancels it
        } else {  // a menu screen of the type
            view = screenFor(spec.type, p, title);
            p.openInventory(view);
            // Prefill happens after opening, since the top inventory exists only on the view.
            if (view != null && spec.type.equals("anvil") && spec.isBuilt())  // the anvil prefills its inputs from slots 0 and 1
                for (var e : spec.resolved().entrySet())
                    if (e.getKey() >= 0 && e.getKey() <= 1)
                        view.getTopInventory().setItem(e.getKey(), build(e.getValue()));
        }
        // A cancelled open keeps no session and skips onOpen.
        if (view == null) return;
        // Stored before onOpen runs, so that script can already call update on this gui.
        sessions.put(p.getUniqueId(), new Session(spec, view.getTopInventory()));
        if (spec.onOpen != null) runner.runText(spec.onOpen, p, p, openData(p, spec, view));
    }

    private InventoryView screenFor(String type, Player p, Component title) {
        return switch (type) {
            case "crafting" -> screen(MenuType.CRAFTING, p, title);
            case "anvil" -> screen(MenuType.ANVIL, p, title);
            case "enchanting" -> screen(MenuType.ENCHANTMENT, p, title);
            case "grindstone" -> screen(MenuType.GRINDSTONE, p, title);
            case "loom" -> screen(MenuType.LOOM, p, title);
            case "smithing" -> screen(MenuType.SMITHING, p, title);
            case "stonecutter" -> screen(MenuType.STONECUTTER, p, title);
            case "cartography" -> screen(MenuType.CARTOGRAPHY_TABLE, p, title);
            case "furnace" -> screen(MenuType.FURNACE, p, title);
            case "blast_furnace" -> screen(MenuType.BLAST_FURNACE, p, title);
            case "smoker" -> screen(MenuType.SMOKER, p, title);
            case "brewing_stand" -> screen(MenuType.BREWING_STAND, p, title);
            // Unknown types throw before anything is opened.
            default ->
                throw new GalrizaException("gui type '" + type + "' is not supported by this server");
        };
    }

    /** the inventory/ender_chest owner: of=<player>, or the viewer when unset
     *  (inventory requires of). */
    private static HumanEntity target(GuiSpec spec, Player fallback) {
        if (spec.of == null) {
            if (spec.type.equals("inventory")) throw new GalrizaException("gui inventory needs of=<player>");
            return fallback;
        }
        if (spec.of instanceof HumanEntity h) return h;
        throw new GalrizaException("gui '" + spec.type + "': 'of' must be a player, got " + spec.of);
    }

    private static EventData openData(Player p, GuiSpec spec, InventoryView view) {
        return new EventData("openGui", view).role("player", p).field("gui", spec.id == null ? "" : spec.id);
    }

    /** re-applies changes to an open gui without closing it. */
    void update(Object who, GuiSpec patch) {
        if (!(who instanceof Player p)) return;
        Session s = sessions.get(p.getUniqueId());
        if (s == null) return;          // not open: nothing to update
        GuiSpec g = s.spec;
        if (patch.title != null) {
            g.title = patch.title;
            // setTitle takes a legacy string, so formatting the legacy section format cannot
            // express is dropped.
            p.getOpenInventory().setTitle(LegacyComponentSerializer.legacySection().serialize(title(g)));
        }
        // A null patch field means unchanged, so a patch cannot unset a field.
        if (patch.fill != null) g.fill = patch.fill;
        if (patch.border != null) g.border = patch.border;
        if (patch.locked != null) g.locked = patch.locked;
        if (patch.onOpen != null) g.onOpen = patch.onOpen;
        if (patch.onClose != null) g.onClose = patch.onClose;
        if (patch.onInput != null) g.onInput = patch.onInput;
        // Slots are merged per key and never removed by a patch.
        g.slots.putAll(patch.slots);    // render() resolves against the merged slots
        // An unbuilt gui keeps the merged slots but is not repainted.
        if (g.isBuilt()) render(s.top, g);
    }

    void close(Object who) {
        // The session is dropped by onClose, not here.
        if (who instanceof Player p) p.closeInventory();
    }

    /** the gui id for the menu this player has open, or null if it isn't a NIL gui. */
    String idOf(HumanEntity player, Inventory top) {
        Session s = sessions.get(player.getUniqueId());
        // An unnamed gui reports "" so that null keeps meaning the top inventory is not this
        // player's gui.
        return s != null && s.top.equals(top) ? (s.spec.id == null ? "" : s.spec.id) : null;
    }

    /** the open session for this player if this view's top inventory is their gui. */
    private Session sessionOf(HumanEntity who, InventoryView view) {
        Session s = sessions.get(who.getUniqueId());
        // Comparing the top inventory keeps a stale session from matching some other inventory the
        // player has open.
        return s != null && s.top.equals(view.getTopInventory()) ? s : null;
    }

    private static String kind(ClickType c) {
        return switch (c) {
            // Clicks not listed, such as number keys, map to "run".
            case LEFT, DOUBLE_CLICK -> "left";
            case RIGHT -> "right";
            case SHIFT_LEFT, SHIFT_RIGHT -> "shift";
            case MIDDLE -> "middle";
            case DROP, CONTROL_DROP -> "drop";
            default -> "run";
        };
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onClick(InventoryClickEvent e) {
        Session s = sessionOf(e.getWhoClicked(), e.getView());
        if (s == null) return;
        // A locked gui cancels every click in the view, including those in the player's own
        // inventory.
        if (s.spec.isLocked()) e.setCancelled(true);
        // the anvil-input path: taking the result (slot 2) on a typing gui runs onInput with $event.input.
        // The anvil view's getRenameText() is the live text field.
        if (s.spec.onInput != null && e.getView() instanceof AnvilView av && e.getRawSlot() == 2
                && e.getWhoClicked() instanceof Player ip) {
            e.setCancelled(true);                       // never actually take the result item
            String typed = av.getRenameText() == null ? "" : av.getRenameText();
            EventData idata = new EventData("click", e).role("player", ip).field("slot", 2L)
                .field("input", typed).field("gui", s.spec.id == null ? "" : s.spec.id)
                .field("click", e.getClick().name().toLowerCase(Locale.ROOT));
            idata.cancel = () -> e.setCancelled(true);
            runner.runText(s.spec.onInput, ip, ip, idata);
            // Deferred to the next tick rather than closed inside the click event.
            Bukkit.getScheduler().runTask(plugin, () -> ip.closeInventory());   // close after this event
            return;
        }
        // Only clicks inside the gui inventory itself run slot actions.
        if (!(e.getWhoClicked() instanceof Player p) || !s.top.equals(e.getClickedInventory())) return;
        // A built gui is looked up in its resolved layout, otherwise in the raw slots.
        GuiSpec.Slot slot = s.spec.isBuilt() ? s.spec.resolved().get(e.getSlot()) : s.spec.slots.get(e.getSlot());
        if (slot == null) return;             // an empty slot is inert
        String action = slot.actionFor(kind(e.getClick()));
        if (action == null) return;           // no action for this kind of click
        // Cancelled only when an action exists; on an unlocked gui a click without an action still
        // moves the item.
        e.setCancelled(true);
        EventData data = new EventData("click", e).role("player", p).field("slot", (long) e.getSlot())
            .field("gui", s.spec.id == null ? "" : s.spec.id)
            .field("click", e.getClick().name().toLowerCase(Locale.ROOT));
        data.cancel = () -> e.setCancelled(true);
        runner.runText(action, p, p, data);
        if (slot.close) Bukkit.getScheduler().runTask(plugin, () -> p.closeInventory());
    }

    /** on a typing gui, make the anvil free and keep a result in slot 2 so the input can be taken. */
    @EventHandler
    public void onPrepareAnvil(PrepareAnvilEvent e) {
        Session s = sessionOf(e.getView().getPlayer(), e.getView());
        if (s == null || s.spec.onInput == null) return;
        // Zero cost under a maximum of one lets the player take the result without levels.
        e.getView().setRepairCost(0);
        e.getView().setMaximumRepairCost(1);
        if (e.getResult() == null) {
            ItemStack first = e.getInventory().getItem(0);
            // If slot 0 is empty no result appears, so slot 2 cannot be clicked and onInput cannot
            // run.
            if (first != null) e.setResult(first.clone());   // echo the input item as the result
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onDrag(InventoryDragEvent e) {
        Session s = sessionOf(e.getWhoClicked(), e.getView());
        if (s != null && s.spec.isLocked()) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onClose(InventoryCloseEvent e) {
        Session s = sessionOf(e.getPlayer(), e.getView());
        if (s == null) return;
        // Removed before onClose runs, so a gui opened from onClose keeps its new session.
        sessions.remove(e.getPlayer().getUniqueId());
        if (s.spec.onClose == null || !(e.getPlayer() instanceof Player p)) return;
        EventData data = new EventData("closeGui", e).role("player", p)
            .field("gui", s.spec.id == null ? "" : s.spec.id);
        runner.runText(s.spec.onClose, p, p, data);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) { sessions.remove(e.getPlayer().getUniqueId()); }
}
