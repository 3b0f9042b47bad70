/*
 * Maps script event names to Bukkit event classes and payload builders, then keeps registered
 * listeners in step with the events that loaded scripts ask for. A static table filled at class
 * load pairs each handwritten name with a builder. A name missing from the table but shaped like a
 * class name is resolved to an Event class and gets a reflective payload. rebind keeps one
 * listener per name, priority and ignoreCancelled triple. A fired event is moved to the main
 * thread if needed, turned into EventData, given a cancel hook when cancellable, and triggered on
 * each script whose three values match.
 */
package dev.galriza.paper;

import dev.galriza.lang.GalrizaException;
import dev.galriza.script.EventData;
import dev.galriza.script.Events;
import dev.galriza.script.Frame;
import dev.galriza.script.Reflect;
import dev.galriza.script.Runner;
import dev.galriza.script.Script;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Registers real Bukkit event listeners and drives matching scripts. The script-specific names
 * live in {@link dev.galriza.script.Events}; this class only knows how to listen and how
 * to fill a payload in from a live Bukkit event.
 */
final class PaperEvents {

    /**
     * type.cast lets the untyped Event handed to a listener reach the typed builder; a builder may
     * return null, which run treats as "skip this event".
     */
    private record Binding<T extends Event>(Class<T> type, Function<T, EventData> build) {
        EventData make(Event e) { return build.apply(type.cast(e)); }
    }

    /**
     * A TreeMap keeps the names sorted, and a second bind under the same name replaces the first.
     */
    private static final Map<String, Binding<?>> BINDINGS = new TreeMap<>();

    private static <T extends Event> void bind(String name, Class<T> type, Function<T, EventData> build) {
        BINDINGS.put(name, new Binding<>(type, build));
    }

    /**
     * A null stack reads as air, so interacting with an empty hand gives "minecraft:air".
     */
    private static String key(ItemStack i) { return i == null ? "minecraft:air" : i.getType().key().asString(); }

    /**
     * Null stays null, so the field is set to null; LEFT_CLICK_BLOCK becomes "left_click_block",
     * with Locale.ROOT keeping the result independent of the server's default locale.
     */
    private static String low(Enum<?> e) { return e == null ? null : e.name().toLowerCase(Locale.ROOT); }

    private static EventData blockData(EventData d, Block b) {
        // Adds the block id and its integer coordinates as longs to d and returns the same
        // payload, so it chains onto a builder.
        return d.field("block", b.getType().key().asString()).field("x", (long) b.getX())
                .field("y", (long) b.getY()).field("z", (long) b.getZ());
    }

    /**
     * Values a script gives to a numeric setter must be numbers, or the script gets a
     * GalrizaException.
     */
    private static double number(Object v) {
        // Any Number subclass is accepted, so a Long 4 becomes 4.0; a string such as "4" is not
        // parsed and falls through to the exception.
        if (v instanceof Number n) return n.doubleValue();
        throw new GalrizaException("expected a number, got " + v);
    }

    private static Entity shooterOf(Entity damager) {
        // An arrow shot by an entity yields that entity; when the shooter is null or not an
        // entity, the projectile itself is returned.
        if (damager instanceof Projectile p && p.getShooter() instanceof Entity shooter) return shooter;
        return damager;
    }

    /** Where bare class names are looked for, most specific game areas first. */
    private static final String[] PACKAGES = {
        "org.bukkit.event.block.", "org.bukkit.event.entity.", "org.bukkit.event.player.",
        "org.bukkit.event.inventory.", "org.bukkit.event.world.", "org.bukkit.event.server.",
        "org.bukkit.event.weather.", "org.bukkit.event.vehicle.", "org.bukkit.event.hanging.",
        "org.bukkit.event.enchantment.", "org.bukkit.event.raid.", "org.bukkit.event.",
        "io.papermc.paper.event.player.", "io.papermc.paper.event.entity.", "io.papermc.paper.event.block.",
        "io.papermc.paper.event.world.", "io.papermc.paper.event.server.", "io.papermc.paper.event.connection.",
        "io.papermc.paper.event.inventory.", "com.destroystokyo.paper.event.player.",
        "com.destroystokyo.paper.event.entity.", "com.destroystokyo.paper.event.block.",
        "com.destroystokyo.paper.event.server."
    };

