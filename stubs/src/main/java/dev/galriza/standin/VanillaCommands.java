/* Stand-in of the Paper server: the vanilla commands the stand-in carries out: execute and scoreboard. */
package dev.galriza.standin;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;

/**
 * {@code execute} with as, at, in, positioned, rotated, anchored, {@code store result|success score} and run;
 * any other clause prints the whole line as a vanilla command (success, result 1). {@code scoreboard objectives add}
 * and {@code scoreboard players set|add|remove|get|reset|enable} on the main scoreboard; other scoreboard lines
 * are printed. Problems are told to the sender and fail.
 */
final class VanillaCommands {
    private final StandInServer server;

    VanillaCommands(StandInServer server) {
        this.server = server;
    }

    /** A problem with the line, told to the sender. */
    private static final class Problem extends Exception {
        Problem(String message) {
            super(message, null, false, false);
        }
    }

    /** A clause the stand-in does not carry out. */
    private static final class Unsupported extends Exception {
        Unsupported() {
            super(null, null, false, false);
        }
    }

    /** Reads a line word by word. */
    private static final class Words {
        private final String text;
        private int pos;

        Words(String text) {
            this.text = text;
        }

        boolean hasNext() {
            while (pos < text.length() && text.charAt(pos) == ' ') pos++;
            return pos < text.length();
        }

        String next(String what) throws Problem {
            if (!hasNext()) throw new Problem("Expected " + what);
            int start = pos;
            while (pos < text.length() && text.charAt(pos) != ' ') pos++;
            return text.substring(start, pos);
        }

        String peek() {
            if (!hasNext()) return "";
            int end = text.indexOf(' ', pos);
            return end < 0 ? text.substring(pos) : text.substring(pos, end);
        }

        String rest() {
            hasNext();
            return text.substring(pos);
        }
    }

    /** One execution context: executor, world, position, rotation and anchor. */
    private record Ctx(Entity executor, World world, double x, double y, double z, float yaw, float pitch,
                       EntityAnchorArgument.Anchor anchor) {
        static Ctx of(StandInSource s) {
            Location l = s.getLocation();
            return new Ctx(s.getExecutor(), l.getWorld(), l.getX(), l.getY(), l.getZ(), l.getYaw(), l.getPitch(), s.anchor());
        }

        Ctx as(Entity e) { return new Ctx(e, world, x, y, z, yaw, pitch, anchor); }

        Ctx at(Entity e) {
            Location l = e.getLocation();
            return new Ctx(executor, l.getWorld(), l.getX(), l.getY(), l.getZ(), l.getYaw(), l.getPitch(), anchor);
        }

        Ctx in(World w) { return new Ctx(executor, w, x, y, z, yaw, pitch, anchor); }

        Ctx positioned(double nx, double ny, double nz) { return new Ctx(executor, world, nx, ny, nz, yaw, pitch, anchor); }

        Ctx rotated(float ny, float np) { return new Ctx(executor, world, x, y, z, ny, np, anchor); }

        Ctx anchored(EntityAnchorArgument.Anchor a) { return new Ctx(executor, world, x, y, z, yaw, pitch, a); }

        Location location() { return new Location(world, x, y, z, yaw, pitch); }

        StandInSource source(StandInSource original) {
            return new StandInSource(original.getSender(), executor, location(), anchor);
        }
    }

    private record Store(boolean result, String holder, Objective objective) {
    }

    // execute -------------------------------------------------------------------------------------------------------

