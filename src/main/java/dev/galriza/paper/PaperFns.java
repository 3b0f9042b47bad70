/*
 * Answers the script-facing host functions named in NAMES by reading live server state for the
 * frame's acting entity, its position, or named players, worlds, plugins and services. has()
 * reports which names exist, and call() dispatches on the name, checks argument counts and turns
 * bad input into GalrizaException. Functions that need a position go through here(), which prefers
 * the frame's origin and falls back to the acting entity or sender. Economy and placeholder
 * lookups are handed to PaperHooks. Results are longs, strings, booleans, lists, values passed
 * through Ops.normalize, or Bukkit objects for loc, vec, itemstack, worldof, playerof, plugin and
 * service.
 */
package dev.galriza.paper;

import dev.galriza.lang.Ctx;
import dev.galriza.lang.GalrizaException;
import dev.galriza.lang.Ops;
import dev.galriza.script.Frame;
import dev.galriza.script.Origin;

import java.util.Locale;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.ScoreboardManager;

final class PaperFns implements Ctx.HostFns {
    /**
     * Every name here has a matching case in call(); has() reports only these names.
     */
    private static final Set<String> NAMES = Set.of(
            "x", "y", "z", "pos", "world", "name", "uuid", "type", "health", "maxhealth",
            "food", "level", "gamemode", "ping", "item", "sneaking",
            "online", "players", "tps", "mspt", "tick", "worldtime",
            "score", "block", "hasperm", "tag", "nearest", "pdc",
            "balance", "papi",
            "loc", "vec", "itemstack", "worldof", "playerof",
            "plugin", "service");

    /**
     * Supplies the acting entity (self), the command sender and the optional origin read by self()
     * and here().
     */
    private final Frame frame;

    PaperFns(Frame frame) {
        this.frame = frame;
    }

    @Override public boolean has(String name) {
        return NAMES.contains(name);
    }

    /**
     * Null when the frame's self is not an entity, for example a console run; callers treat null
     * as having no actor.
     */
    private Entity self() {
        return frame.self instanceof Entity e ? e : null;
    }

    /**
     * Resolution order: an origin whose dimension resolves to a world wins, with yaw and pitch
     * narrowed to float. An origin naming an unknown world is ignored rather than rejected.
     */
    private Location here() {
        Origin o = frame.origin;
        if (o != null) {
            World w = PaperAdapters.world(o.dimension());
            if (w != null) return new Location(w, o.x(), o.y(), o.z(), (float) o.yaw(), (float) o.pitch());
        }
        // no usable origin: fall back to the acting entity
        Entity e = self();
        if (e != null) return e.getLocation();
        if (frame.sender instanceof Entity s) return s.getLocation();
        throw new GalrizaException("this script has no position (run it as an entity)");
    }

    /**
     * Exact-count check; functions with optional arguments check their own allowed ranges instead.
     */
    private static void arity(String fn, java.util.List<Object> args, int n) {
        if (args.size() != n) throw new GalrizaException(fn + "() takes " + n + " argument(s), got " + args.size());
    }