    /** Resolve {@code ClassName} or a fully-qualified name to an Event subclass. */
    static Class<? extends Event> resolve(String className) {
        // A dot past the first character marks a qualified name, so "org.bukkit.event.Foo" takes
        // this branch and "Foo" scans PACKAGES.
        if (className.indexOf('.') > 0) {
            // A fully-qualified name goes through the reflection allow-list instead of the package list.
            if (!Reflect.nameAllowed(className)) return null;
            // A class that is missing or not an Event subclass yields null.
            Class<?> c = PaperHost.findClass(className);
            return c != null && Event.class.isAssignableFrom(c) ? c.asSubclass(Event.class) : null;
        }
        // Packages are tried in array order and the first Event class found wins, so a same-named
        // class in a later package is never reached; loading with initialize false skips static
        // initialisers, and LinkageError covers classes that fail to link.
        for (String pkg : PACKAGES) {
            try {
                Class<?> c = Class.forName(pkg + className, false, Event.class.getClassLoader());
                if (Event.class.isAssignableFrom(c)) return c.asSubclass(Event.class);
            } catch (ClassNotFoundException | LinkageError ignored) {
            }
        }
        // Null means no match; rebind then logs a warning for the name.
        return null;
    }

    /** Methods that hand back the entity a bare handler thought it was talking about. */
    private static final List<String> SUBJECT_GETTERS = List.of(
            "player", "entity", "whoClicked", "damager", "remover", "attacker", "shooter", "initiator");

    /**
     * A payload for an event with no handwritten one. We cannot describe a field we do not know the
     * name of, but an entity is recognisably an entity — so a handler can still act on it.
     */
    private static EventData generic(String name, Event e) {
        // First pass: the getter names are tried in list order through Reflect.get, and the first
        // that returns an Entity fills "entity", plus "player" when it is a Player, and ends the
        // pass; a GalrizaException from Reflect.get just moves on to the next name.
        EventData d = new EventData(name, e);
        for (String g : SUBJECT_GETTERS) {
            try {
                if (!(Reflect.get(e, g) instanceof Entity en)) continue;
                d.role("entity", en);
                if (en instanceof Player) d.role("player", en);
                break;
            } catch (GalrizaException ignored) { /* not there */ }
        }
        // Second pass: each public no-argument getter whose return type is an Entity becomes a
        // role named from the text after "get", so getDamager gives "damager".
        int seen = 0;
        // getMethods returns methods in no particular order, so which getters fall inside the cap
        // can differ between runs.
        for (Method m : e.getClass().getMethods()) {
            if (m.getParameterCount() != 0 || !Entity.class.isAssignableFrom(m.getReturnType())
                    || !m.getName().startsWith("get") || m.getName().length() < 4) continue;
            // seen is incremented before the test, so twelve getters are probed and the thirteenth
            // stops the loop.
            if (++seen > 12) break; // probe at most a dozen entity getters
            try {
                // A getter that returns null fails the instanceof test and adds no role;
                // reflective or runtime failures skip just that getter.
                if (m.invoke(e) instanceof Entity en)
                    d.role(Character.toLowerCase(m.getName().charAt(3)) + m.getName().substring(4), en);
            } catch (ReflectiveOperationException | RuntimeException ignored) { /* skip it */ }
        }
        return d;
    }

    private static <T extends Event> Binding<T> genericBinding(String name, Class<T> type) {
        // Used for names resolved by reflection, where no handwritten builder exists.
        return new Binding<>(type, ev -> generic(name, ev));
    }