    StandInCommands.Result execute(StandInSource src, String line) {
        Words w = new Words(line);
        List<Ctx> contexts = new ArrayList<>(List.of(Ctx.of(src)));
        List<Store> stores = new ArrayList<>();
        String run = null;
        try {
            w.next("execute");
            while (run == null && w.hasNext()) {
                String clause = w.next("a clause");
                switch (clause) {
                    case "as", "at" -> {
                        String target = w.next("a target");
                        List<Ctx> next = new ArrayList<>();
                        for (Ctx c : contexts)
                            for (Entity e : targets(target, c)) next.add(clause.equals("as") ? c.as(e) : c.at(e));
                        contexts = next;
                    }
                    case "in" -> {
                        String d = w.next("a dimension");
                        World world = dimension(d);
                        if (world == null) throw new Problem("Unknown dimension '" + d + "'");
                        contexts.replaceAll(c -> c.in(world));
                    }
                    case "positioned" -> {
                        // Positioned as and positioned over are not evaluated here, and the whole
                        // line is only printed; vanilla moves to the entity, or to the heightmap
                        // surface.
                        if (w.peek().equals("as") || w.peek().equals("over")) throw new Unsupported();
                        String xs = w.next("x"), ys = w.next("y"), zs = w.next("z");
                        List<Ctx> next = new ArrayList<>();
                        for (Ctx c : contexts)
                            next.add(c.positioned(coordinate(xs, c.x, true), coordinate(ys, c.y, false), coordinate(zs, c.z, true)));
                        contexts = next;
                    }
                    case "rotated" -> {
                        // Rotated as is not evaluated here, and the line is printed; vanilla takes
                        // each entity's rotation.
                        if (w.peek().equals("as")) throw new Unsupported();
                        String ys = w.next("yaw"), ps = w.next("pitch");
                        List<Ctx> next = new ArrayList<>();
                        for (Ctx c : contexts)
                            next.add(c.rotated((float) coordinate(ys, c.yaw, false), (float) coordinate(ps, c.pitch, false)));
                        contexts = next;
                    }
                    case "anchored" -> {
                        String a = w.next("eyes or feet");
                        EntityAnchorArgument.Anchor anchor = switch (a) {
                            case "eyes" -> EntityAnchorArgument.Anchor.EYES;
                            case "feet" -> EntityAnchorArgument.Anchor.FEET;
                            default -> throw new Problem("Invalid entity anchor position " + a);
                        };
                        contexts.replaceAll(c -> c.anchored(anchor));
                    }
                    case "store" -> {
                        String kind = w.next("result or success");
                        if (!kind.equals("result") && !kind.equals("success")) throw new Problem("Expected result or success, found " + kind);
                        if (!w.peek().equals("score")) throw new Unsupported();
                        w.next("score");
                        String holder = w.next("a score holder");
                        String name = w.next("an objective");
                        Objective o = main().getObjective(name);
                        if (o == null) throw new Problem("Unknown scoreboard objective '" + name + "'");
                        stores.add(new Store(kind.equals("result"), holder, o));
                    }
                    case "run" -> {
                        run = w.rest();
                        if (run.isEmpty()) throw new Problem("Expected a command after run");
                    }
                    // Every other clause, such as if, unless or facing, makes the whole line be
                    // printed and count as one success, so no condition is tested as vanilla would
                    // test it.
                    default -> throw new Unsupported();
                }
            }
        } catch (Problem p) {
            src.getSender().sendMessage(Component.text(p.getMessage()));
            return StandInCommands.Result.FAIL;
        } catch (Unsupported u) {
            // None of this line runs, including clauses already read; it is only printed, and
            // success with result 1 is reported whatever vanilla would have given.
            server.printVanilla(src, line);
            return new StandInCommands.Result(true, 1);
        }
        if (run == null) return new StandInCommands.Result(!contexts.isEmpty(), contexts.size());
        boolean any = false;
        int total = 0;
        for (Ctx c : contexts) {
            StandInCommands.Result r = server.run(c.source(src), run);
            for (Store s : stores) {
                int value = s.result ? r.result() : r.success() ? 1 : 0;
                try {
                    for (String h : holders(s.holder, c.executor, c.location())) s.objective.getScore(h).setScore(value);
                } catch (Problem | RuntimeException e) {
                    src.getSender().sendMessage(Component.text(e.getMessage()));
                }
            }
            if (r.success()) {
                any = true;
                total += r.result();
            }
        }
        return new StandInCommands.Result(any, total);
    }

    private List<Entity> targets(String target, Ctx c) throws Problem {
        try {
            return Selectors.select(server, target, c.executor, c.location());
        } catch (IllegalArgumentException e) {
            throw new Problem(e.getMessage());
        }
    }

    /** A world by dimension id ({@code minecraft:the_nether}), world key, or world name. */
    private World dimension(String d) {
        NamespacedKey k = NamespacedKey.fromString(d);
        World w = k == null ? null : server.getWorld(k);
        // A plain world name is also accepted here, which vanilla's dimension argument does not
        // take.
        return w != null ? w : server.getWorld(d);
    }

    /**
     * A number, {@code ~} or {@code ~n} (relative to {@code base}). A whole-number x or z written without a
     * decimal point means the block's centre (+0.5).
     */
    private static double coordinate(String text, double base, boolean centre) throws Problem {
        try {
            if (text.startsWith("~")) return base + (text.length() == 1 ? 0 : Double.parseDouble(text.substring(1)));
            // Local ^ coordinates fail here, whereas vanilla places them relative to the context's
            // rotation and anchor.
            if (text.startsWith("^")) throw new Problem("Local coordinates (^) are not supported here");
            double v = Double.parseDouble(text);
            return centre && !text.contains(".") ? v + 0.5 : v;
        } catch (NumberFormatException e) {
            throw new Problem("Invalid coordinate '" + text + "'");
        }
    }

    // scoreboard ----------------------------------------------------------------------------------------------------

    private Scoreboard main() { return server.getScoreboardManager().getMainScoreboard(); }

    /** Score holders: a name (also {@code #fake}), a UUID, or a selector; an entity is its name if a player, else its UUID. */
    private List<String> holders(String holder, Entity self, Location origin) throws Problem {
        // A holder that does not start with @ is always one literal name, so * does not stand for
        // every tracked holder as it does in vanilla.
        if (!holder.startsWith("@")) return List.of(holder);
        List<String> out = new ArrayList<>();
        try {
            for (Entity e : Selectors.select(server, holder, self, origin))
                out.add(e instanceof Player p ? p.getName() : e.getUniqueId().toString());
        } catch (IllegalArgumentException e) {
            throw new Problem(e.getMessage());
        }
        if (out.isEmpty()) throw new Problem("No entity was found");
        return out;
    }

