/* Stand-in of the Paper server: the server itself: loads one plugin, keeps worlds and players, ticks, runs console lines, and records all it shows. */
package dev.galriza.standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import io.papermc.paper.datapack.DatapackRegistrar;
import io.papermc.paper.event.player.AsyncChatEvent;
import io.papermc.paper.plugin.bootstrap.PluginBootstrap;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import me.clip.placeholderapi.PlaceholderAPIPlugin;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.logger.slf4j.ComponentLogger;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.milkbowl.vault.VaultPlugin;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Keyed;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.WorldType;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.PrepareAnvilEvent;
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
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

/**
 * A plain in-memory server that loads one plugin the way Paper does and shows what it does as lines of output:
 * printed to a stream and kept for tests ({@link #output()}).
 * <p>
 * {@link #start} loads the plugin on the calling thread, which becomes the main thread; {@link #tick} advances
 * the server and runs due tasks; {@link #line} handles a console line; {@link #stop} disables the plugin and
 * detaches the server from {@link Bukkit} so another can start.
 */
public final class StandInServer implements Server {
    private static final Pattern CHAT = Pattern.compile("([A-Za-z0-9_]{1,16}): (.*)", Pattern.DOTALL);
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_]{1,16}");

    private static volatile StandInServer current;

    private final Path folder;
    private final Path pluginSource;
    private final PrintStream out;
    private final List<String> lines = new ArrayList<>();
    private final Thread mainThread = Thread.currentThread();
    private volatile int currentTick;
    private final Queue<String> queued = new ConcurrentLinkedQueue<>();
    private final StandInPluginManager pluginManager = new StandInPluginManager(this);
    private final StandInServices services = new StandInServices();
    private final StandInScheduler scheduler = new StandInScheduler(this);
    private final StandInScoreboards scoreboards = new StandInScoreboards();
    private final StandInItemFactory itemFactory = new StandInItemFactory();
    private final StandInMessenger messenger = new StandInMessenger();
    private final StandInConsole console = new StandInConsole(this);
    private final StandInCommands commands = new StandInCommands(this);
    private final VanillaCommands vanilla = new VanillaCommands(this);
    private final List<StandInWorld> worlds = new CopyOnWriteArrayList<>();
    private final List<StandInEntity> entities = new CopyOnWriteArrayList<>();
    private final List<StandInPlayer> players = new CopyOnWriteArrayList<>();
    private final Set<UUID> ops = ConcurrentHashMap.newKeySet();
    private final Map<NamespacedKey, Recipe> recipes = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, Path> datapacks = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<NamespacedKey, Tag<Material>> itemTags = new LinkedHashMap<>();
    private final long[] tickNanos = new long[100];
    private int ticksMeasured;
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<PluginState> states = new ArrayList<>();
    private JavaPlugin plugin;
    private Logger pluginLogger;
    private OutputHandler logHandler;
    private URLClassLoader loader;
    private volatile boolean stopped;
    private StandInMob zombie;

    private StandInServer(Path folder, Path pluginSource, PrintStream out) {
        this.folder = folder;
        this.pluginSource = pluginSource;
        this.out = out;
        worlds.add(new StandInWorld(this, "world", NamespacedKey.minecraft("overworld"), World.Environment.NORMAL, WorldType.NORMAL, 0));
        worlds.add(new StandInWorld(this, "world_nether", NamespacedKey.minecraft("the_nether"), World.Environment.NETHER, WorldType.NORMAL, 0));
        worlds.add(new StandInWorld(this, "world_the_end", NamespacedKey.minecraft("the_end"), World.Environment.THE_END, WorldType.NORMAL, 0));
        tag("planks", Material.OAK_PLANKS, Material.SPRUCE_PLANKS, Material.BIRCH_PLANKS);
        tag("logs", Material.OAK_LOG, Material.SPRUCE_LOG, Material.BIRCH_LOG);
        tag("wool", Material.WHITE_WOOL);
    }

    private void tag(String name, Material... values) {
        NamespacedKey k = NamespacedKey.minecraft(name);
        itemTags.put(k, new StandInTag<>(k, new LinkedHashSet<>(List.of(values))));
    }

    // start and stop ------------------------------------------------------------------------------------------------

    /** Starts a server in the folder with the plugin (a jar, or a classes folder), printing to System.out. */
    public static StandInServer start(Path serverFolder, Path plugin) {
        return start(serverFolder, plugin, System.out);
    }

    /**
     * Starts a server in the folder with the plugin (a jar, or a classes folder with {@code paper-plugin.yml}),
     * printing to {@code out}. A server still running is stopped first.
     */
    public static StandInServer start(Path serverFolder, Path plugin, PrintStream out) {
        StandInServer old = current;
        if (old != null && !old.stopped) old.stop();
        StandInServer s = new StandInServer(serverFolder.toAbsolutePath(), plugin.toAbsolutePath(), out);
        Bukkit.setServer(s);
        current = s;
        try {
            s.load();
        } catch (IOException | ReflectiveOperationException | RuntimeException e) {
            s.stop();
            throw new IllegalStateException("could not load the plugin from " + plugin + ": " + e, e);
        }
        return s;
    }

    static StandInServer current() {
        StandInServer s = current;
        if (s == null) throw new IllegalStateException("no stand-in server is running");
        return s;
    }

    private void load() throws IOException, ReflectiveOperationException {
        // Only top-level key: value lines are read (see readPluginYml), so dependencies, load
        // order, permissions and other nested settings have no effect here. Paper reads the whole
        // YAML file.
        Map<String, String> yml = readPluginYml(pluginSource);
        String name = yml.get("name"), main = yml.get("main");
        if (name == null || main == null) throw new IOException("paper-plugin.yml needs name and main");
        Path dataDirectory = folder.resolve("plugins").resolve(name);
        Files.createDirectories(folder.resolve("plugins"));

        pluginLogger = Logger.getLogger(name);
        logHandler = new OutputHandler(this, name);
        pluginLogger.addHandler(logHandler);
        pluginLogger.setUseParentHandlers(false);

        enable(helper("Vault"), VaultPlugin.class);
        enable(helper("PlaceholderAPI"), PlaceholderAPIPlugin.class);

        loader = new URLClassLoader(new URL[]{pluginSource.toUri().toURL()}, StandInServer.class.getClassLoader());
        String bootstrapper = yml.get("bootstrapper");
        if (bootstrapper != null) {
            var constructor = Class.forName(bootstrapper, true, loader).asSubclass(PluginBootstrap.class).getDeclaredConstructor();
            constructor.setAccessible(true);
            StandInBootstrapContext context = new StandInBootstrapContext(pluginSource, dataDirectory, ComponentLogger.logger(name));
            constructor.newInstance().bootstrap(context);
            DatapackRegistrar registrar = (path, id) -> {
                if (!Files.isDirectory(path)) throw new IOException("no datapack folder at " + path);
                datapacks.put(id, path);
                print("[datapack] discovered " + id + ": " + path);
            };
            context.lifecycle.fire(LifecycleEvents.DATAPACK_DISCOVERY, new StandInLifecycle.Event<>(registrar));
        }

        PluginState state = new PluginState(name, yml.getOrDefault("version", ""), dataDirectory.toFile(),
            pluginSource.toFile(), pluginLogger, this);
        plugin = enable(state, Class.forName(main, true, loader).asSubclass(JavaPlugin.class));
        if (plugin.isEnabled()) state.lifecycle().fire(LifecycleEvents.COMMANDS, new StandInLifecycle.Event<>(commands));
    }

    private PluginState helper(String name) {
        return new PluginState(name, "stand-in", folder.resolve("plugins").resolve(name).toFile(), null,
            Logger.getLogger(name), this);
    }

    private <T extends JavaPlugin> T enable(PluginState state, Class<T> mainClass) throws ReflectiveOperationException {
        T p = state.create(mainClass);
        plugins.add(p);
        states.add(state);
        pluginManager.add(p);
        state.enabled(true);
        try {
            p.onEnable();
        } catch (Throwable t) {
            report("Error occurred while enabling " + state.name(), t);
            disable(p, state);
        }
        return p;
    }

    private void disable(JavaPlugin p, PluginState state) {
        if (!state.enabled()) return;
        try {
            p.onDisable();
        } catch (Throwable t) {
            report("Error occurred while disabling " + state.name(), t);
        }
        state.enabled(false);
        scheduler.cancelTasks(p);
        pluginManager.unregisterAll(p);
        services.unregisterAll(p);
    }

    /** {@code key: value} lines at the top level of paper-plugin.yml, from the jar or the folder. */
    private static Map<String, String> readPluginYml(Path source) throws IOException {
        String text;
        if (Files.isDirectory(source)) {
            Path f = source.resolve("paper-plugin.yml");
            if (!Files.isRegularFile(f)) throw new IOException("no paper-plugin.yml in " + source);
            text = Files.readString(f, StandardCharsets.UTF_8);
        } else {
            try (JarFile jar = new JarFile(source.toFile())) {
                JarEntry e = jar.getJarEntry("paper-plugin.yml");
                if (e == null) throw new IOException("no paper-plugin.yml in " + source);
                try (InputStream in = jar.getInputStream(e)) {
                    text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
        }
        Map<String, String> out = new LinkedHashMap<>();
        for (String line : text.split("\\R")) {
            if (line.isBlank() || Character.isWhitespace(line.charAt(0)) || line.startsWith("#") || line.startsWith("-")) continue;
            int colon = line.indexOf(':');
            if (colon < 0) continue;
            String value = line.substring(colon + 1).strip();
            if (value.length() >= 2 && (value.startsWith("\"") && value.endsWith("\"") || value.startsWith("'") && value.endsWith("'")))
                value = value.substring(1, value.length() - 1);
            if (!value.isEmpty()) out.put(line.substring(0, colon).strip(), value);
        }
        return out;
    }

    /** Disables the plugins (the loaded one first), cancels their tasks and listeners, and detaches from Bukkit. */
    public void stop() {
        if (stopped) return;
        for (int i = plugins.size() - 1; i >= 0; i--) disable(plugins.get(i), states.get(i));
        print("[server] stopped");
        stopped = true;
        if (pluginLogger != null) {
            pluginLogger.removeHandler(logHandler);
            pluginLogger.setUseParentHandlers(true);
        }
        try {
            if (loader != null) loader.close();
        } catch (IOException ignored) {
            // the loader is not used again
        }
        if (Bukkit.getServer() == this) Bukkit.setServer(null);
        if (current == this) current = null;
    }

    public boolean isStopped() { return stopped; }

    /** {@code java -jar paper-standin.jar <server folder> <plugin jar>}: ticks 20 times a second and reads console lines. */
    public static void main(String[] args) throws InterruptedException {
        if (args.length != 2) {
            System.err.println("usage: java -jar paper-standin.jar <server folder> <plugin jar>");
            System.exit(2);
        }
        StandInServer s = start(Path.of(args[0]), Path.of(args[1]), System.out);
        s.print("[server] ready: " + s.plugin.getName() + (s.plugin.isEnabled() ? " is enabled" : " is not enabled")
            + "; type stop to end");
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String l; (l = in.readLine()) != null; ) s.queued.add(l);
            } catch (IOException ignored) {
                // end of input
            }
            s.queued.add("stop");
        }, "console-reader");
        reader.setDaemon(true);
        reader.start();
        long next = System.nanoTime();
        while (!s.stopped) {
            s.tick();
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
            else next = System.nanoTime();
        }
        System.exit(0);
    }

    // output --------------------------------------------------------------------------------------------------------

    /** Prints a line and keeps it. */
    void print(String line) {
        synchronized (lines) {
            lines.add(line);
            out.println(line);
        }
    }

    /** Prints {@code [server] <what>: <exception>}; the stack trace goes to the stream only. */
    void report(String what, Throwable t) {
        print("[server] " + what + ": " + t);
        synchronized (lines) {
            t.printStackTrace(out);
        }
    }

    /** A copy of every line shown so far. */
    public List<String> output() {
        synchronized (lines) {
            return new ArrayList<>(lines);
        }
    }

    public void clearOutput() {
        synchronized (lines) {
            lines.clear();
        }
    }

    static String plain(Component c) {
        return c == null ? "" : PlainTextComponentSerializer.plainText().serialize(c);
    }

    // ticks and console lines ---------------------------------------------------------------------------------------

    /** One tick: the tick counter goes up, queued console lines run, then the scheduler's due tasks. */
    public void tick() { tick(1); }

    public void tick(int n) {
        if (Thread.currentThread() != mainThread) throw new IllegalStateException("tick() must run on the server's main thread");
        for (int i = 0; i < n && !stopped; i++) {
            long t0 = System.nanoTime();
            currentTick++;
            for (StandInWorld w : worlds) w.advanceTime();
            for (String l; !stopped && (l = queued.poll()) != null; ) handle(l);
            if (stopped) return;
            scheduler.runDue(currentTick);
            tickNanos[ticksMeasured++ % tickNanos.length] = System.nanoTime() - t0;
        }
    }

    /**
     * Handles a console line on the main thread (from another thread it is queued for the next tick):
     * {@code /<command>}, {@code <player>: /<command>}, {@code <player>: <chat>}, {@code join|quit|op|close <player>},
     * {@code break <player> <x> <y> <z>}, {@code place <player> <x> <y> <z> <block>},
     * {@code click <player> <slot> [left|right|shift|middle|drop]}, {@code complete <player> <text>},
     * {@code spawn <x> <y> <z>}, {@code damage <victim> <amount> [<attacker>]}, {@code interact <player> <x> <y> <z>|zombie},
     * {@code tp <player> <world> <x> <y> <z>}, {@code move <player> <x> <y> <z>}, {@code gamemode <player> <mode>},
     * {@code hold <player> <slot>}, {@code sneak|respawn|drop|pickup|eat|shoot <player>}, {@code type <player> <text>},
     * {@code stop}.
     */
    public void line(String line) {
        if (Thread.currentThread() != mainThread) queued.add(line);
        else if (!stopped) handle(line);
    }

    private void handle(String raw) {
        String line = raw.strip();
        if (line.isEmpty()) return;
        if (line.startsWith("/")) {
            dispatchCommand(console, line.substring(1));
            return;
        }
        Matcher chat = CHAT.matcher(line);
        if (chat.matches()) {
            StandInPlayer p = online(chat.group(1), true);
            if (p != null) p.chat(chat.group(2));
            return;
        }
        String[] w = line.split("\\s+");
        switch (w[0]) {
            case "stop" -> stop();
            case "join" -> {
                if (w.length != 2 || !NAME.matcher(w[1]).matches()) print("[server] usage: join <player>");
                else join(w[1]);
            }
            case "quit", "op", "close" -> {
                if (w.length != 2) {
                    print("[server] usage: " + w[0] + " <player>");
                    return;
                }
                if (w[0].equals("op")) {
                    Player p = player(w[1]);
                    setOp(p != null ? p.getUniqueId() : offlineUuid(w[1]), true);
                    return;
                }
                StandInPlayer p = online(w[1], true);
                if (p == null) return;
                if (w[0].equals("close")) p.closeInventory();
                else quit(p);
            }
            case "break", "place" -> {
                boolean place = w[0].equals("place");
                Material m = place && w.length == 6 ? Material.matchMaterial(w[5]) : null;
                if (w.length != (place ? 6 : 5) || !ints(w, 2, 5) || place && m == null) {
                    print("[server] usage: " + (place ? "place <player> <x> <y> <z> <block>" : "break <player> <x> <y> <z>"));
                    return;
                }
                StandInPlayer p = online(w[1], true);
                if (p == null) return;
                Block b = p.getWorld().getBlockAt(Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]));
                if (place) {
                    Material old = b.getType();
                    b.setType(m);
                    BlockPlaceEvent e = new BlockPlaceEvent(b, p);
                    pluginManager.callEvent(e);
                    if (e.isCancelled()) b.setType(old);
                } else {
                    // Only the event is called, and the block becomes air with no item dropped,
                    // whereas Paper drops the block's items when the event allows drops.
                    BlockBreakEvent e = new BlockBreakEvent(b, p);
                    pluginManager.callEvent(e);
                    if (!e.isCancelled()) b.setType(Material.AIR);
                }
            }
            case "click" -> {
                ClickType type = w.length == 4 ? switch (w[3]) {
                    case "left" -> ClickType.LEFT;
                    case "right" -> ClickType.RIGHT;
                    case "shift" -> ClickType.SHIFT_LEFT;
                    case "middle" -> ClickType.MIDDLE;
                    case "drop" -> ClickType.DROP;
                    default -> null;
                } : ClickType.LEFT;
                if (w.length < 3 || w.length > 4 || !ints(w, 2, 3) || type == null) {
                    print("[server] usage: click <player> <slot> [left|right|shift|middle|drop]");
                    return;
                }
                StandInPlayer p = online(w[1], true);
                if (p == null) return;
                pluginManager.callEvent(new InventoryClickEvent(p.getOpenInventory(), Integer.parseInt(w[2]), type));
            }
            case "complete" -> {
                String[] c = raw.stripLeading().split("\\s+", 3);
                if (c.length != 3) {
                    print("[server] usage: complete <player> <text>");
                    return;
                }
                StandInPlayer p = online(c[1], true);
                if (p != null) print(("[complete " + p.getName() + "] " + String.join(", ", complete(p, c[2]))).strip());
            }
            case "spawn" -> {
                double[] at = numbers(w, 1, 4);
                if (at == null || w.length != 4) print("[server] usage: spawn <x> <y> <z>");
                else {
                    spawnMob(worlds.get(0), at[0], at[1], at[2]);
                    print("[spawn] zombie at " + w[1] + " " + w[2] + " " + w[3]);
                }
            }
            case "damage" -> {
                double[] amount = numbers(w, 2, 3);
                if (amount == null || w.length > 4) {
                    print("[server] usage: damage <victim> <amount> [<attacker>]");
                    return;
                }
                StandInLivingEntity victim = living(w[1]), attacker = w.length == 4 ? living(w[3]) : null;
                if (victim != null && (w.length == 3 || attacker != null)) damage(victim, amount[0], attacker);
            }
            case "interact" -> {
                double[] at = numbers(w, 2, 5);
                if (w.length != 3 && (w.length != 5 || at == null)) {
                    print("[server] usage: interact <player> <x> <y> <z> | interact <player> zombie");
                    return;
                }
                StandInPlayer p = online(w[1], true);
                if (p == null) return;
                if (w.length == 5) {
                    Block b = p.getWorld().getBlockAt((int) Math.floor(at[0]), (int) Math.floor(at[1]), (int) Math.floor(at[2]));
                    allowed(new PlayerInteractEvent(p, Action.RIGHT_CLICK_BLOCK, held(p), b, EquipmentSlot.HAND), "interact " + p.getName());
                } else {
                    StandInLivingEntity target = living(w[2]);
                    if (target != null) allowed(new PlayerInteractEntityEvent(p, target, EquipmentSlot.HAND), "interact " + p.getName());
                }
            }
            case "tp", "move" -> {
                boolean tp = w[0].equals("tp");
                double[] at = numbers(w, tp ? 3 : 2, tp ? 6 : 5);
                World to = tp && w.length == 6 ? getWorld(w[2]) : null;
                if (at == null || w.length != (tp ? 6 : 5) || tp && to == null) {
                    print("[server] usage: " + (tp ? "tp <player> <world> <x> <y> <z>" : "move <player> <x> <y> <z>"));
                    return;
                }
                StandInPlayer p = online(w[1], true);
                if (p == null) return;
                Location from = p.getLocation();
                Location dest = new Location(tp ? to : from.getWorld(), at[0], at[1], at[2]);
                PlayerMoveEvent e = tp ? new PlayerTeleportEvent(p, from, dest, PlayerTeleportEvent.TeleportCause.COMMAND)
                    : new PlayerMoveEvent(p, from, dest);
                if (!allowed(e, w[0] + " " + p.getName())) return;
                p.teleport(e.getTo());
                Location l = p.getLocation();
                print("[" + w[0] + " " + p.getName() + "] " + l.getWorld().getName() + " " + l.getX() + " " + l.getY() + " " + l.getZ());
                if (l.getWorld() != from.getWorld()) pluginManager.callEvent(new PlayerChangedWorldEvent(p, from.getWorld()));
            }
            case "gamemode", "sneak", "hold" -> playerState(w);
            case "respawn", "drop", "pickup", "eat", "shoot" -> {
                if (w.length != 2) {
                    print("[server] usage: " + w[0] + " <player>");
                    return;
                }
                StandInPlayer p = online(w[1], true);
                if (p != null) itemAction(w[0], p);
            }
            case "type" -> {
                String[] t = raw.stripLeading().split("\\s+", 3);
                if (t.length != 3) {
                    print("[server] usage: type <player> <text>");
                    return;
                }
                StandInPlayer p = online(t[1], true);
                if (p == null) return;
                if (!(p.getOpenInventory() instanceof StandInAnvilView view)) {
                    print("[server] " + p.getName() + " has no anvil open");
                    return;
                }
                view.setRenameText(t[2]);
                PrepareAnvilEvent e = new PrepareAnvilEvent(view, null);
                pluginManager.callEvent(e);
                view.getTopInventory().setItem(2, e.getResult());
                print("[anvil " + p.getName() + "] " + t[2] + " -> " + (e.getResult() == null ? "no result" : text(e.getResult())));
            }
            default -> print("[server] unknown console line: " + raw);
        }
    }

    /** The numbers {@code w[from..to)}, or null when a word is missing or not a number. */
    private static double[] numbers(String[] w, int from, int to) {
        if (w.length < to) return null;
        double[] d = new double[to - from];
        try {
            for (int i = from; i < to; i++) d[i - from] = Double.parseDouble(w[i]);
            return d;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** An online player, or {@code zombie}: the zombie spawned last while it lives. */
    private StandInLivingEntity living(String name) {
        if (!name.equals("zombie")) return online(name, true);
        if (zombie != null && entities.contains(zombie)) return zombie;
        print("[server] no zombie is spawned");
        return null;
    }

    /** Calls the event; when it was cancelled prints {@code [<what>] cancelled} and answers false. */
    private boolean allowed(Event e, String what) {
        pluginManager.callEvent(e);
        if (!(e instanceof Cancellable c && c.isCancelled())) return true;
        print("[" + what + "] cancelled");
        return false;
    }

    private static ItemStack held(Player p) {
        ItemStack i = p.getInventory().getItemInMainHand();
        return i.getType().isAir() ? null : i;
    }

    private static String text(ItemStack i) { return i.getType().getKey().asString() + " x" + i.getAmount(); }

    /** Lowers the victim's health by the event's final damage; at 0 it dies, killed by an attacking player. */
    private void damage(StandInLivingEntity victim, double amount, StandInLivingEntity attacker) {
        EntityDamageEvent e = attacker == null ? new EntityDamageEvent(victim, EntityDamageEvent.DamageCause.CUSTOM, amount)
            : new EntityDamageByEntityEvent(attacker, victim, EntityDamageEvent.DamageCause.ENTITY_ATTACK, amount);
        if (!allowed(e, "damage " + victim.getName())) return;
        victim.setLastDamageCause(e);
        double max = victim.getAttribute(Attribute.MAX_HEALTH).getValue();
        // The event is built with the raw amount and no armor or other modifiers, and nothing
        // keeps a victim invulnerable between hits, whereas in Paper the event's final damage
        // includes those modifiers.
        victim.setHealth(Math.max(0, Math.min(max, victim.getHealth() - e.getFinalDamage())));
        print("[damage " + victim.getName() + "] health " + victim.getHealth());
        if (victim.getHealth() > 0) return;
        victim.setKiller(attacker instanceof Player p ? p : null);
        pluginManager.callEvent(victim instanceof Player p ? new PlayerDeathEvent(p) : new EntityDeathEvent(victim));
        if (!(victim instanceof Player)) entities.remove(victim);
        print("[death " + victim.getName() + "]" + (victim.getKiller() == null ? "" : " killed by " + victim.getKiller().getName()));
    }

    /** {@code gamemode <player> <mode>}, {@code sneak <player>} (toggles), {@code hold <player> <slot 0-8>}. */
    private void playerState(String[] w) {
        boolean sneak = w[0].equals("sneak"), hold = w[0].equals("hold");
        GameMode mode = null;
        if (!sneak && !hold && w.length == 3) for (GameMode g : GameMode.values()) if (g.name().equalsIgnoreCase(w[2])) mode = g;
        int slot = hold && w.length == 3 && ints(w, 2, 3) ? Integer.parseInt(w[2]) : -1;
        if (sneak ? w.length != 2 : hold ? slot < 0 || slot > 8 : mode == null) {
            print("[server] usage: " + w[0] + " <player>" + (sneak ? "" : hold ? " <slot 0-8>" : " <mode>"));
            return;
        }
        StandInPlayer p = online(w[1], true);
        if (p == null) return;
        String what = w[0] + " " + p.getName();
        if (sneak) {
            if (!allowed(new PlayerToggleSneakEvent(p, !p.isSneaking()), what)) return;
            p.setSneaking(!p.isSneaking());
            print("[" + what + "] " + (p.isSneaking() ? "sneaking" : "standing"));
        } else if (hold) {
            if (!allowed(new PlayerItemHeldEvent(p, p.getInventory().getHeldItemSlot(), slot), what)) return;
            ((StandInPlayerInventory) p.getInventory()).setHeldItemSlot(slot);
            print("[" + what + "] slot " + slot);
        } else if (allowed(new PlayerGameModeChangeEvent(p, mode), what)) {
            p.setGameMode(mode);
            print("[" + what + "] " + mode.name().toLowerCase(java.util.Locale.ROOT));
        }
    }

    /** {@code respawn}, {@code drop}, {@code pickup}, {@code eat} and {@code shoot} for a player. */
    private void itemAction(String action, StandInPlayer p) {
        String what = action + " " + p.getName();
        ItemStack hand = held(p);
        if (hand == null && (action.equals("drop") || action.equals("eat"))) {
            print("[server] " + p.getName() + " holds nothing");
            return;
        }
        switch (action) {
            case "respawn" -> {
                PlayerRespawnEvent e = new PlayerRespawnEvent(p, worlds.get(0).getSpawnLocation(), false, PlayerRespawnEvent.RespawnReason.DEATH);
                pluginManager.callEvent(e);
                p.teleport(e.getRespawnLocation());
                p.setHealth(p.getAttribute(Attribute.MAX_HEALTH).getValue());
                print("[" + what + "] health " + p.getHealth());
            }
            case "drop" -> {
                Location l = p.getLocation();
                Item drop = spawnItem(l.getWorld(), l.getX(), l.getY(), l.getZ(), hand);
                if (!allowed(new PlayerDropItemEvent(p, drop), what)) {
                    entities.remove(drop);
                    return;
                }
                p.getInventory().setItemInMainHand(null);
                print("[" + what + "] " + text(hand));
            }
            case "eat" -> {
                if (!allowed(new PlayerItemConsumeEvent(p, hand), what)) return;
                hand.setAmount(hand.getAmount() - 1);
                p.getInventory().setItemInMainHand(hand.getAmount() > 0 ? hand : null);
                print("[" + what + "] " + hand.getType().getKey().asString());
            }
            case "pickup" -> {
                Location at = p.getLocation();
                StandInItemEntity nearest = entities.stream()
                    .filter(e -> e instanceof StandInItemEntity && e.getWorld() == at.getWorld()).map(StandInItemEntity.class::cast)
                    .min(Comparator.comparingDouble(e -> e.getLocation().distanceSquared(at))).orElse(null);
                if (nearest == null) print("[server] no item to pick up");
                else if (allowed(new EntityPickupItemEvent(p, nearest, 0), what)) {
                    entities.remove(nearest);
                    ((StandInPlayerInventory) p.getInventory()).add(nearest.getItemStack());
                    print("[" + what + "] " + text(nearest.getItemStack()));
                }
            }
            default -> {
                Projectile arrow = spawnArrow(p);
                // The force is fixed at 1 here, whereas Paper passes how far the bow was drawn.
                if (allowed(new EntityShootBowEvent(p, hand, arrow, 1f), what)) print("[" + what + "] arrow");
                else entities.remove(arrow);
            }
        }
    }

    private static boolean ints(String[] w, int from, int to) {
        try {
            for (int i = from; i < to; i++) Integer.parseInt(w[i]);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private void join(String name) {
        if (player(name) != null) {
            print("[server] " + name + " is already online");
            return;
        }
        // Only PlayerJoinEvent is called here, and the UUID always comes from the offline-mode
        // name hash. Paper calls AsyncPlayerPreLoginEvent and PlayerLoginEvent before the join.
        StandInPlayer p = new StandInPlayer(this, offlineUuid(name), name, worlds.get(0).getSpawnLocation());
        players.add(p);
        entities.add(p);
        pluginManager.callEvent(new PlayerJoinEvent(p));
    }

    private void quit(StandInPlayer p) {
        pluginManager.callEvent(new PlayerQuitEvent(p, PlayerQuitEvent.QuitReason.DISCONNECTED));
        p.forgetView();
        players.remove(p);
        entities.remove(p);
    }

    /** A player's chat line, or a command when it starts with {@code /}. */
    void chat(StandInPlayer p, String message) {
        if (message.startsWith("/")) {
            PlayerCommandPreprocessEvent e = new PlayerCommandPreprocessEvent(p, message);
            pluginManager.callEvent(e);
            if (!e.isCancelled()) dispatchCommand(p, e.getMessage().startsWith("/") ? e.getMessage().substring(1) : e.getMessage());
            return;
        }
        // Console lines are handled on the main thread, so for them the event is synchronous here,
        // whereas Paper fires AsyncChatEvent for player chat off the main thread.
        AsyncChatEvent e = new AsyncChatEvent(!isPrimaryThread(), p, Component.text(message));
        pluginManager.callEvent(e);
        if (!e.isCancelled()) print("[chat] " + p.getName() + ": " + plain(e.message()));
    }

    private static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    // test helpers --------------------------------------------------------------------------------------------------

    /** The online player of that name (any case), or null. */
    public Player player(String name) { return online(name, false); }

    private StandInPlayer online(String name, boolean complain) {
        for (StandInPlayer p : players) if (p.getName().equalsIgnoreCase(name)) return p;
        if (complain) print("[server] " + name + " is not online");
        return null;
    }

    /** The world of that name, or null. */
    public World world(String name) { return getWorld(name); }

    /** The loaded plugin (the one from paper-plugin.yml). */
    public Plugin plugin() { return plugin; }

    /** The server folder. */
    public Path folder() { return folder; }

    /** The datapacks discovered during start-up, by id. */
    public Map<String, Path> datapacks() {
        synchronized (datapacks) {
            return new LinkedHashMap<>(datapacks);
        }
    }

    /** The tab completions of a command line for the sender, e.g. {@code complete(console, "warp st")}. */
    public List<String> complete(CommandSender sender, String commandLine) {
        return commands.complete(sourceOf(sender), commandLine);
    }

    /** A zombie at the position; its pathfinder records and prints where it is sent. */
    public Mob spawnMob(World world, double x, double y, double z) {
        StandInMob m = new StandInMob(this, UUID.randomUUID(), EntityType.ZOMBIE, "Zombie", new Location(world, x, y, z));
        entities.add(m);
        zombie = m;
        return m;
    }

    /** An item entity lying at the position. */
    public Item spawnItem(World world, double x, double y, double z, ItemStack stack) {
        StandInItemEntity i = new StandInItemEntity(this, UUID.randomUUID(), new Location(world, x, y, z), stack);
        entities.add(i);
        return i;
    }

    /** An arrow at the shooter's position, shot by it. */
    public Projectile spawnArrow(LivingEntity shooter) {
        StandInArrow a = new StandInArrow(this, UUID.randomUUID(), shooter.getLocation(), shooter);
        entities.add(a);
        return a;
    }

    // commands ------------------------------------------------------------------------------------------------------

    StandInSource sourceOf(CommandSender sender) {
        Entity e = sender instanceof Entity en ? en : null;
        Location l = e != null ? e.getLocation() : worlds.get(0).getSpawnLocation();
        return new StandInSource(sender, e, l, EntityAnchorArgument.Anchor.FEET);
    }

    /**
     * Runs a command line for a source: a registered brigadier command, {@code execute}, {@code scoreboard}, or
     * (any other) a vanilla command that is only printed and counts as a success with result 1.
     */
    StandInCommands.Result run(StandInSource src, String commandLine) {
        String line = commandLine.strip();
        if (line.startsWith("/")) line = line.substring(1).strip();
        if (line.isEmpty()) return StandInCommands.Result.FAIL;
        int space = line.indexOf(' ');
        String label = space < 0 ? line : line.substring(0, space);
        if (commands.has(label)) return commands.execute(src, line);
        if (label.equals("execute")) return vanilla.execute(src, line);
        if (label.equals("scoreboard")) return vanilla.scoreboard(src, line);
        // Any label that is not registered counts as a success with result 1 here. In Paper an
        // unknown command sends an unknown-command message and dispatchCommand returns false.
        printVanilla(src, line);
        return new StandInCommands.Result(true, 1);
    }

    /** {@code [command] <line>}, or {@code [command <executor>] <line>} when the source has an executor. */
    void printVanilla(StandInSource src, String line) {
        Entity e = src.getExecutor();
        print(e == null ? "[command] " + line : "[command " + e.getName() + "] " + line);
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        return run(sourceOf(sender), commandLine).success();
    }

    // server --------------------------------------------------------------------------------------------------------

    StandInPluginManager pluginManager() { return pluginManager; }

    StandInMessenger messenger() { return messenger; }

    List<Entity> entities() { return new ArrayList<>(entities); }

    boolean isOp(UUID id) { return ops.contains(id); }

    void setOp(UUID id, boolean op) {
        if (op) ops.add(id);
        else ops.remove(id);
    }

    @Override public PluginManager getPluginManager() { return pluginManager; }

    @Override public ServicesManager getServicesManager() { return services; }

    @Override public BukkitScheduler getScheduler() { return scheduler; }

    @Override public ScoreboardManager getScoreboardManager() { return scoreboards; }

    @Override public ItemFactory getItemFactory() { return itemFactory; }

    @Override public Messenger getMessenger() { return messenger; }

    @Override public ConsoleCommandSender getConsoleSender() { return console; }

    @Override public CommandSender createCommandSender(Consumer<? super Component> feedback) { return new FeedbackSender(feedback); }

    @Override public int getCurrentTick() { return currentTick; }

    /**
     * This always answers a fixed 20 for all three averages, whatever the measured tick lengths,
     * whereas Paper computes the 1, 5 and 15 minute averages from real ticks.
     */
    @Override public double[] getTPS() { return new double[]{20, 20, 20}; }

    /** The mean length of the last ticks (up to 100) in milliseconds; 0 before the first tick. */
    @Override
    public double getAverageTickTime() {
        int n = Math.min(ticksMeasured, tickNanos.length);
        if (n == 0) return 0;
        long sum = 0;
        for (int i = 0; i < n; i++) sum += tickNanos[i];
        return sum / (double) n / 1_000_000.0;
    }

    @Override public boolean isPrimaryThread() { return Thread.currentThread() == mainThread; }

    /**
     * This returns a snapshot copy that does not follow later joins and quits, whereas Paper
     * returns an unmodifiable live view of the player list.
     */
    @Override public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(players); }

    @Override public Player getPlayerExact(String name) { return online(name, false); }

    @Override
    public Player getPlayer(UUID id) {
        for (StandInPlayer p : players) if (p.getUniqueId().equals(id)) return p;
        return null;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        Player p = player(name);
        // An unknown name always gets the offline-mode UUID here, whereas Paper in online mode
        // looks up the account's UUID instead.
        return p != null ? p : new StandInOfflinePlayer(this, name, offlineUuid(name));
    }

    @Override
    public Entity getEntity(UUID id) {
        for (StandInEntity e : entities) if (e.getUniqueId().equals(id)) return e;
        return null;
    }

    @Override
    public World getWorld(String name) {
        for (StandInWorld w : worlds) if (w.getName().equalsIgnoreCase(name)) return w;
        return null;
    }

    @Override
    public World getWorld(NamespacedKey key) {
        for (StandInWorld w : worlds) if (w.getKey().equals(key)) return w;
        return null;
    }

    @Override public List<World> getWorlds() { return new ArrayList<>(worlds); }

    /** Returns the loaded world of that name, or creates it with key {@code minecraft:<lowercased name>}. */
    @Override
    public synchronized World createWorld(WorldCreator creator) {
        World existing = getWorld(creator.name());
        if (existing != null) return existing;
        // Only a named in-memory world is made here, with nothing generated or written to disk,
        // and the key comes from the name alone, ignoring any key set on the creator.
        StandInWorld w = new StandInWorld(this, creator.name(), NamespacedKey.minecraft(creator.name().toLowerCase(java.util.Locale.ROOT)),
            creator.environment(), creator.type(), creator.seed());
        worlds.add(w);
        print("[world] created " + w.getName() + " (" + w.getEnvironment() + ", " + w.getWorldType() + ", seed " + w.getSeed() + ")");
        return w;
    }

    /** False for an unknown world, the main world, or a world with players in it. */
    @Override
    public synchronized boolean unloadWorld(String name, boolean save) {
        World w = getWorld(name);
        // The save flag is ignored and no WorldUnloadEvent is called here, whereas Paper calls
        // that event and lets a listener cancel the unload.
        if (w == null || w == worlds.get(0) || !w.getPlayers().isEmpty()) return false;
        worlds.remove((StandInWorld) w);
        entities.removeIf(e -> e.getWorld() == w);
        print("[world] unloaded " + w.getName());
        return true;
    }

    @Override
    public List<Entity> selectEntities(CommandSender sender, String selector) {
        StandInSource src = sourceOf(sender);
        return Selectors.select(this, selector, src.getExecutor(), src.getLocation());
    }

    /** False when a recipe with the same key is already registered. */
    @Override
    public boolean addRecipe(Recipe recipe) {
        if (!(recipe instanceof Keyed k)) throw new IllegalArgumentException("Recipe has no key");
        if (recipes.putIfAbsent(k.getKey(), recipe) != null) return false;
        // The kind is the class name without "Recipe" (and "Transform"): shaped, furnace, smithing, ...
        String kind = recipe.getClass().getSimpleName().replace("Recipe", "").replace("Transform", "").toLowerCase(java.util.Locale.ROOT);
        print("[recipe] added " + k.getKey() + " " + kind + " " + recipe.getResult().getType().getKey());
        return true;
    }

    @Override
    public boolean removeRecipe(NamespacedKey key) {
        if (recipes.remove(key) == null) return false;
        print("[recipe] removed " + key);
        return true;
    }

    @Override public Recipe getRecipe(NamespacedKey key) { return recipes.get(key); }

    /** The item tags minecraft:planks, minecraft:logs and minecraft:wool (registry "items" or "blocks"); else null. */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Keyed> Tag<T> getTag(String registry, NamespacedKey tag, Class<T> clazz) {
        // Only three item tags exist here, each with a few members, and a lookup in the blocks
        // registry answers with the same item tag. Paper serves the full tags of many registries,
        // such as every plank type under minecraft:planks.
        if (clazz != Material.class || !registry.equals("items") && !registry.equals("blocks")) return null;
        return (Tag<T>) itemTags.get(tag);
    }

    /** A chest inventory; the size must be a multiple of 9 from 9 to 54. */
    @Override
    public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        if (size < 9 || size > 54 || size % 9 != 0)
            throw new IllegalArgumentException("Size for custom inventory must be a multiple of 9 between 9 and 54 slots (got " + size + ")");
        return new StandInInventory(InventoryType.CHEST, size, title, owner);
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, InventoryType type, Component title) {
        return new StandInInventory(type, type.getDefaultSize(), title, owner);
    }

    /** Prints {@code [broadcast] <text>}; the result is the number of receivers (players and the console). */
    @Override
    public int broadcast(Component message) {
        // Nothing is sent to players here and every online player is counted. Paper sends the
        // message only to holders of the user broadcast permission and the console, and counts
        // those who receive it.
        print("[broadcast] " + plain(message));
        return players.size() + 1;
    }
}
