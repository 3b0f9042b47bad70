/*
 * Implements the script interpreter's Host interface on top of the Paper and Bukkit API: logging,
 * scheduling, command dispatch, entity lookup, scoreboards, messages, persistent data, recipes,
 * permissions, worlds and plugin channels. Script commands are rewritten into an "execute
 * as/in/positioned … run" line and sent through SyncDispatch as a sender whose output is
 * discarded, optionally logged to trace.txt while trace is on. Recipes, permission nodes and
 * per-player permission attachments are collected in sets and a map so that cleanup() can undo
 * them all. The gui field is not set by the constructor and must be assigned before the gui
 * methods are called.
 */
package dev.galriza.paper;

import com.destroystokyo.paper.entity.Pathfinder;

import dev.galriza.lang.Ctx;
import dev.galriza.lang.GalrizaException;
import dev.galriza.lang.Sql;
import dev.galriza.script.Frame;
import dev.galriza.script.GuiSpec;
import dev.galriza.script.Host;
import dev.galriza.script.Origin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.WorldType;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.BlastingRecipe;
import org.bukkit.inventory.CampfireRecipe;
import org.bukkit.inventory.FurnaceRecipe;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.ShapelessRecipe;
import org.bukkit.inventory.SmithingTransformRecipe;
import org.bukkit.inventory.SmokingRecipe;
import org.bukkit.inventory.StonecuttingRecipe;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.scoreboard.Team;
import org.bukkit.util.Vector;

/** The glue: Paper's API wired to the interpreter's {@link Host}. */
final class PaperHost implements Host {
    /**
     * One shared MiniMessage parser, used by mini() and resourcePack().
     */
    private static final MiniMessage MINI = MiniMessage.miniMessage();

    private final JavaPlugin plugin;

    /** A command sender whose output goes nowhere; dispatched script commands run as it. */
    private final CommandSender silent;