    private Objective objective(String name) throws Problem {
        Objective o = main().getObjective(name);
        if (o == null) throw new Problem("Unknown scoreboard objective '" + name + "'");
        return o;
    }

    private static int integer(String text) throws Problem {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            throw new Problem("Invalid integer '" + text + "'");
        }
    }

    StandInCommands.Result scoreboard(StandInSource src, String line) {
        Words w = new Words(line);
        try {
            w.next("scoreboard");
            String group = w.next("objectives or players");
            String action = w.next("an action");
            if (group.equals("objectives") && action.equals("add")) {
                String name = w.next("an objective name");
                String criteria = w.next("a criteria");
                String display = w.rest();
                // Only surrounding quotes are removed, and the rest is plain text; vanilla parses
                // the display name as a JSON text component, so JSON given here is shown as raw
                // text.
                if (display.length() >= 2 && display.startsWith("\"") && display.endsWith("\""))
                    display = display.substring(1, display.length() - 1);
                if (main().getObjective(name) != null) throw new Problem("An objective already exists by that name");
                Criteria c;
                try {
                    c = Criteria.create(criteria);
                } catch (IllegalArgumentException e) {
                    throw new Problem("Unknown criterion '" + criteria + "'");
                }
                String shown = display.isEmpty() ? name : display;
                main().registerNewObjective(name, c, Component.text(shown));
                return tell(src, "Created new objective [" + shown + "]", 1);
            }
            if (!group.equals("players")) throw new Unsupported();
            Entity self = src.getExecutor();
            Location here = src.getLocation();
            switch (action) {
                case "set", "add", "remove" -> {
                    List<String> hs = holders(w.next("a score holder"), self, here);
                    Objective o = objective(w.next("an objective"));
                    int n = integer(w.next("a number"));
                    int last = 0;
                    for (String h : hs) {
                        Score s = o.getScore(h);
                        // The command's result is the last holder's new score; vanilla returns the
                        // score times the number of holders for set, and the sum of the new scores
                        // for add or remove.
                        last = switch (action) {
                            case "set" -> n;
                            case "add" -> s.getScore() + n;
                            default -> s.getScore() - n;
                        };
                        s.setScore(last);
                    }
                    String who = hs.size() == 1 ? hs.get(0) : hs.size() + " entities";
                    return tell(src, switch (action) {
                        case "set" -> "Set [" + o.getName() + "] for " + who + " to " + n;
                        case "add" -> "Added " + n + " to [" + o.getName() + "] for " + who + (hs.size() == 1 ? " (now " + last + ")" : "");
                        default -> "Removed " + n + " from [" + o.getName() + "] for " + who + (hs.size() == 1 ? " (now " + last + ")" : "");
                    }, last);
                }
                case "get" -> {
                    List<String> hs = holders(w.next("a score holder"), self, here);
                    if (hs.size() != 1) throw new Problem("Only one entity is allowed, but the provided selector allows more than one");
                    Objective o = objective(w.next("an objective"));
                    Score s = o.getScore(hs.get(0));
                    if (!s.isScoreSet()) throw new Problem("Can't get value of " + o.getName() + " for " + hs.get(0) + "; none is set");
                    return tell(src, hs.get(0) + " has " + s.getScore() + " [" + o.getName() + "]", s.getScore());
                }
                case "reset" -> {
                    List<String> hs = holders(w.next("a score holder"), self, here);
                    if (w.hasNext()) {
                        Objective o = objective(w.next("an objective"));
                        for (String h : hs) o.getScore(h).resetScore();
                        return tell(src, "Reset [" + o.getName() + "] for " + String.join(", ", hs), hs.size());
                    }
                    for (String h : hs) for (Objective o : main().getObjectives()) o.getScore(h).resetScore();
                    return tell(src, "Reset all scores for " + String.join(", ", hs), hs.size());
                }
                case "enable" -> {
                    List<String> hs = holders(w.next("a score holder"), self, here);
                    Objective o = objective(w.next("an objective"));
                    // Only the criterion is checked and feedback sent; no trigger is unlocked for
                    // the holders, whereas vanilla enables it so they can run trigger.
                    if (!o.getTrackedCriteria().getName().equals("trigger")) throw new Problem("Only trigger objectives can be enabled");
                    return tell(src, "Enabled trigger [" + o.getName() + "] for " + String.join(", ", hs), hs.size());
                }
                default -> throw new Unsupported();
            }
        } catch (Problem p) {
            src.getSender().sendMessage(Component.text(p.getMessage()));
            return StandInCommands.Result.FAIL;
        } catch (Unsupported u) {
            server.printVanilla(src, line);
            return new StandInCommands.Result(true, 1);
        }
    }

    private static StandInCommands.Result tell(StandInSource src, String feedback, int result) {
        src.getSender().sendMessage(Component.text(feedback));
        return new StandInCommands.Result(true, result);
    }
}