    @Override
    public Object call(String name, java.util.List<Object> args) {
        // Computed once per call. Each narrower view is null unless self is that kind, so
        // player-only functions return null for mobs and console.
        Entity self = self();
        LivingEntity living = self instanceof LivingEntity le ? le : null;
        Player player = self instanceof Player p ? p : null;
        switch (name) {
            case "x" -> { return Ops.normalize(here().getX()); }
            case "y" -> { return Ops.normalize(here().getY()); }
            case "z" -> { return Ops.normalize(here().getZ()); }
            // Returns a new mutable list of the three coordinates, each passed through
            // Ops.normalize.
            case "pos" -> {
                Location l = here();
                return new java.util.ArrayList<>(java.util.List.of(
                        Ops.normalize(l.getX()), Ops.normalize(l.getY()), Ops.normalize(l.getZ())));
            }
            case "world" -> { return here().getWorld().getName(); }
            // With no acting entity the name is the literal "console", while uuid and type give
            // null.
            case "name" -> { return self == null ? "console" : self.getName(); }
            case "uuid" -> { return self == null ? null : self.getUniqueId().toString(); }
            case "type" -> { return self == null ? null : self.getType().key().asString(); }
            case "health" -> { return living == null ? null : Ops.normalize(living.getHealth()); }
            // Null both for non-living actors and for living entities without a MAX_HEALTH
            // attribute; otherwise the attribute's value including its modifiers.
            case "maxhealth" -> {
                if (living == null) return null;
                AttributeInstance at = living.getAttribute(Attribute.MAX_HEALTH);
                return at == null ? null : Ops.normalize(at.getValue());
            }
            case "food" -> { return player == null ? null : (long) player.getFoodLevel(); }
            case "level" -> { return player == null ? null : (long) player.getLevel(); }
            case "gamemode" -> { return player == null ? null : player.getGameMode().name().toLowerCase(Locale.ROOT); }
            case "ping" -> { return player == null ? null : (long) player.getPing(); }
            // Always a boolean: false, not null, when the actor is not a player.
            case "sneaking" -> { return player != null && player.isSneaking(); }
            // An empty hand (air) gives null, as does missing equipment; otherwise the item's
            // namespaced key string.
            case "item" -> {
                if (living == null || living.getEquipment() == null) return null;
                ItemStack it = living.getEquipment().getItemInMainHand();
                return it.getType().isAir() ? null : it.getType().key().asString();
            }
            case "online" -> { return (long) Bukkit.getOnlinePlayers().size(); }
            case "players" -> {
                java.util.List<Object> out = new java.util.ArrayList<>();
                for (Player p : Bukkit.getOnlinePlayers()) out.add(p.getName());
                return out;
            }
            // The first value from getTPS() is capped at 20.0, so a reading above 20 is reported
            // as 20.
            case "tps" -> { return Ops.normalize(Math.min(20.0, Bukkit.getTPS()[0])); }
            case "mspt" -> { return Ops.normalize(Bukkit.getAverageTickTime()); }
            case "tick" -> { return (long) Bukkit.getCurrentTick(); }
            // Uses the world of the script's position; the full time is the world's absolute tick
            // count, not reduced to the day cycle.
            case "worldtime" -> { return here().getWorld().getFullTime(); }
            case "score" -> { return score(args, self); }
            case "block" -> {
                arity(name, args, 3);
                World w = here().getWorld();
                // Coordinates refer to the world of the script's position. The chunk coordinate is
                // the block coordinate shifted right by 4: 17 >> 4 = 1 and -1 >> 4 = -1, because
                // the arithmetic shift rounds toward negative. A y below the minimum height or at
                // or above the maximum, or an unloaded chunk, gives null.
                int bx = Ops.toInt(args.get(0)), by = Ops.toInt(args.get(1)), bz = Ops.toInt(args.get(2));
                // check first: getBlockAt would load the chunk
                if (by < w.getMinHeight() || by >= w.getMaxHeight()
                        || !w.isChunkLoaded(bx >> 4, bz >> 4)) return null;
                return w.getBlockAt(bx, by, bz).getType().key().asString();
            }
            case "balance" -> {
                // With no argument the actor is used, so a console or non-player entity fails in
                // PaperHooks with "this needs a player". The "balance" operation changes nothing
                // and just returns the current balance.
                Object who = args.isEmpty() ? self : Bukkit.getOfflinePlayer(Ops.str(args.get(0)));
                return Ops.normalize(PaperHooks.eco("balance", who, 0));
            }
            case "loc" -> {
                if (args.size() != 3 && args.size() != 4)
                    throw new GalrizaException("loc(x, y, z [, world]) takes 3 or 4 arguments");
                // A fourth argument names the world; otherwise the script's current world is used.
                World w = args.size() == 4 ? PaperAdapters.world(Ops.str(args.get(3))) : here().getWorld();
                if (w == null) throw new GalrizaException("loc(): no such world " + Ops.str(args.get(3)));
                // Built without yaw or pitch, so both are zero.
                return new Location(w, Ops.toDouble(args.get(0)), Ops.toDouble(args.get(1)),
                        Ops.toDouble(args.get(2)));
            }
            case "vec" -> {
                arity(name, args, 3);
                return new org.bukkit.util.Vector(
                        Ops.toDouble(args.get(0)), Ops.toDouble(args.get(1)), Ops.toDouble(args.get(2)));
            }
            case "itemstack" -> {
                if (args.isEmpty() || args.size() > 2)
                    throw new GalrizaException("itemstack(item [, count]) takes 1 or 2 arguments");
                Material mat = Material.matchMaterial(Ops.str(args.get(0)));
                if (mat == null || !mat.isItem())
                    throw new GalrizaException("itemstack(): " + Ops.str(args.get(0)) + " is not an item");
                // The count goes through a double and is truncated, so 2.9 gives 2; no bound is
                // checked here.
                return new ItemStack(mat, args.size() == 2 ? (int) Ops.toDouble(args.get(1)) : 1);
            }
            case "worldof" -> {
                arity(name, args, 1);
                World w = PaperAdapters.world(Ops.str(args.get(0)));
                if (w == null) throw new GalrizaException("worldof(): no such world " + Ops.str(args.get(0)));
                return w;
            }
            case "playerof" -> {
                arity(name, args, 1);
                // Finds only online players, by exact name.
                Player pl = Bukkit.getPlayerExact(Ops.str(args.get(0)));
                if (pl == null) throw new GalrizaException("playerof(): " + Ops.str(args.get(0)) + " is not online");
                return pl;
            }
            case "plugin" -> {
                arity(name, args, 1);
                org.bukkit.plugin.Plugin pl = Bukkit.getPluginManager().getPlugin(Ops.str(args.get(0)));
                // A disabled plugin is treated the same as an absent one.
                if (pl == null || !pl.isEnabled())
                    throw new GalrizaException("plugin(): " + Ops.str(args.get(0)) + " is not installed or not enabled");
                return pl;
            }
            case "service" -> {
                arity(name, args, 1);
                String cn = Ops.str(args.get(0));
                // The class name must pass Reflect.nameAllowed before any class lookup is
                // attempted.
                if (!dev.galriza.script.Reflect.nameAllowed(cn))
                    throw new GalrizaException("service(): " + cn
                            + " is not reachable (add its package to reflect.allow-packages)");
                Class<?> c = PaperHost.findClass(cn);
                if (c == null) throw new GalrizaException("service(): no class " + cn);
                org.bukkit.plugin.RegisteredServiceProvider<?> rsp =
                        Bukkit.getServicesManager().getRegistration(c);
                if (rsp == null) throw new GalrizaException("service(): nothing registered for " + cn);
                // Returns the provider object itself, not the registration.
                return rsp.getProvider();
            }
            // A null actor is passed on unchanged; PaperHooks then expands the text with no
            // player.
            case "papi" -> { arity(name, args, 1); return PaperHooks.papi(self, Ops.str(args.get(0))); }
            // Both this and tag give false rather than null when there is no acting entity.
            case "hasperm" -> { arity(name, args, 1); return self != null && self.hasPermission(Ops.str(args.get(0))); }
            case "tag" -> { arity(name, args, 1); return self != null && self.getScoreboardTags().contains(Ops.str(args.get(0))); }
            case "nearest" -> {
                // The radius defaults to 128 and is capped at 1024. Squared distances are
                // compared, so a radius of 10 keeps players with d <= 100. Only players in the
                // world of the script's position count, and the actor is skipped. With <=, the
                // later player in iteration order wins a tie.
                double max = args.isEmpty() ? 128.0 : Math.min(1024.0, Ops.toDouble(args.get(0)));
                Location l = here();
                Player best = null;
                double bestD = max * max;
                for (Player p : l.getWorld().getPlayers()) {
                    if (p == self) continue;
                    double d = p.getLocation().distanceSquared(l);
                    if (d <= bestD) { bestD = d; best = p; }
                }
                return best == null ? null : best.getName();
            }
            case "pdc" -> {
                if (args.isEmpty() || args.size() > 2)
                    throw new GalrizaException("pdc(\"key\"[, \"playerName\"]) takes 1 or 2 arguments");
                // optional second arg reads an online player's data
                Object o = args.size() == 2 ? Bukkit.getPlayerExact(Ops.str(args.get(1))) : self;
                if (o == null) return null;
                // Keys are lowercased. A key without a namespace gets "galriza:", so "Coins" becomes
                // "galriza:coins". An invalid key yields null rather than an error.
                String raw = Ops.str(args.get(0)).toLowerCase(Locale.ROOT);
                NamespacedKey k = NamespacedKey.fromString(raw.contains(":") ? raw : "galriza:" + raw);
                if (k == null) return null;
                // The cast holds because o is either an online Player or the acting entity. Types
                // are tried in a fixed order and the first one stored under the key wins: STRING,
                // LONG, INTEGER widened to long, DOUBLE through Ops.normalize, then BYTE read as a
                // boolean where non-zero is true. Any other stored type gives null.
                var c = ((Entity) o).getPersistentDataContainer();
                if (c.has(k, PersistentDataType.STRING)) return c.get(k, PersistentDataType.STRING);
                if (c.has(k, PersistentDataType.LONG)) return c.get(k, PersistentDataType.LONG);
                if (c.has(k, PersistentDataType.INTEGER)) return (long) c.get(k, PersistentDataType.INTEGER);
                if (c.has(k, PersistentDataType.DOUBLE)) return Ops.normalize(c.get(k, PersistentDataType.DOUBLE));
                if (c.has(k, PersistentDataType.BYTE)) return c.get(k, PersistentDataType.BYTE) != 0;
                return null;
            }
            default -> throw new GalrizaException("unknown function " + name + "()");
        }
    }

    /**
     * Reads only the main scoreboard. A missing scoreboard manager, an unknown objective, no
     * holder and an unset score all give 0L, so an absent score looks the same as zero. Without a
     * holder argument, a player is looked up by name and any other entity by its UUID string; for
     * example, score("kills") run by a zombie reads the entry under the zombie's UUID.
     */
    private Object score(java.util.List<Object> args, Entity self) {
        if (args.isEmpty() || args.size() > 2)
            throw new GalrizaException("score(\"objective\"[, \"holder\"]) takes 1 or 2 arguments");
        ScoreboardManager mgr = Bukkit.getScoreboardManager();
        if (mgr == null) return 0L;
        Objective obj = mgr.getMainScoreboard().getObjective(Ops.str(args.get(0)));
        if (obj == null) return 0L;
        String holder;
        if (args.size() == 2) holder = Ops.str(args.get(1));
        else if (self == null) return 0L;
        else holder = self instanceof Player p ? p.getName() : self.getUniqueId().toString();
        Score s = obj.getScore(holder);
        return s.isScoreSet() ? (long) s.getScore() : 0L;
    }
}