    static {
        bind("join", PlayerJoinEvent.class, e -> new EventData("join", e).role("player", e.getPlayer()));
        bind("quit", PlayerQuitEvent.class, e -> new EventData("quit", e).role("player", e.getPlayer())
                .field("reason", low(e.getReason())));
        // Cause falls back to "unknown" when the player has no recorded last damage; killer is
        // passed even when it is null.
        bind("death", PlayerDeathEvent.class, e -> {
            EntityDamageEvent last = e.getEntity().getLastDamageCause();
            return new EventData("death", e).role("player", e.getEntity())
                    .role("killer", e.getEntity().getKiller())
                    .field("cause", last == null ? "unknown" : low(last.getCause()));
        });
        // PlayerDeathEvent extends EntityDeathEvent, so a player killed by a player yields both a
        // death and a kill payload.
        bind("kill", EntityDeathEvent.class, e -> {
            Player killer = e.getEntity().getKiller();
            // Returning null drops the event for kill handlers while the death binding still
            // reports it.
            if (killer == null) return null; // natural deaths aren't kills
            return new EventData("kill", e).role("killer", killer).role("killed", e.getEntity())
                    .field("type", e.getEntityType().key().asString());
        });
        bind("respawn", PlayerRespawnEvent.class, e -> new EventData("respawn", e)
                .role("player", e.getPlayer()).field("bed", e.isBedSpawn())
                .field("reason", low(e.getRespawnReason())));
        // Chat is usually fired off the main thread; deliver waits for the main thread to run
        // handlers before the event goes on.
        bind("chat", AsyncChatEvent.class, e -> new EventData("chat", e)
                .role("player", e.getPlayer())
                .field("message", PlainTextComponentSerializer.plainText().serialize(e.message()))
                // Scripts may rewrite the chat message.
                .setter("message", v -> e.message(Component.text(String.valueOf(v)))));
        bind("breakBlock", BlockBreakEvent.class, e -> blockData(
                new EventData("breakBlock", e).role("player", e.getPlayer()), e.getBlock()));
        bind("placeBlock", BlockPlaceEvent.class, e -> blockData(
                new EventData("placeBlock", e).role("player", e.getPlayer()), e.getBlockPlaced()));
        bind("interact", PlayerInteractEvent.class, e -> {
            EventData d = new EventData("interact", e).role("player", e.getPlayer())
                    .field("action", low(e.getAction())).field("hand", low(e.getHand()))
                    .field("item", key(e.getItem()));
            // Block fields are added only when a block was clicked, so clicks in the air carry no
            // block, x, y or z.
            return e.getClickedBlock() != null ? blockData(d, e.getClickedBlock()) : d;
        });
        bind("interactEntity", PlayerInteractEntityEvent.class,
                e -> new EventData("interactEntity", e).role("player", e.getPlayer())
                        .role("target", e.getRightClicked())
                        .field("hand", low(e.getHand())));
        // amount reads the final damage; a script's new value goes through setDamage, and number
        // rejects a non-number with a GalrizaException.
        bind("dealDamage", EntityDamageByEntityEvent.class, e -> new EventData("dealDamage", e)
                .role("attacker", shooterOf(e.getDamager())).role("attacked", e.getEntity())
                .field("cause", low(e.getCause())).field("amount", e.getFinalDamage())
                .setter("amount", v -> e.setDamage(number(v))));
        // EntityDamageByEntityEvent is a subclass of EntityDamageEvent, so a hit by an entity
        // reaches both dealDamage and takeDamage handlers.
        bind("takeDamage", EntityDamageEvent.class, e -> {
            EventData d = new EventData("takeDamage", e).role("attacked", e.getEntity())
                    .field("cause", low(e.getCause())).field("amount", e.getFinalDamage())
                    .setter("amount", v -> e.setDamage(number(v)));
            // The attacker role is set only for damage done by an entity; fall or fire damage has
            // none.
            if (e instanceof EntityDamageByEntityEvent by) d.role("attacker", shooterOf(by.getDamager()));
            return d;
        });
        bind("command", PlayerCommandPreprocessEvent.class, e -> new EventData("command", e)
                .role("player", e.getPlayer()).field("command", e.getMessage()));
        // Coordinates come from the destination location as doubles.
        bind("teleport", PlayerTeleportEvent.class, e -> new EventData("teleport", e)
                .role("player", e.getPlayer()).field("cause", low(e.getCause()))
                .field("x", e.getTo().getX()).field("y", e.getTo().getY()).field("z", e.getTo().getZ()));
        bind("gamemode", PlayerGameModeChangeEvent.class, e -> new EventData("gamemode", e)
                .role("player", e.getPlayer()).field("mode", low(e.getNewGameMode())));
        bind("changeWorld", PlayerChangedWorldEvent.class, e -> new EventData("changeWorld", e)
                .role("player", e.getPlayer()).field("from", e.getFrom().getName()));
        bind("consume", PlayerItemConsumeEvent.class, e -> new EventData("consume", e)
                .role("player", e.getPlayer()).field("item", key(e.getItem())));
        bind("drop", PlayerDropItemEvent.class, e -> new EventData("drop", e)
                .role("player", e.getPlayer()).field("item", key(e.getItemDrop().getItemStack())));
        bind("pickup", EntityPickupItemEvent.class,
                e -> new EventData("pickup", e).role("entity", e.getEntity())
                        .field("item", key(e.getItem().getItemStack())));
        bind("sneak", PlayerToggleSneakEvent.class, e -> new EventData("sneak", e)
                .role("player", e.getPlayer()).field("sneaking", e.isSneaking()));
        bind("itemHeld", PlayerItemHeldEvent.class, e -> new EventData("itemHeld", e)
                .role("player", e.getPlayer()).field("slot", (long) e.getNewSlot())
                .field("from", (long) e.getPreviousSlot()));
        // The noisiest event there is, so only report moves that changed the block the player is standing in.
        bind("move", PlayerMoveEvent.class, e -> {
            Location f = e.getFrom(), t = e.getTo();
            // Moves that stay in the same block are dropped: x going from 10.2 to 10.9 stays in
            // block 10 and is skipped, while 10.9 to 11.1 is reported; turning the head alone is
            // also skipped, and worlds are compared by reference.
            if (t == null || (f.getBlockX() == t.getBlockX() && f.getBlockY() == t.getBlockY()
                    && f.getBlockZ() == t.getBlockZ() && f.getWorld() == t.getWorld())) return null;
            return new EventData("move", e).role("player", e.getPlayer())
                    .field("x", t.getX()).field("y", t.getY()).field("z", t.getZ());
        });
        bind("click", InventoryClickEvent.class, e -> {
            // Clicks by a non-player HumanEntity produce no payload.
            if (!(e.getWhoClicked() instanceof Player p)) return null;
            GuiManager gm = PaperEvents.guiRef;
            // The GUI id is looked up from the top inventory; an empty string means the clicked
            // inventory is not one the GuiManager knows.
            String gui = gm == null ? null : gm.idOf(p, e.getView().getTopInventory());
            return new EventData("click", e).role("player", p).field("slot", (long) e.getSlot())
                    .field("item", key(e.getCurrentItem())).field("gui", gui == null ? "" : gui)
                    .field("click", low(e.getClick()));
        });
        bind("closeGui", InventoryCloseEvent.class, e -> {
            GuiManager gm = PaperEvents.guiRef;
            // Closing an inventory the GuiManager does not recognise produces no payload, unlike
            // click, which still reports it with an empty gui.
            if (gm == null || !(e.getPlayer() instanceof Player p)) return null;
            String gui = gm.idOf(p, e.getView().getTopInventory());
            return gui == null ? null : new EventData("closeGui", e).role("player", p).field("gui", gui);
        });
        bind("shoot", EntityShootBowEvent.class, e -> new EventData("shoot", e)
                .role("shooter", e.getEntity()).field("force", (double) e.getForce())
                .field("item", key(e.getBow())));
    }