    /** Trace dispatch lines into the data dir; started/stopped by {@code /galriza trace}. */
    volatile boolean trace;
    /**
     * Lines attempted since the last startTrace(true); counts past 20000 so the limit notice is
     * logged exactly once.
     */
    private int traced;
    /** Appends one line to trace.txt; stops writing after 20000 lines. */
    private void traceLine(String line) {
        // The 20001st call logs the notice and every later call returns silently, until
        // startTrace(true) resets the count.
        if (++traced > 20000) {
            if (traced == 20001) {
                plugin.getLogger().info("[trace] 20000 lines written, stopping (run /galriza trace twice to start again)");
            }
            return;
        }
        try {
            // The directory is created on every write, so deleting the data folder while tracing
            // does not stop the trace.
            Path f = plugin.getDataFolder().toPath().resolve("trace.txt");
            Files.createDirectories(f.getParent());
            // CREATE with APPEND adds each dispatched command as its own line to the end of the
            // file.
            Files.writeString(f, line + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            plugin.getLogger().warning("[trace] cannot write trace.txt: " + e.getMessage());
        }
    }
    /**
     * Turning tracing on starts a fresh file and count; turning it off keeps the file and the
     * count as they are.
     */
    void startTrace(boolean on) {
        trace = on;
        if (on) {
            traced = 0;
            // A missing or undeletable old file is ignored; the next write simply appends to
            // whatever remains.
            try { Files.deleteIfExists(plugin.getDataFolder().toPath().resolve("trace.txt")); }
            catch (IOException ignored) {}
        }
    }

    PaperHost(JavaPlugin plugin) {
        this.plugin = plugin;
        // The consumer drops every message sent to this sender, so command feedback from script
        // dispatches is never shown.
        silent = Bukkit.createCommandSender(c -> {});
    }

    CommandSender silentSender() {
        return silent;
    }

    /**
     * Parses MiniMessage markup into a Component, turning any parser RuntimeException into a
     * GalrizaException that carries the parser's message.
     */
    private static Component mini(String s) {
        try {
            return MINI.deserialize(s);
        } catch (RuntimeException e) {
            throw new GalrizaException("bad MiniMessage text: " + e.getMessage());
        }
    }

    @Override
    public void log(String level, String message) {
        // Only "warn" and "error" are recognised; any other level string, including unknown ones,
        // logs at INFO.
        Level javaLevel = switch (level) {
            case "warn" -> Level.WARNING;
            case "error" -> Level.SEVERE;
            default -> Level.INFO;
        };
        plugin.getLogger().log(javaLevel, message);
    }

    @Override
    public long tick() {
        return Bukkit.getCurrentTick();
    }

    @Override
    public Runnable runLater(long ticks, Runnable r) {
        // A delay of 0 or below is raised to 1 tick. The returned Runnable cancels the scheduled
        // task when run.
        BukkitTask task = Bukkit.getScheduler().runTaskLater(plugin, r, Math.max(1, ticks));
        return task::cancel;
    }

    @Override
    public Runnable runTimer(long delayTicks, long periodTicks, Runnable r) {
        // Both the delay and the period are clamped to at least 1 tick, so a period of 0 repeats
        // every tick rather than failing.
        BukkitTask task = Bukkit.getScheduler().runTaskTimer(plugin, r,
                Math.max(1, delayTicks), Math.max(1, periodTicks));
        return task::cancel;
    }

    /** Formats a coordinate for a command: whole numbers as "n.0", others to at most 6 decimals. */
    static String num(double d) {
        // Whole values below 1e15 in magnitude go through long, so 5.0 gives "5.0" and -0.0 gives
        // "0.0".
        if (d == Math.rint(d) && Math.abs(d) < 1E15) {
            return Long.toString((long) d) + ".0";
        }
        // Other values use the exact binary value rounded to 6 places: 0.1 becomes 0.100000 and
        // then "0.1", and 1.25 becomes "1.25".
        return new BigDecimal(d).setScale(6, RoundingMode.HALF_EVEN).stripTrailingZeros().toPlainString();
    }

    @Override
    public boolean dispatch(Object self, Origin origin, String command) {
        final StringBuilder sb = new StringBuilder();
        // Only Entity instances get an "as" clause; a console or other non-entity self runs the
        // command unwrapped unless an origin is given.
        final Entity e = self instanceof Entity en ? en : null;
        // With an entity and an origin the line reads "execute as <uuid> in <dim> positioned 1.0
        // 64.0 2.5 rotated 90.0 0.0 run <command>"; with neither, the command is sent as given.
        if (e != null || origin != null) {
            sb.append("execute ");
            if (e != null) {
                sb.append("as ").append(e.getUniqueId()).append(' ');
            }
            if (origin != null) {
                sb.append("in ").append(origin.dimension())
                  .append(" positioned ").append(num(origin.x())).append(' ')
                  .append(num(origin.y())).append(' ').append(num(origin.z()))
                  .append(" rotated ").append(num(origin.yaw())).append(' ')
                  .append(num(origin.pitch())).append(' ');
                // "anchored eyes" comes after the position, so local (^) coordinates in the
                // command are measured from eye height.
                if (origin.eyes()) {
                    sb.append("anchored eyes ");
                }
            } else {
                // No explicit origin: run at the entity's own position, rotation and dimension.
                sb.append("at ").append(e.getUniqueId()).append(' ');
            }
            // This else branch only runs when origin is null, and the enclosing condition then
            // guarantees that e is non-null.
            sb.append("run ");
        }
        sb.append(command);
        String cmd = sb.toString();
        if (trace) {
            traceLine(cmd);
        }
        // Every wrapped command runs as the silent sender; the entity only becomes the executor
        // through the "as" clause.
        return SyncDispatch.dispatch(silent, cmd);
    }

    @Override
    public boolean hasPermission(Object who, String node) {
        // Anything that is not a command sender is always allowed.
        return !(who instanceof CommandSender s) || s.hasPermission(node);
    }

    @Override
    public Object console() {
        return Bukkit.getConsoleSender();
    }

    @Override
    public Object entityByUuid(String uuid) {
        // A malformed UUID string yields null, the same as a UUID that matches no loaded entity.
        try {
            return Bukkit.getEntity(UUID.fromString(uuid));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    public Object playerByName(String name) {
        // Matches the full player name only (case-insensitive in Bukkit), never a prefix.
        return Bukkit.getPlayerExact(name);
    }

    @Override
    public List<Object> selectEntities(Object relativeTo, String selector) {
        // The selector is tried relative to the given sender first, so @s and relative coordinates
        // resolve against it.
        List<Object> out = new ArrayList<>();
        try {
            if (relativeTo instanceof CommandSender s) {
                out.addAll(Bukkit.selectEntities(s, selector));
            }
        } catch (IllegalArgumentException ignored) {
            // fall through to the silent sender below
        }
        // An empty result, a failed parse or a non-sender relativeTo falls back to the silent
        // sender. Only an error from this second attempt is reported to the script.
        if (out.isEmpty()) {
            try {
                out.addAll(Bukkit.selectEntities(silent, selector));
            } catch (IllegalArgumentException e) {
                throw new GalrizaException("bad selector '" + selector + "': " + e.getMessage());
            }
        }
        return out;
    }

    @Override
    public String name(Object o) {
        return o instanceof CommandSender s ? s.getName() : String.valueOf(o);
    }

    @Override
    public boolean isPlayer(Object o) {
        return o instanceof Player;
    }

    /** Sets a few player data tags through the API. Numbers are read with their SNBT suffix
     *  stripped ("16f" means 16); anything not listed returns false. */
    @Override
    public boolean shimData(Object target, String key, String raw) {
        if (target instanceof Player p) {
            // The regex strips one trailing SNBT type letter that follows a digit or dot, so "16f"
            // becomes "16" and "0.5d" becomes "0.5"; "abc" is left unchanged.
            String v = raw.strip().replaceAll("(?<=[0-9.])[bBsSlLfFdD]$", "");
            try {
                switch (key) {
                    // Parsed as double and truncated, so "40.9" sets 40 fire ticks.
                    case "Fire" -> p.setFireTicks((int) Double.parseDouble(v));
                    case "Air" -> p.setRemainingAir((int) Double.parseDouble(v));
                    case "Health" -> {
                        AttributeInstance max = p.getAttribute(Attribute.MAX_HEALTH);
                        // Health is clamped to the range 0 to the max-health attribute, or 0 to 20
                        // when the attribute is missing. With a max of 20, "25f" sets 20 and "-3"
                        // sets 0.
                        p.setHealth(Math.max(0, Math.min(
                                max == null ? 20 : max.getValue(), Double.parseDouble(v))));
                    }
                    case "AbsorptionAmount" -> p.setAbsorptionAmount(Math.max(0, Double.parseDouble(v)));
                    // The boolean keys read raw rather than the stripped v, because bool() itself
                    // accepts "1b" and "0b".
                    case "Invulnerable" -> p.setInvulnerable(bool(raw));
                    case "Glowing" -> p.setGlowing(bool(raw));
                    case "Silent" -> p.setSilent(bool(raw));
                    // NBT NoGravity is the inverse of Bukkit's gravity flag, so "1b" turns gravity
                    // off.
                    case "NoGravity" -> p.setGravity(!bool(raw));
                    default -> { return false; }
                }
                return true;
            } catch (NumberFormatException e) {
                throw new GalrizaException("bad value '" + raw + "' for " + key);
            }
        }
        // False for non-players and for unlisted keys lets the caller handle the tag another way.
        // A bad boolean surfaces as bool()'s own GalrizaException.
        return false;
    }

    private static boolean bool(String raw) {
        // Matching is case-insensitive after trimming, so " TRUE " and "1B" are both accepted.
        String s = raw.strip().toLowerCase(Locale.ROOT);
        if (s.equals("1b") || s.equals("true") || s.equals("1")) {
            return true;
        }
        if (s.equals("0b") || s.equals("false") || s.equals("0")) {
            return false;
        }
        throw new GalrizaException("expected 1b/0b/true/false, got '" + raw + "'");
    }

    @Override
    public void ensureObjective(String name) {
        ensure(name, Criteria.DUMMY);
    }

    @Override
    public void ensureTrigger(String name) {
        ensure(name, Criteria.TRIGGER);
    }

    @Override
    public void ensureObjective(String name, String criteria) {
        // "dummy" and "trigger" map to their constants; any other string is handed to
        // Criteria.create as-is.
        ensure(name, switch (criteria) {
            case "dummy" -> Criteria.DUMMY;
            case "trigger" -> Criteria.TRIGGER;
            default -> Criteria.create(criteria);
        });
    }

    private void ensure(String name, Criteria criteria) {
        // Without a scoreboard manager the call does nothing, and no objective is created.
        ScoreboardManager mgr = Bukkit.getScoreboardManager();
        if (mgr == null) {
            return;
        }
        Scoreboard board = mgr.getMainScoreboard();
        Objective old = board.getObjective(name);
        if (old != null) {
            // Only a dummy objective is ever upgraded. An existing objective with any other
            // criteria is kept as it is, even when a different criteria is requested, so asking
            // for "trigger" on an existing "health" objective leaves it as "health".
            if (old.getTrackedCriteria().getName().equals("dummy")
                    && !criteria.getName().equals("dummy")) {
                // The criteria cannot change in place, so drop the objective and recreate it
                // with the real one. Scores reset.
                plugin.getLogger().warning("scoreboard objective '" + name
                        + "' was a plain dummy objective; recreating it as '"
                        + criteria.getName() + "' (its scores restart at 0)");
                old.unregister();
            } else {
                return;
            }
        }
        try {
            // The display name is the objective's own name. A failure to register is logged rather
            // than thrown, so scripts continue to run.
            board.registerNewObjective(name, criteria, Component.text(name));
        } catch (RuntimeException e) {
            plugin.getLogger().warning(
                    "could not create scoreboard objective '" + name + "': " + e.getMessage());
        }
    }

    @Override
    public Origin originOf(Object entity) {
        if (entity instanceof Entity e) {
            Location l = e.getLocation();
            // Captures the entity's current dimension, position and rotation; any non-entity,
            // including the console, yields null.
            return new Origin(PaperAdapters.dimension(l.getWorld()),
                    l.getX(), l.getY(), l.getZ(), l.getYaw(), l.getPitch());
        }
        return null;
    }

    @Override
    public double[] position(Object self, Origin origin) {
        if (origin != null) {
            // The array layout is x, y, z, yaw, pitch. An explicit origin wins over the entity's
            // own location; null means neither is available.
            return new double[]{origin.x(), origin.y(), origin.z(), origin.yaw(), origin.pitch()};
        }
        if (self instanceof Entity e) {
            Location l = e.getLocation();
            return new double[]{l.getX(), l.getY(), l.getZ(), l.getYaw(), l.getPitch()};
        }
        return null;
    }

    @Override
    public void tell(Object target, String plainText) {
        if (target instanceof CommandSender s) {
            // Sent as literal text, so MiniMessage tags show up unparsed. Targets that are not
            // command senders are ignored.
            s.sendMessage(Component.text(plainText));
        }
    }

    @Override
    public void sendMini(Object target, String miniMessage) {
        if (target instanceof CommandSender s) {
            s.sendMessage(mini(miniMessage));
        }
    }

    @Override
    public void actionBar(Object target, String miniMessage) {
        // Only players have an action bar; other targets are skipped without an error.
        if (target instanceof Player p) {
            p.sendActionBar(mini(miniMessage));
        }
    }

    @Override
    public void broadcastMini(String miniMessage) {
        Bukkit.broadcast(mini(miniMessage));
    }

    /**
     * Not assigned by the constructor; the three gui methods below forward to it unchanged.
     */
    GuiManager gui;

    @Override
    public void guiShow(Object player, GuiSpec spec) {
        gui.show(player, spec);
    }

    @Override
    public void guiUpdate(Object player, GuiSpec patch) {
        gui.update(player, patch);
    }

    @Override
    public void guiClose(Object player) {
        gui.close(player);
    }

    @Override
    public void runSync(Runnable r) {
        // On the main thread the task runs inline before this method returns; from any other
        // thread it is queued for the next tick.
        if (Bukkit.isPrimaryThread()) {
            r.run();
        } else {
            Bukkit.getScheduler().runTask(plugin, r);
        }
    }

    @Override
    public boolean dispatchAs(Object who, String command) {
        if (who instanceof CommandSender s) {
            // Runs the command as the given sender with no execute wrapper and no trace line,
            // unlike dispatch().
            return SyncDispatch.dispatch(s, command);
        }
        throw new GalrizaException("sudo needs a player or other command sender");
    }

    @Override
    public boolean dispatchConsole(String command) {
        return SyncDispatch.dispatch(Bukkit.getConsoleSender(), command);
    }

    // ---- per-player extras

    /** One attachment per player, reused: permissions persist until changed. All of them go
     *  in {@link #cleanup()}. */
    private final Map<UUID, PermissionAttachment> attachments = new HashMap<>();

    @Override
    public void permSet(Object target, String node, Boolean value) {
        if (target instanceof Player p) {
            // One attachment per player UUID is created lazily and reused while that player stays
            // online, so later calls add to or change earlier nodes. A rejoined player is a new
            // object and gets a new attachment.
            PermissionAttachment a = attachments.compute(p.getUniqueId(),
                    (k, old) -> old != null && old.getPermissible() == p ? old : p.addAttachment(plugin));
            // A null value removes the node from this attachment, letting the player's other
            // permission sources decide again.
            if (value == null) {
                a.unsetPermission(node);
            } else {
                a.setPermission(node, value);
            }
            return;
        }
        throw new GalrizaException("perm needs a player");
    }

    private static PersistentDataContainer pdc(Object target) {
        // Any entity works, players included; other targets such as the console raise an error.
        if (target instanceof Entity e) {
            return e.getPersistentDataContainer();
        }
        throw new GalrizaException("pdc works on entities and players");
    }

    private static NamespacedKey pkey(String key) {
        // fromString accepts "ns:key" or a bare key (which lands in the minecraft namespace);
        // unparseable text gives null and an error here.
        NamespacedKey k = NamespacedKey.fromString(key);
        if (k == null) {
            throw new GalrizaException("bad pdc key '" + key + "'");
        }
        return k;
    }

    @Override
    public void pdcSet(Object target, String key, String type, String value) {
        PersistentDataContainer c = pdc(target);
        NamespacedKey k = pkey(key);
        try {
            switch (type) {
                case "string" -> c.set(k, PersistentDataType.STRING, value);
                case "int" -> c.set(k, PersistentDataType.INTEGER,
                        Integer.parseInt(value.strip()));
                case "long" -> c.set(k, PersistentDataType.LONG,
                        Long.parseLong(value.strip()));
                case "double" -> c.set(k, PersistentDataType.DOUBLE,
                        Double.parseDouble(value.strip()));
                case "bool" -> c.set(k, PersistentDataType.BYTE,
                        Boolean.parseBoolean(value.strip()) || value.strip().equals("1")
                                ? (byte) 1 : (byte) 0);
                default -> throw new GalrizaException("bad pdc type " + type);
            }
        } catch (NumberFormatException e) {
            throw new GalrizaException("pdc: '" + value + "' is not a valid " + type);
        }
    }

    @Override
    public Object pdcGet(Object target, String key) {
        PersistentDataContainer c = pdc(target);
        NamespacedKey k = pkey(key);
        // Checked in order string, long, int, double, byte; ints come back as longs and
        // bytes as booleans.
        if (c.has(k, PersistentDataType.STRING)) {
            return c.get(k, PersistentDataType.STRING);
        }
        // LONG is checked before INTEGER, so a key written as "long" is never mistaken for an int.
        if (c.has(k, PersistentDataType.LONG)) {
            return c.get(k, PersistentDataType.LONG);
        }
        if (c.has(k, PersistentDataType.INTEGER)) {
            // Widened so scripts always see whole numbers as longs, whichever width was stored.
            return (long) c.get(k, PersistentDataType.INTEGER);
        }
        if (c.has(k, PersistentDataType.DOUBLE)) {
            return c.get(k, PersistentDataType.DOUBLE);
        }
        if (c.has(k, PersistentDataType.BYTE)) {
            return c.get(k, PersistentDataType.BYTE) != 0;
        }
        // Null means the key is absent or holds a type not listed here.
        return null;
    }

    @Override
    public void pdcRemove(Object target, String key) {
        pdc(target).remove(pkey(key));
    }

    @Override
    public void tablist(Object target, String headerMini, String footerMini) {
        if (target instanceof Player p) {
            // A null header or footer is sent as empty, which clears that part of the tab list.
            p.sendPlayerListHeaderAndFooter(
                    headerMini == null ? Component.empty() : mini(headerMini),
                    footerMini == null ? Component.empty() : mini(footerMini));
        }
    }

    @Override
    public void nick(Object target, String nameMini) {
        if (target instanceof Player p) {
            // A null name passes null to both setters, which resets the display and tab-list
            // names.
            Component c = nameMini == null ? null : mini(nameMini);
            p.displayName(c);
            p.playerListName(c);
            return;
        }
        throw new GalrizaException("nick needs a player");
    }

    @Override
    public void sidebar(Object target, String titleMini, List<String> linesMini) {
        if (target instanceof Player p) {
            // Each call builds a fresh private scoreboard for this player, replacing the previous
            // sidebar and detaching them from the main board until sidebarClear.
            Scoreboard sb = Bukkit.getScoreboardManager().getNewScoreboard();
            Objective obj = sb.registerNewObjective("galriza", Criteria.DUMMY, mini(titleMini));
            obj.setDisplaySlot(DisplaySlot.SIDEBAR);
            for (int i = 0; i < linesMini.size(); i++) {
                // A team per line: the line's text is the team prefix on an invisible, unique entry.
                String entry = "\u00a7" + Integer.toHexString(i) + "\u00a7r";
                Team team = sb.registerNewTeam("l" + i);
                team.addEntry(entry);
                team.prefix(mini(linesMini.get(i)));
                // Scores count down from the line count, so with 4 lines the first gets 4 and the
                // last 1, and the sidebar shows them in list order.
                obj.getScore(entry).setScore(linesMini.size() - i);
            }
            p.setScoreboard(sb);
            return;
        }
        throw new GalrizaException("sidebar needs a player");
    }

    @Override
    public void sidebarClear(Object target) {
        if (target instanceof Player p) {
            // Puts the player back on the shared main scoreboard, discarding the private sidebar
            // board.
            p.setScoreboard(Bukkit.getScoreboardManager().getMainScoreboard());
        }
    }

    @Override
    public void velocity(Object target, boolean add, double x, double y, double z) {
        if (target instanceof Entity e) {
            Vector v = new Vector(x, y, z);
            // With add the vector is added to the current motion; otherwise the motion is replaced
            // outright.
            e.setVelocity(add ? e.getVelocity().add(v) : v);
            return;
        }
        throw new GalrizaException("velocity needs an entity");
    }

    @Override
    public void explode(Object self, Origin origin, double power, boolean fire, boolean breakBlocks) {
        double[] pos = position(self, origin);
        World w = null;
        if (origin != null) {
            // The world comes from the origin's dimension when there is one, otherwise from the
            // entity; position() follows the same preference for coordinates.
            w = PaperAdapters.world(origin.dimension());
        } else if (self instanceof Entity e) {
            w = e.getWorld();
        }
        // Also fails when an origin names a dimension that resolves to no loaded world.
        if (pos == null || w == null) {
            throw new GalrizaException("explode needs a position");
        }
        // An entity self is passed as the explosion's source; power is narrowed to float.
        w.createExplosion(self instanceof Entity e ? e : null,
                new Location(w, pos[0], pos[1], pos[2]), (float) power, fire, breakBlocks);
    }

    @Override
    public void chat(Object target, String text) {
        if (target instanceof Player p) {
            // Sends the text as if the player typed it, so a leading slash runs it as that
            // player's command.
            p.chat(text);
            return;
        }
        throw new GalrizaException("chat needs a player");
    }

    @Override
    public String worldCreate(String name, String environment, Long seed) {
        WorldCreator wc = new WorldCreator(name);
        // The three world types set only the generator type and keep the default normal
        // environment; any unknown string falls back to normal.
        switch (environment) {
            case "nether" -> wc.environment(World.Environment.NETHER);
            case "end" -> wc.environment(World.Environment.THE_END);
            case "flat" -> wc.type(WorldType.FLAT);
            case "large_biomes" -> wc.type(WorldType.LARGE_BIOMES);
            case "amplified" -> wc.type(WorldType.AMPLIFIED);
            default -> wc.environment(World.Environment.NORMAL);
        }
        if (seed != null) {
            wc.seed(seed);
        }
        // Loads the world if it already exists on disk, otherwise generates it. Failure is
        // returned as a message rather than thrown.
        World w = wc.createWorld();
        return w == null ? "Could not create world '" + name + "'"
                : "World '" + name + "' is ready";
    }

    @Override
    public String worldUnload(String name, boolean save) {
        // The result is a message for the script; false from Bukkit becomes the "could not unload"
        // text.
        return Bukkit.unloadWorld(name, save)
                ? "World '" + name + "' unloaded"
                : "Could not unload world '" + name + "' (not loaded, or players are in it)";
    }

    /**
     * Every key ever registered through rkey, so cleanup() can remove them all.
     */
    private final Set<NamespacedKey> recipes = new HashSet<>();
    /**
     * Set once the BungeeCord channel is registered, so connect() registers it only on its first
     * use.
     */
    private boolean bungeeRegistered;

    /** Registration is keyed: registering the same key again replaces the old recipe rather
     *  than erroring. */
    private NamespacedKey rkey(String key) {
        // Keys live in this plugin's namespace, so scripts cannot replace another plugin's
        // recipes.
        NamespacedKey k = new NamespacedKey(plugin, key);
        // Removing first means a second registration under the same key replaces the old recipe
        // instead of being refused by addRecipe.
        Bukkit.removeRecipe(k);
        recipes.add(k);
        return k;
    }

    private static ItemStack stack(String text, int count) {
        try {
            // The text is parsed like a give argument, e.g.
            // "diamond_sword[enchantments={sharpness:5}]".
            ItemStack s = Bukkit.getItemFactory().createItemStack(text);
            s.setAmount(count);
            return s;
        } catch (IllegalArgumentException e) {
            throw new GalrizaException("bad item '" + text + "': " + e.getMessage());
        }
    }

    /** "diamond|emerald", "#minecraft:logs", or a full stack with components — which must be
     *  an exact match. */
    private static RecipeChoice choice(String text) {
        // Any '[' marks a component list, and the whole text becomes one exact-stack choice with
        // no "|" alternatives.
        if (text.indexOf('[') >= 0) {
            return new RecipeChoice.ExactChoice(stack(text, 1));
        }
        List<Material> mats = new ArrayList<>();
        // "oak_log|#minecraft:planks" yields oak log plus every material in the planks item tag,
        // all in one choice.
        for (String alt : text.split("\\|")) {
            if (alt.startsWith("#")) {
                NamespacedKey k = NamespacedKey.fromString(alt.substring(1));
                Tag<Material> tag = k == null ? null
                        : Bukkit.getTag("items", k, Material.class);
                if (tag == null) {
                    throw new GalrizaException("unknown item tag '" + alt + "'");
                }
                mats.addAll(tag.getValues());
            } else {
                // Plain alternatives go through the item parser, so an unknown item name fails
                // here with a "bad item" error.
                mats.add(stack(alt.strip(), 1).getType());
            }
        }
        return new RecipeChoice.MaterialChoice(mats);
    }

    private void add(Recipe r) {
        // addRecipe returns false rather than throwing when the server rejects the recipe, so it
        // is checked here.
        if (!Bukkit.addRecipe(r)) {
            throw new GalrizaException("the server refused the recipe");
        }
    }

    @Override
    public void recipeShaped(String key, String result, int count, List<String> rows,
                             Map<Character, String> ingredients) {
        ShapedRecipe r = new ShapedRecipe(rkey(key), stack(result, count));
        // Rows go in as given; Bukkit requires 1 to 3 rows of equal length.
        r.shape(rows.toArray(String[]::new));
        for (Map.Entry<Character, String> e : ingredients.entrySet()) {
            // Only characters that appear in the shape are meaningful; bukkit rejects the call
            // for the rest, so drop them instead of throwing.
            if (rows.stream().anyMatch(row -> row.indexOf(e.getKey()) >= 0)) {
                r.setIngredient(e.getKey(), choice(e.getValue()));
            }
        }
        add(r);
    }

    @Override
    public void recipeShapeless(String key, String result, int count, List<String> ingredients) {
        ShapelessRecipe r = new ShapelessRecipe(rkey(key), stack(result, count));
        for (String i : ingredients) {
            r.addIngredient(choice(i));
        }
        add(r);
    }

    @Override
    public void recipeCooking(String kind, String key, String result, int count, String input,
                              float xp, int ticks) {
        // Arguments are built in this order, so a bad key, result or input fails before the recipe
        // object is made.
        NamespacedKey k = rkey(key);
        ItemStack out = stack(result, count);
        RecipeChoice in = choice(input);
        Recipe r = switch (kind) {
            case "blasting" -> new BlastingRecipe(k, out, in, xp, ticks);
            case "smoking" -> new SmokingRecipe(k, out, in, xp, ticks);
            case "campfire" -> new CampfireRecipe(k, out, in, xp, ticks);
            // Any kind other than blasting, smoking or campfire becomes a plain furnace recipe.
            default -> new FurnaceRecipe(k, out, in, xp, ticks);
        };
        add(r);
    }


    /** Looks a class up in the server's own class loader, then in every plugin's, stopping at
     *  the first success. Returns null if none knows it. */
    static Class<?> findClass(String name) {
        try {
            // initialize=false loads the class without running its static initializers.
            return Class.forName(name, false, Event.class.getClassLoader());
        } catch (ClassNotFoundException | LinkageError e) {
            for (Plugin pl : Bukkit.getPluginManager().getPlugins()) {
                try {
                    return Class.forName(name, false, pl.getClass().getClassLoader());
                } catch (ClassNotFoundException | LinkageError ignored) {
                    // Not this plugin's; try the next.
                }
            }
            return null;
        }
    }

    @Override
    public Class<?> loadClass(String name) {
        return findClass(name);
    }

    @Override
    public void pathfind(Object who, Object dest, double speed) {
        if (who instanceof Mob mob) {
            Pathfinder pf = mob.getPathfinder();
            // A null destination cancels the current path. Targets that are not Mobs are ignored
            // silently.
            if (dest == null) {
                pf.stopPathfinding();
            } else if (dest instanceof double[] c) {
                // Uses the first three array values as x, y, z in the mob's own world.
                pf.moveTo(new Location(mob.getWorld(), c[0], c[1], c[2]), speed);
            } else if (dest instanceof LivingEntity le) {
                pf.moveTo(le, speed);
            } else {
                throw new GalrizaException("pathfind: the destination must be x y z or a living entity");
            }
        }
    }

    @Override
    public void resourcePack(Object who, String url, String sha1, boolean force, String prompt) {
        if (who instanceof Player p) {
            // The hex digest becomes raw bytes; a 40-digit SHA-1 gives 20 bytes, and null sends no
            // hash.
            byte[] hash = sha1 == null ? null : HexFormat.of().parseHex(sha1);
            if (prompt != null) {
                // The prompt, if any, is parsed as MiniMessage; force makes the client require the
                // pack.
                p.setResourcePack(url, hash,
                        MINI.deserialize(prompt), force);
            } else {
                p.setResourcePack(url, hash, force);
            }
            return;
        }
        throw new GalrizaException("resourcepack needs a player");
    }

    @Override
    public void connect(Object who, String server) {
        if (who instanceof Player p) {
            // BungeeCord's payload: the "Connect" sub-channel followed by the server name.
            // Bukkit refuses to send unless the channel is registered first.
            if (!bungeeRegistered) {
                Bukkit.getMessenger().registerOutgoingPluginChannel(plugin, "BungeeCord");
                bungeeRegistered = true;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (DataOutputStream out = new DataOutputStream(bytes)) {
                // writeUTF prefixes each string with a two-byte length, so "Connect" becomes 2 + 7
                // bytes, followed by the server name.
                out.writeUTF("Connect");
                out.writeUTF(server);
            } catch (IOException e) {
                throw new GalrizaException("connect: " + e.getMessage());
            }
            p.sendPluginMessage(plugin, "BungeeCord", bytes.toByteArray());
            return;
        }
        throw new GalrizaException("connect needs a player");
    }

    /**
     * Outgoing channels this host has registered; add() returns true only the first time a name is
     * seen.
     */
    private final Set<String> channels = new HashSet<>();

    @Override
    public void pluginMessage(Object who, String channel, byte[] data) {
        if (who instanceof Player p) {
            if (channels.add(channel)) {
                Bukkit.getMessenger().registerOutgoingPluginChannel(plugin, channel);
            }
            p.sendPluginMessage(plugin, channel, data);
            return;
        }
        throw new GalrizaException("channel needs a player");
    }

    @Override
    public double eco(String op, Object who, double amount) {
        // Forwards op, who and amount unchanged to PaperHooks.eco and returns its result as is.
        return PaperHooks.eco(op, who, amount);
    }

    @Override
    public List<Map<String, Object>> sql(String db, String user, String password,
                                         String query, List<Object> params) {
        // Database files are resolved under an "sql" folder inside the plugin's data folder.
        return Sql.run(plugin.getDataFolder().toPath().resolve("sql"),
                db, user, password, query, params);
    }

    @Override
    public void recipeStonecutting(String key, String result, int count, String input) {
        // rkey runs first, so an existing recipe with this key is removed before the replacement
        // is built.
        add(new StonecuttingRecipe(rkey(key), stack(result, count),
                choice(input)));
    }

    @Override
    public void recipeSmithing(String key, String result, int count, String template,
                               String base, String addition) {
        // Template, base and addition each accept the same text forms as choice().
        add(new SmithingTransformRecipe(rkey(key), stack(result, count),
                choice(template), choice(base), choice(addition)));
    }

    @Override
    public boolean recipeRemove(String key) {
        // Built directly instead of through rkey, which would register the key for cleanup again.
        NamespacedKey k = new NamespacedKey(plugin, key);
        // The key leaves the cleanup set even if the server had no such recipe; the return value
        // reports whether one was removed.
        recipes.remove(k);
        return Bukkit.removeRecipe(k);
    }

    /** Permission nodes registered by scripts, removed again in {@link #cleanup()}. */
    private final Set<String> permissionNodes = new HashSet<>();

    @Override
    public void registerPermission(String name, String description, String def,
                                   Map<String, Boolean> children) {
        // Unknown default strings fall back to OP, so only operators hold the node by default.
        PermissionDefault permDefault = switch (def) {
            case "true" -> PermissionDefault.TRUE;
            case "false" -> PermissionDefault.FALSE;
            case "not_op" -> PermissionDefault.NOT_OP;
            default -> PermissionDefault.OP;
        };
        // Removing first lets a script re-register a node with new settings instead of hitting a
        // duplicate-permission error.
        Bukkit.getPluginManager().removePermission(name);
        Bukkit.getPluginManager().addPermission(new Permission(
                name, description, permDefault, new LinkedHashMap<>(children)));
        permissionNodes.add(name);
    }

    /** Removes every recipe, permission and permission attachment this host registered. */
    void cleanup() {
        // Removes each recipe key ever registered and not later removed by recipeRemove.
        for (NamespacedKey k : recipes) {
            Bukkit.removeRecipe(k);
        }
        recipes.clear();
        for (String node : permissionNodes) {
            Bukkit.getPluginManager().removePermission(node);
        }
        permissionNodes.clear();
        // Map entries are only collected here, in permSet, and are all dropped at the end of this
        // loop.
        for (Map.Entry<UUID, PermissionAttachment> e : attachments.entrySet()) {
            // Players who are not online, or rejoined since, are skipped and only dropped from the map.
            Player p = Bukkit.getPlayer(e.getKey());
            if (p != null && e.getValue().getPermissible() == p) {
                p.removeAttachment(e.getValue());
            }
        }
        attachments.clear();
    }

    @Override
    public Ctx.HostFns functions(Frame frame) {
        // Each call builds a new PaperFns bound to the given frame; nothing is cached between
        // calls.
        return new PaperFns(frame);
    }
}