    private static EventPriority priority(String p) {
        // Matching is exact and case-sensitive, so "normal", "HIGH" and any unknown string all map
        // to NORMAL.
        return switch (p) {
            case "lowest" -> EventPriority.LOWEST;
            case "low" -> EventPriority.LOW;
            case "high" -> EventPriority.HIGH;
            case "highest" -> EventPriority.HIGHEST;
            case "monitor" -> EventPriority.MONITOR;
            default -> EventPriority.NORMAL;
        };
    }

    /** Script event names that have no Bukkit binding here. */
    static List<String> unbound() {
        // Names from Events with no entry in BINDINGS; such a name can still work if it resolves
        // as a class name.
        List<String> missing = new ArrayList<>();
        for (String n : Events.names()) if (!BINDINGS.containsKey(n)) missing.add(n);
        return missing;
    }

    private final JavaPlugin plugin;
    private final Runner runner;
    /**
     * Static because the static builders read it; each constructor call overwrites it, so the
     * latest GuiManager wins, and volatile makes the write visible to other threads.
     */
    private static volatile GuiManager guiRef;
    /**
     * Maps a "name|priority|ignoreCancelled" key to its listener, for example "join|normal|false".
     */
    private final Map<String, Listener> active = new HashMap<>();
    /**
     * Depth of run calls currently on the stack; run only executes on the main thread.
     */
    private int nesting;
    private static final int MAX_NESTING = 8;

    PaperEvents(JavaPlugin plugin, Runner runner, GuiManager gui) {
        this.plugin = plugin;
        this.runner = runner;
        guiRef = gui;
    }

    /** Re-wire listeners so exactly the events used by some loaded script are registered. */
    void rebind() {
        // Scripts sharing the same triple collapse into one entry, so they share a single
        // listener.
        Map<String, String[]> needed = new HashMap<>();
        for (Script s : runner.scripts.values())
            for (String name : s.events)
                needed.put(name + "|" + s.priority + "|" + s.ignoreCancelled,
                        new String[] { name, s.priority, String.valueOf(s.ignoreCancelled) });

        // Iterates over a copy of the keys so entries can be removed; listeners no longer needed
        // are unregistered.
        for (String key : new ArrayList<>(active.keySet())) {
            if (!needed.containsKey(key)) HandlerList.unregisterAll(active.remove(key));
        }

        for (Map.Entry<String, String[]> n : needed.entrySet()) {
            // Triples already listened to are left alone rather than registered twice.
            if (active.containsKey(n.getKey())) continue;
            String name = n.getValue()[0], prio = n.getValue()[1];
            boolean ignore = Boolean.parseBoolean(n.getValue()[2]);
            Binding<?> b = BINDINGS.get(name);
            // An unknown name that looks like a class name is bound to that event class by reflection.
            if (b == null && Events.isClassName(name)) {
                Class<? extends Event> c = resolve(name);
                if (c != null) b = genericBinding(name, c);
            }
            if (b == null) {
                plugin.getLogger().warning("No Bukkit event named '" + name
                        + "' (use one of /galriza events, or a class like EntityExplodeEvent)");
                continue;
            }
            final Binding<?> binding = b;
            // An empty Listener serves only as the handle that HandlerList.unregisterAll removes
            // later.
            Listener l = new Listener() { };
            try {
                Bukkit.getPluginManager().registerEvent(binding.type(), l, priority(prio),
                    (listener, event) -> {
                        // The isInstance test guards the cast inside Binding.make; the last
                        // registerEvent argument tells Bukkit to skip already cancelled events
                        // when ignore is true.
                        if (binding.type().isInstance(event)) deliver(name, prio, ignore, binding, event);
                    },
                    plugin, ignore);
            } catch (RuntimeException ex) {
                // Bukkit refuses to listen to some event classes; warn and skip them.
                plugin.getLogger().warning("Cannot listen to " + name + ": " + ex.getMessage());
                // A failed registration is not put in active, so the next rebind tries it again.
                continue;
            }
            // Stored under the triple key, so the stale-listener loop in rebind can find it.
            active.put(n.getKey(), l);
        }
    }

    void unbindAll() {
        // Unregisters every listener this instance holds and empties active, leaving no events
        // bound until the next rebind.
        for (Listener l : active.values()) HandlerList.unregisterAll(l);
        active.clear();
    }

    /** Events can arrive off the main thread (notably chat); scripts are run on the main thread. */
    private void deliver(String name, String prio, boolean ignore, Binding<?> b, Event event) {
        // On the main thread the scripts run straight away.
        if (Bukkit.isPrimaryThread()) {
            run(name, prio, ignore, b, event);
            return;
        }
        try {
            // Off the main thread, the calling thread blocks for up to two seconds while the main
            // thread runs the scripts, so a cancel or message change can land before the event
            // continues.
            Bukkit.getScheduler().callSyncMethod(plugin, () -> { run(name, prio, ignore, b, event); return null; })
                    .get(2, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            plugin.getLogger().warning("event " + name + ": handler did not finish in time");
        } catch (Exception e) {
            // The interrupt flag is restored, and an ExecutionException is unwrapped so the log
            // shows the handler's own failure.
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            plugin.getLogger().log(Level.WARNING, "event " + name + ": handler failed",
                    e instanceof ExecutionException x ? x.getCause() : e);
        }
    }

    private void run(String name, String prio, boolean ignore, Binding<?> b, Event event) {
        // A handler whose actions fire further events re-enters run; at eight levels deep further
        // deliveries are dropped with a warning, keeping nesting between 0 and 8.
        if (nesting >= MAX_NESTING) {
            plugin.getLogger().warning("event " + name + ": nesting limit reached, skipped");
            return;
        }
        nesting++;
        try {
            EventData data = b.make(event);
            // A null payload ends the delivery here; the finally block still lowers nesting.
            if (data == null) return;
            // Only cancellable events get a cancel hook.
            if (event instanceof Cancellable c) data.cancel = () -> c.setCancelled(true);
            Object subject = data.subject();
            // Players are CommandSenders and act as the sender themselves; any other subject, or
            // none, runs as the console.
            Object sender = subject instanceof CommandSender ? subject : Bukkit.getConsoleSender();
            // Loops over a copy, so changes to runner.scripts during a trigger do not affect this
            // loop.
            for (Script s : new ArrayList<>(runner.scripts.values())) {
                // A script must match name, priority and ignoreCancelled, so each script runs only
                // from the listener registered for its own triple.
                if (!s.events.contains(name) || !s.priority.equals(prio) || s.ignoreCancelled != ignore) continue;
                runner.trigger(s, new Frame(s.name, sender, subject, data, List.of()));
            }
        } finally {
            nesting--;
        }
    }
}
