/*
 * Interprets the engine's own script statements: run picks a handler by statement name, and each
 * handler tokenizes the verbatim tail, expands variables through the Runner, validates arguments
 * and then calls Host for the platform effect. Bad input throws GalrizaException with a usage
 * hint. Most commands accept either positional words or a [key=value] group, and split separates
 * the two before a handler looks at them. State kept across calls is the per-function schedule
 * generation map here and the Runner's menus map, which gui define and gui slot write and gui open
 * reads. Scheduled runs and http replies copy what they need from the frame first and re-enter the
 * script later through runLater or runSync.
 */
package dev.galriza.script;

import dev.galriza.lang.Config;
import dev.galriza.lang.Dur;
import dev.galriza.lang.Expr;
import dev.galriza.lang.Fs;
import dev.galriza.lang.Json;
import dev.galriza.lang.Nbt;
import dev.galriza.lang.GalrizaException;
import dev.galriza.lang.Ops;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The engine's own command families (gui, event, sudo, perm, pdc, recipe, http and the rest).
 * Each talks to the platform only through {@link Host}.
 */
final class Extras {

    /**
     * Statement names this class claims. run has no http case; http statements come through
     * http(Stmt.Http, Frame) with their own statement type instead.
     */
    static final Set<String> NAMES =
        Set.of("gui", "event", "sudo", "console", "perm", "pdc", "tablist", "nick", "sidebar",
            "velocity", "explode", "chat", "world", "recipe", "file", "http", "score", "function",
            "schedule", "data", "pathfind", "resourcepack", "connect", "eco", "sql", "channel");

    private final Runner r;
    /**
     * Cached from the runner once at construction, so every handler talks to the same Host
     * instance.
     */
    private final Host host;

    Extras(Runner runner) {
        this.r = runner;
        this.host = runner.host;
    }

    // ----------------------------------------------------------- value helpers

    private String text(String token, Frame f) {
        // Quotes are removed before expansion, so a quoted token is expanded as its inner text and
        // the result carries no quote characters.
        return r.expandText(Tokenizer.unquote(token), f);
    }

    /**
     * Passes null through unchanged, so an option that is absent stays null instead of becoming
     * expanded text; handlers such as tablist rely on that null to mean "not given".
     */
    private String val(String raw, Frame f) {
        return raw == null ? null : text(raw, f);
    }

    /**
     * Checks only a minimum count; extra tokens are left to each handler. A call like need(t, i +
     * 2, ...) guarantees that both t.get(i) and t.get(i + 1) exist.
     */
    private static void need(List<String> t, int n, String usage) {
        if (t.size() < n) throw new GalrizaException("usage: " + usage);
    }

    /**
     * The token is interpolated, unquoted and then evaluated as a script expression, so "2*3" or a
     * numeric variable both give 6.0, while a string result throws. Callers that need whole
     * numbers cast the result, which truncates, so 2.9 becomes 2.
     */
    private double dbl(String token, Frame f) {
        var v = r.ctx(f).eval(Tokenizer.unquote(r.interp(token, f)));
        if (!Ops.isNumeric(v)) throw new GalrizaException("expected a number, got " + Ops.str(v));
        return Ops.toDouble(v);
    }

    private List<Object> targets(String token, Frame f) {
        String tok = Tokenizer.unquote(token);
        // @s with no entity as self is the sender itself.
        if (tok.equals("@s") && f.self == null) return List.of(f.sender);
        // Every other token is interpolated before selector resolution, so a variable holding a
        // selector or a name works as a target.
        return r.targets(r.interp(tok, f), f);
    }

    /** {@code /cmd} and {@code cmd} do the same thing - accept both and store the bare form. */
    private static String stripSlash(String c) {
        // Whitespace is stripped before the slash test, so " /say hi" becomes "say hi"; only one
        // slash is removed, so "//x" becomes "/x".
        String s = c.strip();
        return s.startsWith("/") ? s.substring(1) : s;
    }

    private void requireEnabled(boolean on, String what, String key) {
        // The message names the config key, so a script author sees which setting to turn on
        // instead of a bare refusal.
        if (!on) throw new GalrizaException(what + " is disabled (" + key
            + "=false in plugins/Galriza/config.properties)");
    }

    /** A parsed command tail: positional tokens, and the merged options of every {@code [...]} group. */
    private record Parsed(List<String> pos, Bracket.Opts opts) {}

    /** Every {@code [group]} merges into the options; all other tokens stay positional. */
    private static Parsed split(List<String> t, int from) {
        // Groups may appear anywhere in the tail, and the positional list keeps its order without
        // them. Handler indexes therefore count only non-group tokens: "tablist @a [header=x]
        // footer y" gives pos [@a, footer, y].
        List<String> pos = new ArrayList<>();
        Bracket.Opts opts = new Bracket.Opts();
        for (int i = from; i < t.size(); i++) {
            String tok = t.get(i);
            // The outer brackets are cut off before Bracket.parse sees the group's contents.
            if (Bracket.isGroup(tok)) opts.merge(Bracket.parse(tok.substring(1, tok.length() - 1)));
            else pos.add(tok);
        }
        return new Parsed(pos, opts);
    }

    /** Dispatch one engine statement. {@code o} is verbatim source; none of it is pre-expanded. */
    void run(Stmt.Ours o, Frame f) {
        // Handlers receive the tail in different forms: perm gets it interpolated, score, schedule
        // and data get it after macro expansion, and the rest get raw source and expand only the
        // tokens they use. data is the only branch that stores its return value in f.result.
        switch (o.name()) {
            case "gui" -> gui(o.rest(), o.block(), f);
            case "event" -> event(o.rest(), f);
            case "sudo" -> sudo(o.rest(), f);
            case "console" -> {
                // The config gate is checked before the usage check, so a disabled console refuses
                // even an empty command.
                requireEnabled(r.config.consoleEnabled, "console", "console.enabled");
                if (o.rest().isBlank()) throw new GalrizaException("usage: console <command>");
                host.dispatchConsole(stripSlash(r.expandText(o.rest(), f)));
            }
            case "perm" -> perm(r.interp(o.rest(), f), f);
            case "pdc" -> pdc(o.rest(), f);
            case "tablist" -> tablist(o.rest(), f);
            case "nick" -> nick(o.rest(), f);
            case "sidebar" -> sidebar(o.rest(), f);
            case "velocity" -> velocity(o.rest(), f);
            case "explode" -> explode(o.rest(), f);
            case "chat" -> chat(o.rest(), f);
            case "world" -> world(o.rest(), f);
            case "recipe" -> recipe(o.rest(), f);
            case "file" -> file(o.rest(), f);
            case "score" -> score(r.macros(o.rest(), f), f);
            case "function" -> function(o.rest(), f);
            case "schedule" -> schedule(r.macros(o.rest(), f), f);
            case "data" -> f.result = r.data.run(r.macros(o.rest(), f), f);
            case "pathfind" -> pathfind(o.rest(), f);
            case "resourcepack" -> resourcepack(o.rest(), f);
            case "connect" -> connect(o.rest(), f);
            case "channel" -> channel(o.rest(), f);
            case "eco" -> eco(o.rest(), f);
            case "sql" -> sql(o.rest(), f);
            default -> throw new GalrizaException("unknown engine command " + o.name());
        }
    }

    // --------------------------------------------------------------- scoreboard

    /**
     * {@code score <holder> [objective] set|add|remove <number>} · {@code score <holder> [objective] get|reset} ---
     * without an objective the {@code galriza} objective is used.
     */
    private void score(String rest, Frame f) {
        // The whole tail is interpolated before splitting, so a variable may expand to a holder,
        // an objective or an amount.
        List<String> t = Tokenizer.split(r.interp(rest, f));
        java.util.Set<String> ops = java.util.Set.of("set", "add", "remove", "get", "reset", "enable");
        String usage = "usage: score <holder> [objective] set|add|remove <number>  |  score <holder> [objective] get|reset";
        if (t.size() < 2) throw new GalrizaException(usage);
        String holder;
        String objective;
        int verbAt;
        // The verb is looked for at position 1 before position 2, so "score <holder> set 5" uses
        // the galriza objective and never treats set as an objective name.
        if (ops.contains(t.get(1))) { // score <holder> <op> ...
            holder = t.get(0);
            objective = "galriza";
            verbAt = 1;
        } else if (t.size() > 2 && ops.contains(t.get(2))) { // score <holder> <objective> <op> ...
            holder = t.get(0);
            objective = t.get(1);
            verbAt = 2;
        } else throw new GalrizaException(usage);
        // With "score Steve coins add 5" the holder is Steve, the objective coins, verbAt is 2,
        // and the token list has 4 entries.
        String verb = t.get(verbAt);
        // set/add/remove take exactly one amount after the verb.
        boolean needsNumber = verb.equals("set") || verb.equals("add") || verb.equals("remove");
        // The count must be exactly verbAt + 2, so "score Steve coins add 5" passes (4 == 2 + 2),
        // while "score Steve add" or "score Steve add 5 6" throw. get and reset take no amount,
        // and any tokens after them are ignored.
        if (needsNumber && t.size() != verbAt + 2)
            throw new GalrizaException("score " + verb + " needs a whole number, like: score " + holder + " " + verb + " 1");
        String tail = needsNumber ? " " + t.get(verbAt + 1) : "";
        // The amount is passed through as text and not checked to be a number here; the scoreboard
        // command built from these parts parses it.
        r.vanilla("scoreboard players " + verb + " " + holder + " " + objective + tail, f);
    }

    // ----------------------------------------------------------------- functions

    /**
     * {@code function <ns:name>} · {@code function <ns:name> {key:value, ...}}
     * · {@code function <ns:name> with storage galriza:<name> [path]}.
     */
    private void function(String rest, Frame f) {
        // Macros are expanded before splitting, and the brace search below uses this expanded
        // text, so arguments written through a macro are still found.
        String text = r.macros(rest, f).strip();
        List<String> t = Tokenizer.split(text);
        if (t.isEmpty())
            throw new GalrizaException("usage: function galriza:<name> [{key:value,...} | with storage galriza:<name> [path]]");
        Script target = scriptOf(t.get(0));
        java.util.Map<String, Object> named = new LinkedHashMap<>();
        // The "with" form takes its named arguments from galriza storage; entity and block sources
        // are refused with the message below.
        if (t.size() > 1 && t.get(1).equals("with")) {
            if (t.size() < 4 || !t.get(2).equals("storage"))
                throw new GalrizaException("function ... with: only 'with storage galriza:<name> [path]' works "
                    + "(entity and block data are vanilla)");
            // When no path token follows the storage name, an empty path is passed, so
            // Runner.data.asNamed reads from the storage root.
            named.putAll(r.data.asNamed(t.get(3), t.size() > 4 ? t.get(4) : "", f));
        } else if (t.size() > 1) {
            // the arguments are the object starting at the first brace
            int brace = text.indexOf('{');
            if (brace < 0) throw new GalrizaException("function: expected {key:value,...} or 'with storage galriza:<name>' after the name, got '" + t.get(1) + "'");
            // Keys stay as written; each value is interpolated and unquoted, so all named
            // arguments arrive as strings.
            for (java.util.Map.Entry<String, String> e : Bracket.map(text.substring(brace)).entrySet())
                named.put(e.getKey(), Tokenizer.unquote(r.interp(e.getValue(), f)));
        }
        // No positional arguments are passed; the function sees only the named map. Its result
        // becomes the statement result in f.result.
        f.result = r.runFunction(target, f, List.of(), named);
    }

    /** Resolves a function id (or {@code #tag}) to its script. */
    Script functionOf(String id) {
        return scriptOf(id);
    }

    private Script scriptOf(String id) {
        boolean tag = id.startsWith("#");
        // When the id does have a namespace, the error names it, so a typo in the namespace is
        // reported as such.
        if (!Ids.isOwn(id))
            throw new GalrizaException("expected <namespace>:<function>, got '" + id + "'"
                + (Ids.namespace(id) == null ? "" : " (no namespace '" + Ids.namespace(id) + "' in the galriza folder)"));
        String name = tag ? "@tag/" + Ids.key(id) : Ids.key(id);
        Script s = r.scripts.get(name);
        // The error lists every known function id, leaving out the "@" entries, so tags do not
        // appear among the suggestions.
        if (s == null) throw new GalrizaException(
            "unknown " + (tag ? "function tag " : "function ") + id + " (functions: "
                + String.join(", ", r.scripts.keySet().stream()
                .filter(n -> !n.startsWith("@")).map(Ids::id).toList()) + ")");
        return s;
    }

    // ----------------------------------------------------------------- schedule

    /**
     * Generation per function id: a pending run fires only while its generation is still current, so
     * {@code schedule clear} and a replacing schedule drop what is pending.
     */
    private final Map<String, Integer> generation = new ConcurrentHashMap<>();

    /** {@code schedule function <ns:fn> <time> [append|replace]} · {@code schedule clear <ns:fn>} */
    private void schedule(String rest, Frame f) {
        // The tail arrives already macro-expanded from run, but the delay token is still
        // interpolated below.
        List<String> t = Tokenizer.split(rest);
        // clear takes exactly two tokens. Any other count falls through to the usage check, so
        // "schedule clear x extra" is rejected.
        if (t.size() == 2 && t.get(0).equals("clear")) {
            // Called only to validate the id, so clearing an unknown function throws instead of
            // quietly creating a generation entry.
            scriptOf(t.get(1));
            generation.merge(t.get(1), 1, Integer::sum); // whatever is pending for this function goes stale
            return;
        }
        if (t.size() < 3 || !t.get(0).equals("function"))
            throw new GalrizaException("usage: schedule function galriza:<script> <time> [append|replace]"
                + "  |  schedule clear galriza:<script>");
        String id = t.get(1);
        // Checking the id at schedule time reports a bad id to the author right away instead of
        // failing silently when the delay ends.
        scriptOf(id); // validate now, run later
        long ticks = Dur.parseTicks(r.interp(t.get(2), f));
        boolean append = t.size() > 3 && t.get(3).equals("append");
        if (t.size() > 3 && !append && !t.get(3).equals("replace"))
            throw new GalrizaException("schedule: expected append or replace, got '" + t.get(3) + "'");
        // append reads the current generation without raising it, so earlier pending runs stay
        // live. replace, which is the default, raises it and makes every earlier run stale.
        // Example: a replace sets the generation to 1 and run A keeps 1; an append also keeps 1; a
        // further replace sets 2, so both A and the append skip; clear would then raise it to 3.
        int gen = append ? generation.getOrDefault(id, 0) : generation.merge(id, 1, Integer::sum);

        // Keep an entity self by UUID and look it up again when the run fires; if it is gone by then,
        // nothing runs.
        String selfId = f.self != null && Adapters.isEntity(f.self) ? Adapters.text(f.self) : null;
        // When the frame has no origin, one is taken from self, so the scheduled run still has a
        // position to work from.
        Origin origin = f.origin != null ? f.origin : (f.self != null ? host.originOf(f.self) : null);
        var sender = f.sender;
        var self0 = f.self;
        // named and args are copied now, so changes the current script makes to them after
        // scheduling do not reach the delayed run.
        var named = new LinkedHashMap<>(f.named);
        var args = List.copyOf(f.args);
        EventData event = f.event;
        // A delay of zero or below still waits one tick, so a scheduled function never runs inside
        // the statement that scheduled it.
        host.runLater(Math.max(1, ticks), () -> {
            // stale after a clear or a replacing schedule
            if (generation.getOrDefault(id, 0) != gen) return;
            // The script is looked up again by name instead of reusing the reference checked
            // earlier, so a reload in between runs the new version.
            Script s = r.scripts.get(id.startsWith("#") ? "@tag/" + Ids.key(id) : Ids.key(id));
            if (s == null) return; // reloaded away in the meantime
            Object self = self0;
            Object who = sender;
            // When the entity cannot be found again, the whole run is dropped, including its
            // sender, instead of running without its self.
            if (selfId != null) {
                self = host.entityByUuid(selfId);
                if (self == null) return; // the entity is gone
                if (sender == self0) who = self; // it WAS @s then; it still is
            }
            // The sender, self, origin, event data and the copied arguments are handed to
            // runScheduled, so the run sees the context it had when scheduled.
            r.runScheduled(s, who, self, origin, event, args, named);
        });
    }

    /** {@code cancel} - the running event; {@code cancel <value>} - that value, through its setCancelled. */
    void cancel(String rest, Frame f) {
        // With no argument the running event is cancelled. Otherwise the text is read as an
        // accessor, so "cancel event" or a variable holding a cancellable object both work.
        String a = rest.strip();
        if (a.isEmpty()) {
            cancelCurrent(f);
            return;
        }
        Object v = Accessor.parse(a).eval(f);
        // A null value is a no-op, so cancelling a variable that holds nothing is not an error.
        if (v == null) return;
        // Matching the current event's raw object goes through cancelCurrent, so the run is marked
        // cancelled too instead of only calling setCancelled.
        if (f.event != null && v == f.event.raw) { // cancel <current event>
            cancelCurrent(f);
            return;
        }
        // Any other object is cancelled by a reflective setCancelled(true); this fails if the
        // object has no such method.
        Reflect.invoke(v, "setCancelled", List.of(true));
    }

    private void cancelCurrent(Frame f) {
        // Without event data only the run's root frame is flagged cancelled; nothing on the
        // platform is called.
        if (f.event == null) {
            f.root.cancelled = true; // no event data: just mark the run cancelled
            return;
        }
        // An event whose data has no cancel hook cannot be cancelled, and saying so loudly beats
        // marking the run cancelled while the event still goes ahead.
        if (f.event.cancel == null)
            throw new GalrizaException("the " + f.event.name + " event cannot be cancelled");
        // The platform hook runs first, and the root flag is set only after it has returned.
        f.event.cancel.run();
        f.root.cancelled = true;
    }

    // ------------------------------------------------------------------- event

    private void event(String rest, Frame f) {
        // splitFirst gives the first word and the rest of the line, so "event set damage 6" splits
        // into "set" and "damage 6".
        String[] p = Runner.splitFirst(rest);
        // Both subcommands need the current event, so this check runs before the subcommand is
        // even looked at.
        if (f.event == null)
            throw new GalrizaException("'event " + p[0] + "' only works in scripts that run for an event");
        switch (p[0]) {
            case "cancel" -> cancelCurrent(f);
            case "set" -> {
                String[] kv = Runner.splitFirst(p[1]);
                if (kv[0].isEmpty() || kv[1].isEmpty())
                    throw new GalrizaException("usage: event set <name> <value>   e.g. event set damage 6");
                // The value is expanded as text and then read as a literal, so "6" becomes a
                // number and not the string "6".
                Object v = Accessor.literal(r.expandText(kv[1], f), f);
                // Named setters registered for the event take priority; their keys are compared in
                // lower case, so "Damage" and "damage" find the same setter.
                Consumer<Object> setter = f.event.setters.get(kv[0].toLowerCase(Locale.ROOT));
                // Without a registered setter the name maps to a setter method on the raw event:
                // "damage" calls setDamage, while "setDamage" is used unchanged.
                if (setter != null) setter.accept(v);
                else Reflect.invoke(f.event.raw,                // name -> setName on the raw event
                    kv[0].startsWith("set") ? kv[0] : "set" + Character.toUpperCase(kv[0].charAt(0)) + kv[0].substring(1),
                    List.of(v));
            }
            default -> throw new GalrizaException("usage: event cancel | event set <name> <value>");
        }
    }

    // --------------------------------------------------------------------- gui

    /** Keys a menu option group accepts. */
    private static final String[] MENU_KEYS = {"name", "title", "color", "bold", "italic", "underlined",
        "strikethrough", "obfuscated", "font", "rows", "of", "at", "locked", "unlocked",
        "fill", "border", "id", "from", "onopen", "onclose", "oninput"};

    /** Keys a slot accepts; any other key is rejected. */
    private static final String[] SLOT_OPTION_KEYS = {"count", "amount", "name", "color", "bold", "italic",
        "underlined", "strikethrough", "obfuscated", "font", "lore", "lorecolor",
        "glow", "close", "run", "left", "right", "shift", "middle", "drop"};

    /** Menu options written as plain words. */
    private static final Set<String> LEGACY_OPTIONS = Set.of("title", "rows", "of", "at", "locked", "unlocked", "slot",
        "fill", "border", "from", "id", "onopen", "onclose", "oninput");

    private void gui(String rest, List<String> block, Frame f) {
        // The gui tail is split but not expanded as a whole; each branch expands only the tokens
        // it uses.
        List<String> t = Tokenizer.split(rest);
        if (t.isEmpty()) throw new GalrizaException("usage: gui show|define|open|update|close ...");
        switch (t.get(0)) {
            case "show" -> {
                // Needs the verb, the target and a spec, which is either an object literal or a
                // type with an optional [options] group.
                need(t, 3, "gui show <target> {type:\"minecraft:chest\",title:{text:\"Menu\"},actions:[...]}   or   gui show <target> <type>[name=\"..\",rows:3,...] [slots[...]]");
                GuiSpec g;
                int from = 3;
                // an object literal spec: {type:"minecraft:chest",title:{text:"Menu"},actions:[...]}
                if (t.get(2).startsWith("{")) g = fromObject(null, t.get(2), f, false);
                else {
                    g = new GuiSpec();
                    // Bracket.head splits a token like chest[rows=3] into the name and the text
                    // inside the brackets, with null as the second part when there is no group.
                    String[] head = Bracket.head(Tokenizer.unquote(r.interp(t.get(2), f)));
                    g.type = GuiSpec.normalizeType(head[0]);
                    if (head[1] != null) menuOptions(g, Bracket.parse(head[1]), f);
                }
                // Options after the spec and every line of the attached block are applied next, so
                // later options override the head's values.
                options(g, t, from, block, f);
                checkSpec(g);
                // Each target is shown its own copy, so a viewer's changes cannot leak into
                // another viewer's menu.
                for (Object p : targets(t.get(1), f)) host.guiShow(p, g.copy());
            }
            case "define" -> {
                need(t, 3, "gui define <id> <rows | type[..]> [slots[..]]");
                GuiSpec g = new GuiSpec();
                // The id is taken as written, without interpolation, and becomes the key in
                // r.menus.
                g.id = t.get(1);
                String second = Tokenizer.unquote(r.interp(t.get(2), f));
                int from = 3;
                // The raw token is checked for '{' rather than the interpolated one, so only a
                // literal object in the source takes this path.
                if (t.get(2).startsWith("{")) {
                    // an object literal is the base spec of the menu
                    GuiSpec built = fromObject(g.id, t.get(2), f, false);
                    built.id = g.id;
                    options(built, t, from, block, f);
                    checkSpec(built);
                    r.menus.put(built.id, built);
                    return;
                }
                // A number as second token is the row count. Example: "gui define shop 3 \"Shop\"
                // slot 0 stone" sets 3 rows and the title Shop, and option parsing starts at the
                // slot word.
                if (second.matches("\\d+")) {
                    g.rows = Integer.parseInt(second);
                    if (g.rows < 1 || g.rows > 6) throw new GalrizaException("gui rows must be 1 to 6");
                    // isOption stops a following option word such as "slot" or "locked" from being
                    // taken as the title.
                    if (t.size() > 3 && !isOption(t.get(3))) { g.title = text(t.get(3), f); from = 4; }
                } else if (Bracket.isGroup(second)) {
                    // gui define shop [title=..,rows=6,...]
                    menuOptions(g, Bracket.parse(second.substring(1, second.length() - 1)), f);
                } else {
                    String[] head = Bracket.head(second);
                    g.type = GuiSpec.normalizeType(head[0]); // gui define shop <type>[..]
                    if (head[1] != null) menuOptions(g, Bracket.parse(head[1]), f);
                }
                options(g, t, from, block, f);
                checkSpec(g);
                // An existing menu with the same id is replaced.
                r.menus.put(g.id, g);
            }
            case "slot" -> {
                need(t, 4, "gui slot <id> <slot> <item> [name \"..\"] [lore \"a|b\"] [run <command>]");
                GuiSpec g = r.menus.get(t.get(1));
                if (g == null)
                    throw new GalrizaException("no gui named '" + t.get(1) + "' (use gui define first)");
                // The slot arguments are rebuilt into a token list that starts with the word
                // "slot", so option() handles them the same way as a slot inside gui define.
                List<String> slotTokens = new ArrayList<>();
                slotTokens.add("slot");
                slotTokens.addAll(t.subList(2, t.size()));
                // The spec stored in r.menus is changed in place, so the new slot shows on every
                // later gui open of that menu.
                options(g, slotTokens, 0, List.<String>of(), f);
                // The same bounds check as define runs again, because the new slot may lie outside
                // this menu's grid.
                checkSpec(g);
            }
            case "open" -> {
                need(t, 2, "gui open <id> [target]");
                GuiSpec g = r.menus.get(t.get(1));
                if (g == null)
                    throw new GalrizaException("no gui named '" + t.get(1) + "' (use gui define first)");
                // The stored spec is copied for each target, so opening it never shares one
                // mutable spec between viewers.
                for (Object p : targets(t.size() > 2 ? t.get(2) : "@s", f)) host.guiShow(p, g.copy());
            }
            case "update" -> {
                // Patch a menu that is already open with the given options.
                need(t, 2, "gui update <target> [title=\"..\"] [slots[..]]");
                int from = 2;
                GuiSpec patch;
                // The object is built in patch mode, so only the fields it names should change on
                // the open menu.
                if (t.size() > 2 && t.get(2).startsWith("{")) { patch = fromObject(null, t.get(2), f, true); from = 3; }
                else patch = new GuiSpec();
                // A patch is not passed through checkSpec; it goes to guiUpdate as built.
                options(patch, t, from, block, f);
                for (Object p : targets(t.get(1), f)) host.guiUpdate(p, patch.copy());
            }
            case "close" -> {
                // Without a target the menu of @s is closed, which, through targets, means the
                // sender when there is no self entity.
                for (Object p : targets(t.size() > 1 ? t.get(1) : "@s", f)) host.guiClose(p);
            }
            default -> throw new GalrizaException("unknown gui operation '" + t.get(0)
                + "' (show, define, slot, open, update, close)");
        }
    }

    private static boolean isOption(String token) {
        // A token counts as an option if it is a plain option word, a bare [..] group or a
        // slots[..] head; title and slot parsing stop at such tokens.
        return LEGACY_OPTIONS.contains(token) || Bracket.isGroup(token)
            || Bracket.head(token)[0].equals("slots");
    }

    private void options(GuiSpec g, List<String> head, int from, List<String> block, Frame f) {
        // option returns the next index to read, so an option that takes values moves past them; a
        // trailing onopen without quotes uses up the rest of the line.
        for (int i = from; i < head.size(); ) i = option(g, head, i, f);
        for (String line : block) {
            // Each block line is split on its own, so a bare action command that takes the rest of
            // the line only uses up that line.
            List<String> t = Tokenizer.split(line.strip());
            for (int j = 0; j < t.size(); ) j = option(g, t, j, f);
        }
    }

    /** One GUI option at {@code t.get(i)}; returns the index of the next one. */
    private int option(GuiSpec g, List<String> t, int i, Frame f) {
        // The checks run in order: object literal, bare group, name[group], then plain words. So
        // "slots[..]" is read as a group head and not as the word "slots".
        String k = t.get(i);
        // an object literal merges into the menu
        if (k.startsWith("{")) { mergeObject(g, fromObject(g.id, k, f, false), k, f); return i + 1; }
        // a bare [...] group is a menu-option group
        if (Bracket.isGroup(k)) { menuOptions(g, Bracket.parse(k.substring(1, k.length() - 1)), f); return i + 1; }
        String[] h = Bracket.head(k);
        if (h[1] != null) {
            // The head name goes through Bracket.norm before matching, so the spelling variants it
            // accepts reach the same branch.
            switch (Bracket.norm(h[0])) {
                case "slots" -> slots(g, Bracket.parse(h[1]), f);
                case "options", "menu" -> menuOptions(g, Bracket.parse(h[1]), f);
                default -> throw new GalrizaException("gui: unexpected '" + h[0]
                    + "[...]' (slots[...], or [...] / options[...] for the menu itself)");
            }
            return i + 1;
        }
        switch (k) {
            // Each plain word checks that its values exist, then returns the index just after
            // them: title returns i + 2.
            case "title" -> { need(t, i + 2, "title \"<MiniMessage>\""); g.title = text(t.get(i + 1), f); return i + 2; }
            case "rows" -> { need(t, i + 2, "rows <1-6>"); setRows(g, dbl(t.get(i + 1), f)); return i + 2; }
            case "of" -> { need(t, i + 2, "of <target>"); setOf(g, t.get(i + 1), f); return i + 2; }
            // at takes three number tokens, each evaluated with dbl, and returns i + 4.
            case "at" -> { need(t, i + 4, "at <x> <y> <z>");
                g.at = new double[] {dbl(t.get(i + 1), f), dbl(t.get(i + 2), f), dbl(t.get(i + 3), f)}; return i + 4; }
            case "locked" -> { g.locked = true; return i + 1; }
            case "unlocked" -> { g.locked = false; return i + 1; }
            case "fill" -> { need(t, i + 2, "fill <item>"); g.fill = item(t.get(i + 1), f); return i + 2; }
            case "border" -> { need(t, i + 2, "border <item>"); g.border = item(t.get(i + 1), f); return i + 2; }
            case "id" -> { need(t, i + 2, "id <name>"); g.id = t.get(i + 1); return i + 2; }
            case "from" -> { need(t, i + 2, "from <menu id>"); copyFrom(g, t.get(i + 1)); return i + 2; }
            // The three menu commands are read with action: a quoted command is one token, an
            // unquoted one runs to the end of the line.
            case "onopen", "onclose", "oninput" -> {
                String[] cmd = new String[1];
                int next = action(t, i + 1, cmd, k);
                if (k.equals("onopen")) g.onOpen = cmd[0];
                else if (k.equals("onclose")) g.onClose = cmd[0];
                else g.onInput = cmd[0];
                return next;
            }
            // slot returns the index where its own options end, which may be a menu option that
            // this loop then reads.
            case "slot" -> { return slot(g, t, i, f); }
            default -> throw new GalrizaException("gui: unexpected '" + k
                + "' (a [..] group, slots[..], or: " + String.join(", ", LEGACY_OPTIONS.stream().sorted().toList()) + ")");
        }
    }

    /** Interpolated item text, passed through {@link FixUps}. */
    private String item(String raw, Frame f) {
        // Unquoting comes before interpolation here, the reverse of dbl, and FixUps then rewrites
        // the resulting item text.
        return FixUps.apply(r.interp(Tokenizer.unquote(raw), f));
    }

    private void setRows(GuiSpec g, double rows) {
        // The cast truncates before the range check, so rows 6.9 is accepted as 6 and 0.5 fails as
        // 0.
        g.rows = (int) rows;
        if (g.rows < 1 || g.rows > 6) throw new GalrizaException("gui rows must be 1 to 6");
    }

    private void setOf(GuiSpec g, String token, Frame f) {
        List<Object> o = targets(token, f);
        // Only the first match is used; a selector that matches several players shows the first
        // one's inventory.
        if (o.isEmpty()) throw new GalrizaException("gui: 'of " + token + "' matched nothing");
        g.of = o.get(0);
    }

    /** Copy an earlier menu's looks and slots into the current one ({@code from}). */
    private void copyFrom(GuiSpec g, String id) {
        // A copy of the source is read, so the menu being built never shares slot objects with the
        // stored one.
        GuiSpec src = r.menus.get(id);
        if (src == null) throw new GalrizaException("no gui named '" + id + "' to copy from");
        GuiSpec c = src.copy();
        g.title = c.title != null ? c.title : g.title;
        // Rows are always copied, unlike the other fields, which are copied only when the source
        // has them set.
        g.rows = c.rows;
        g.locked = c.locked != null ? c.locked : g.locked;
        g.fill = c.fill != null ? c.fill : g.fill;
        g.border = c.border != null ? c.border : g.border;
        g.onOpen = c.onOpen != null ? c.onOpen : g.onOpen;
        g.onClose = c.onClose != null ? c.onClose : g.onClose;
        g.onInput = c.onInput != null ? c.onInput : g.onInput;
        g.slots.putAll(c.slots); // the copied menu's slots overwrite same-numbered ones
    }

    /**
     * A {@code [...]} menu-option group, like {@code [title=<mm>,rows=6,locked=true,fill=<item>,from=<menu>]}.
     * {@code name}/{@code title} with the MiniMessage style keys set the title.
     */
    private void menuOptions(GuiSpec g, Bracket.Opts o, Frame f) {
        // Unknown keys are refused before anything else runs, so a typo in the group changes
        // nothing.
        o.only("gui", MENU_KEYS);
        // from is applied before every other key, so the group's own values override what was
        // copied.
        if (o.has("from")) copyFrom(g, o.text("from")); // bases first: this menu's own options win
        // name is preferred over title when both are given.
        String name = o.has("name") ? o.raw("name") : o.raw("title");
        boolean styled = o.has("color") || o.has("bold") || o.has("italic") || o.has("underlined")
            || o.has("strikethrough") || o.has("obfuscated") || o.has("font");
        // Style keys without a name still set a title, styled but with empty text.
        if (name != null || styled) g.title = Bracket.styled(name == null ? "" : val(name, f), o);
        if (o.has("rows")) setRows(g, dbl(o.raw("rows"), f));
        if (o.has("of")) setOf(g, o.raw("of"), f);
        if (o.has("at")) {
            String raw = o.raw("at");
            // at accepts a list group or words separated by spaces or commas: "at=1 64 -3" splits
            // into three parts, and each is evaluated with dbl.
            List<String> p = Bracket.isGroup(raw.strip()) ? Bracket.list(raw)
                : List.of(Tokenizer.unquote(raw).strip().split("[\\s,]+"));
            if (p.size() != 3) throw new GalrizaException("gui: at needs three numbers, like at=1 64 -3");
            g.at = new double[] {dbl(p.get(0), f), dbl(p.get(1), f), dbl(p.get(2), f)};
        }
        if (o.has("locked")) g.locked = o.flag("locked");
        // unlocked is applied after locked, so when both keys are given the unlocked one decides.
        if (o.has("unlocked")) g.locked = !o.flag("unlocked");
        if (o.has("fill")) g.fill = item(o.raw("fill"), f);
        if (o.has("border")) g.border = item(o.raw("border"), f);
        if (o.has("id")) g.id = o.text("id"); // a chain can name or rename a menu before it is stored
        // Each menu command is parsed once here, so a broken command fails when the menu is
        // defined and not when it is first used.
        if (o.has("onopen")) g.onOpen = checkedCommand(o.text("onopen"), "onopen");
        if (o.has("onclose")) g.onClose = checkedCommand(o.text("onclose"), "onclose");
        if (o.has("oninput")) g.onInput = checkedCommand(o.text("oninput"), "oninput");
    }

    /**
     * {@code slots[slot4:{diamond_sword,count:2,name:..}, 10-16:{..}, row1:{..}]}: the item first, then the
     * slot's options.
     */
    private void slots(GuiSpec g, Bracket.Opts o, Frame f) {
        for (String key : o.keys()) {
            // The key names one or more slots: "10-12" gives 10, 11, 12 and "row1" gives 0 to 8.
            List<Integer> idx = slotKey(key);
            String value = o.raw(key).strip();
            // the value may be wrapped in braces
            String inner = value.length() >= 2 && value.charAt(0) == '{' && value.charAt(value.length() - 1) == '}'
                ? value.substring(1, value.length() - 1) : value;
            // Splitting only on top-level commas keeps commas inside quoted names or nested lists
            // within a single part.
            List<String> parts = Tokenizer.splitTop(inner, ',');
            if (parts.isEmpty() || parts.get(0).isEmpty())
                throw new GalrizaException("gui: " + key + " needs an item, like " + key + ":{diamond_sword,count:2}");
            String itemText = parts.get(0);
            // A leading "item=" or "item:" prefix of five characters is dropped, so the item may
            // be written as a key too.
            if (itemText.startsWith("item=") || itemText.startsWith("item:")) itemText = itemText.substring(5).strip();
            Bracket.Opts so = Bracket.parse(String.join(",", parts.subList(1, parts.size())));
            so.only("gui " + key, SLOT_OPTION_KEYS);
            GuiSpec.Slot s = new GuiSpec.Slot();
            s.item = item(itemText, f);
            if (so.has("count") || so.has("amount")) {
                // count wins over amount when both are present; the value is evaluated and
                // truncated, then checked to be 1 to 99.
                s.amount = (int) dbl(so.has("count") ? so.raw("count") : so.raw("amount"), f);
                if (s.amount < 1 || s.amount > 99) throw new GalrizaException("gui " + key + ": count must be 1 to 99");
            }
            if (so.has("name")) s.name = Bracket.styled(val(so.raw("name"), f), so);
            String lore = so.raw("lore");
            if (lore != null) {
                // lore=[a,b] lines; a single string still splits on |
                List<String> lines = Bracket.list(lore), split = new ArrayList<>();
                for (String l : lines)
                    for (String piece : (lines.size() == 1 ? l.split("\\|") : new String[] {l}))
                        split.add(r.expandText(piece.strip(), f));
                // lorecolor tints every line
                if (so.has("lorecolor")) {
                    String lc = so.text("lorecolor").strip();
                    // The colour is only prefixed as an opening tag; it is not closed at the end
                    // of the line.
                    split.replaceAll(l -> "<" + lc + ">" + l);
                }
                s.lore = split;
            }
            s.glow = so.flag("glow");
            s.close = so.flag("close");
            // Every click kind GuiSpec.CLICKS lists is looked for, and each one present is parsed
            // before it is stored.
            for (String click : GuiSpec.CLICKS)
                if (so.has(click)) s.actions.put(click, checkedCommand(so.text(click), click));
            // Each covered slot gets its own copy, so later edits to one slot do not show in the
            // others.
            for (int n : idx) g.slots.put(n, s.copy());
        }
    }

    /** A {@code slots[..]} key: {@code 0}, {@code slot4}, {@code 0-8}, {@code 10-16}, or {@code row1}..{@code row6}. */
    static List<Integer> slotKey(String key) {
        // Numeric keys are tried first and row keys second. Anything else throws, including
        // "row10", because the row pattern takes a single digit.
        List<Integer> out = new ArrayList<>();
        Matcher m = SLOT_KEY.matcher(key);
        if (m.matches()) {
            // A single number gives a range of one, since b falls back to a.
            int a = Integer.parseInt(m.group(1)), b = m.group(2) == null ? a : Integer.parseInt(m.group(2));
            // A span of at most 127 limits a range to 128 slots; the order is free, so "16-10"
            // gives 10 to 16.
            if (Math.abs(b - a) > 127) throw new GalrizaException("gui: slot range " + key + " is too large");
            for (int n = Math.min(a, b); n <= Math.max(a, b); n++) out.add(n);
            return out;
        }
        Matcher rm = ROW_KEY.matcher(key);
        if (rm.matches()) {
            int row = Integer.parseInt(rm.group(1));
            if (row < 1 || row > 6) throw new GalrizaException("gui: " + key + " must be row1 to row6");
            // row n covers 9 slots starting at (n - 1) * 9, so row2 gives 9 to 17.
            for (int n = (row - 1) * 9; n < row * 9; n++) out.add(n);
            return out;
        }
        throw new GalrizaException("gui: bad slot name '" + key + "' (use slot4, 4, slot0-8 or row1)");
    }

    /**
     * The "slot" prefix is optional and the match ignores case, so "4", "slot4" and "SLOT4-8" are
     * all accepted.
     */
    private static final Pattern SLOT_KEY =
        Pattern.compile("^(?:slot)?(\\d+)(?:-(\\d+))?$", Pattern.CASE_INSENSITIVE);
    /**
     * Only one digit follows "row", and the 1 to 6 limit is checked afterwards.
     */
    private static final Pattern ROW_KEY =
        Pattern.compile("^row(\\d)$", Pattern.CASE_INSENSITIVE);

    /** A click action command: must be present and parse as a single statement. */
    private String checkedCommand(String cmd, String what) {
        // Null or blank commands are refused before parsing.
        if (cmd == null || cmd.isBlank()) throw new GalrizaException("gui " + what + " needs a command");
        // The command is parsed only to validate it; the original text is what gets stored and run
        // later.
        try { Parser.single(cmd, "gui"); }
        catch (GalrizaException e) { throw new GalrizaException("gui " + what + ": " + e.getMessage()); }
        return cmd;
    }

    /**
     * Read one click-action value starting at {@code i} into {@code out[0]}; returns the next index.
     * An unquoted command takes the rest of the line; a quoted one is just that token.
     */
    private int action(List<String> t, int i, String[] out, String what) {
        // Reading past the end of the tokens means the option word had nothing after it.
        if (i >= t.size()) throw new GalrizaException("'" + what + "' needs a command");
        String first = t.get(i), cmd; int next;
        // A quoted command is just that one token, so more options may follow it on the same line.
        if (first.startsWith("\"") || first.startsWith("'")) {
            cmd = Tokenizer.unquote(first);
            next = i + 1;
        } else {
            // An unquoted command joins every remaining token. "left say hi glow" stores "say hi
            // glow", and glow is not read as a slot option.
            cmd = Tokenizer.join(t, i);
            next = t.size();
        }
        out[0] = checkedCommand(cmd, what);
        return next;
    }

    private int slot(GuiSpec g, List<String> t, int i, Frame f) {
        // Needs the slot word, a slot list and an item.
        need(t, i + 3, "slot <n | n,m | a-b> <item> [name \"..\"] [lore \"a|b\"] [amount n] [glow] [close] [run|left|right|shift|middle|drop <command>]");
        // The slot list is interpolated before it is parsed, so a variable can name the slots.
        List<Integer> idx = slotIndexes(Tokenizer.unquote(r.interp(t.get(i + 1), f)));
        GuiSpec.Slot s = new GuiSpec.Slot();
        s.item = item(t.get(i + 2), f);
        int j = i + 3;
        // The label lets the default case leave the while loop, not only the switch, when a menu
        // option begins.
        scan: while (j < t.size()) {
            String k = t.get(j);
            switch (k) {
                case "name" -> { need(t, j + 2, "name \"<MiniMessage>\""); s.name = text(t.get(j + 1), f); j += 2; }
                // Lore lines are split on '|' after expansion and appended, so repeating lore adds
                // more lines.
                case "lore" -> { need(t, j + 2, "lore \"<line>|<line>\""); for (String l : text(t.get(j + 1), f).split("\\|")) s.lore.add(l.strip()); j += 2; }
                // The amount is evaluated and truncated; 1 to 99 is the accepted range.
                case "amount" -> { need(t, j + 2, "amount <1-99>"); s.amount = (int) dbl(t.get(j + 1), f);
                    if (s.amount < 1 || s.amount > 99) throw new GalrizaException("gui slot amount must be 1 to 99"); j += 2; }
                case "glow" -> { s.glow = true; j++; }
                case "close" -> { s.close = true; j++; }
                case "run", "left", "right", "shift", "middle", "drop" -> {
                    String[] cmd = new String[1];
                    j = action(t, j + 1, cmd, k);
                    s.actions.put(k, cmd[0]);
                }
                // a menu option ends this slot's options
                default -> { if (isOption(k)) break scan;
                    throw new GalrizaException("gui slot: unexpected '" + k + "' (name, lore, amount, glow, close, run, left, right, shift, middle, drop)"); }
            }
        }
        // Slot options end at a menu option or at the end of the tokens, and then each listed slot
        // gets its own copy.
        for (int n : idx) g.slots.put(n, s.copy());
        return j;
    }

    private List<Integer> slotIndexes(String spec) {
        List<Integer> out = new ArrayList<>();
        try {
            for (String part : spec.split(",")) {
                String p = part.strip();
                // The dash search starts at index 1, so "-3" is read as a single number and not a
                // range; checkSpec then rejects it as negative.
                int dash = p.indexOf('-', 1); // 1: a leading minus would mean a negative slot
                if (dash > 0) {
                    // For "1,3,5-7" the parts give 1, 3, then the range 5 to 7, so the list is [1,
                    // 3, 5, 6, 7].
                    int a = Integer.parseInt(p.substring(0, dash).strip());
                    int b = Integer.parseInt(p.substring(dash + 1).strip());
                    for (int n = Math.min(a, b); n <= Math.max(a, b); n++) out.add(n);
                } else out.add(Integer.parseInt(p));
            }
        } catch (NumberFormatException e) {
            // Any part that is not a number, including an empty one, becomes this slot-list error
            // instead of a raw NumberFormatException.
            throw new GalrizaException("bad slot list '" + spec + "' (use 4, 1,3,5 or 0-8)");
        }
        // The 128 limit counts every entry, so repeated slots count toward it as well.
        if (out.isEmpty() || out.size() > 128) throw new GalrizaException("bad slot list '" + spec + "'");
        return out;
    }

    // --- object literal menus: gui show <target> {..}, gui define <id> {..} ---

    /**
     * Build a GuiSpec from an NBT object literal through {@link PackGui#fromScript}; {@code of} and {@code id}
     * are resolved here.
     */
    private GuiSpec fromObject(String id, String token, Frame f, boolean patch) {
        // The literal is interpolated and then parsed as NBT; anything other than a compound is
        // refused below.
        Object parsed = Nbt.parse(r.interp(token, f));
        if (parsed instanceof java.util.Map<?, ?> raw) {
            java.util.Map<String, Object> m = new LinkedHashMap<>();
            // Keys are turned into strings so that PackGui.fromScript sees a String-keyed map.
            for (java.util.Map.Entry<?, ?> e : raw.entrySet()) m.put(String.valueOf(e.getKey()), e.getValue());
            GuiSpec g = PackGui.fromScript(id, m, patch);
            // of is resolved through the same target lookup as the plain word, so a selector or a
            // name works here.
            if (m.get("of") != null) setOf(g, String.valueOf(m.get("of")), f); // resolved like 'of <player>'
            if (m.get("id") != null) g.id = String.valueOf(m.get("id"));
            return g;
        }
        throw new GalrizaException("gui: expected an object like {type:\"minecraft:chest\",title:{text:\"Menu\"}}");
    }

    /** Merge an object literal into a menu: set fields override, absent fields leave earlier values untouched. */
    private void mergeObject(GuiSpec g, GuiSpec o, String token, Frame f) {
        // the type only changes when the object spells out a type key
        if (token.matches("(?s)\\{.*\\btype\\s*:.*")) g.type = o.type;
        if (o.title != null) g.title = o.title;
        // the default of 3 rows only overrides when rows: is written out
        if (o.rows != 3 || token.matches("(?s).*\\brows\\s*:.*")) g.rows = o.rows;
        // Unset fields are null in o, so each null check keeps the value that was set earlier.
        if (o.locked != null) g.locked = o.locked;
        if (o.fill != null) g.fill = o.fill;
        if (o.border != null) g.border = o.border;
        if (o.at != null) g.at = o.at;
        if (o.of != null) g.of = o.of;
        if (o.onOpen != null) g.onOpen = o.onOpen;
        if (o.onClose != null) g.onClose = o.onClose;
        if (o.onInput != null) g.onInput = o.onInput;
        g.slots.putAll(o.slots); // the object's slots overwrite same-numbered ones
    }

    /** One check for every way in: hand-written slots must not silently fall off the grid. */
    private void checkSpec(GuiSpec g) {
        // g.size() sets the bound; when it is not positive, only negative slot numbers are
        // rejected, and the message shows 63 as the top.
        int size = g.size();
        for (int n : g.slots.keySet())
            if (n < 0 || (size > 0 && n >= size))
                throw new GalrizaException("gui slot " + n + " is outside this " + g.type
                    + " menu (0.." + (size > 0 ? size - 1 : 63) + ")");
        // The container and inventory types each need a place to open: a block position for
        // container, a player for inventory.
        if (g.type.equals("container") && g.at == null)
            throw new GalrizaException("gui type 'container' needs 'at <x> <y> <z>'");
        if (g.type.equals("inventory") && g.of == null)
            throw new GalrizaException("gui type 'inventory' needs 'of <player>'");
    }

    // --------------------------------------------------------------------- sudo

    private void sudo(String rest, Frame f) {
        // The sudo gate is checked before the arguments.
        requireEnabled(r.config.sudoEnabled, "sudo", "sudo.enabled");
        String[] p = Runner.splitFirst(rest);
        if (p[0].isEmpty() || p[1].isEmpty())
            throw new GalrizaException("usage: sudo <target> <command>   (runs the command with that player's own permissions)");
        // The command text is expanded once, before the loop, so every target gets the same text.
        String cmd = stripSlash(r.expandText(p[1], f));
        // Each target runs the command itself through host.dispatchAs.
        for (Object who : targets(p[0], f)) host.dispatchAs(who, cmd);
    }

    // --------------------------------------------------------------------- perm

    private void perm(String rest, Frame f) {
        List<String> t = Tokenizer.split(rest);
        need(t, 3, "perm give|take|unset <target> <node>");
        // give, take and unset map to true, false and null; null means the permission is removed
        // instead of denied.
        Boolean v = switch (t.get(0)) {
            case "give" -> true;
            case "take" -> false;
            case "unset" -> null;
            default -> throw new GalrizaException("usage: perm give|take|unset <target> <node>");
        };
        // The node is only unquoted here; run already interpolated the whole tail.
        for (Object who : targets(t.get(1), f)) host.permSet(who, Tokenizer.unquote(t.get(2)), v);
    }

    // ---------------------------------------------------------------------- pdc

    /** Lowercase namespaced key: a bare key gets the {@code galriza:} namespace. */
    private static String pdcKey(String k) {
        // Lowercasing comes before the namespace check, so "MyPlugin:Coins" is stored as
        // "myplugin:coins".
        String key = Tokenizer.unquote(k).toLowerCase(Locale.ROOT);
        // The key is lowercased before the namespace is added. Example: "Coins" becomes
        // "galriza:coins".
        String full = key.contains(":") ? key : "galriza:" + key;
        // A full key has exactly one colon, with '/' allowed only after it, so "a:b:c" is
        // rejected.
        if (!full.matches("[a-z0-9_.\\-]+:[a-z0-9_.\\-/]+"))
            throw new GalrizaException("bad pdc key '" + k + "' (lowercase letters, digits and _ - . /; optional namespace:)");
        return full;
    }

    /** {@code pdc set|del <target> <key> [<type> <value>]} · {@code pdc get <target> <key> [as <variable>]}. */
    private void pdc(String rest, Frame f) {
        // The key is the third positional token, after the verb and the target.
        Parsed p = split(Tokenizer.split(rest), 0);
        var t = p.pos();
        need(t, 3, "pdc set|get|del <target> <key> [type=string|int|long|double|bool,value=..]");
        String key = pdcKey(t.get(2));
        switch (t.get(0)) {
            case "set" -> {
                p.opts().only("pdc set", "type", "value");
                String type, value;
                // The group form defaults to type string, so [value=5] stores the text "5".
                if (p.opts().has("value")) {
                    type = p.opts().has("type") ? p.opts().text("type").toLowerCase(Locale.ROOT) : "string";
                    value = val(p.opts().raw("value"), f);
                } else {
                    need(t, 5, "pdc set <target> <key> <string|int|long|double|bool> <value>   or   pdc set <target> <key> [type=int,value=5]");
                    type = t.get(3).toLowerCase(Locale.ROOT);
                    // In the positional form, everything after the type token is joined and
                    // expanded as the value, so it may contain spaces.
                    value = text(Tokenizer.join(t, 4), f);
                }
                // The type is checked after both forms, so a bad type in either form gives the
                // same error.
                if (!List.of("string", "int", "long", "double", "bool").contains(type))
                    throw new GalrizaException("pdc type must be string, int, long, double or bool");
                for (Object who : targets(t.get(1), f)) host.pdcSet(who, key, type, value);
            }
            case "del" -> {
                for (Object who : targets(t.get(1), f)) host.pdcRemove(who, key);
            }
            case "get" -> {
                p.opts().only("pdc get", "as");
                // The as= option is used before a positional "as <var>" pair.
                String as = p.opts().has("as") ? p.opts().text("as")
                    : (t.size() >= 5 && t.get(3).equals("as") ? t.get(4) : null);
                if (as == null) throw new GalrizaException("usage: pdc get <target> <key> [as=<variable>]   (or: ... as <variable>)");
                List<Object> who = targets(t.get(1), f);
                // Only the first target is read, and with no match the variable is set to null
                // instead of keeping its old value.
                r.set(f, as, who.isEmpty() ? null : Reflect.out(host.pdcGet(who.get(0), key)));
            }
            default -> throw new GalrizaException("usage: pdc set|get|del <target> <key> ...");
        }
    }

    // ----------------------------------------------------------------- tablist

    /** {@code tablist <target> header "<mm>" footer "<mm>"} - either header or footer is optional. */
    private void tablist(String rest, Frame f) {
        Parsed p = split(Tokenizer.split(rest), 0);
        need(p.pos(), 1, "tablist <target> [header=\"<mm>\",footer=\"<mm>\"]");
        String header = null, footer = null;
        // Any bracket group switches to the group form, and then positional header/footer words
        // are ignored.
        if (!p.opts().isEmpty()) {
            p.opts().only("tablist", "header", "footer");
            header = val(p.opts().raw("header"), f);
            footer = val(p.opts().raw("footer"), f);
        } else {
            var t = p.pos();
            if (t.size() < 3) throw new GalrizaException("usage: tablist <target> [header=\"<mm>\",footer=\"<mm>\"]");
            // Positional words come in pairs after the target: "tablist @a header \"Hi\"" gives
            // header Hi and leaves footer null.
            for (int i = 1; i < t.size(); i += 2) {
                if (i + 1 >= t.size()) throw new GalrizaException("usage: tablist <target> [header=\"<mm>\",footer=\"<mm>\"]");
                switch (t.get(i)) {
                    case "header" -> header = text(t.get(i + 1), f);
                    case "footer" -> footer = text(t.get(i + 1), f);
                    default -> throw new GalrizaException("tablist: unexpected '" + t.get(i) + "' (header, footer)");
                }
            }
        }
        // An unset header or footer goes to host.tablist as null.
        for (Object who : targets(p.pos().get(0), f)) host.tablist(who, header, footer);
    }

    // ---------------------------------------------------------------------- nick

    /** {@code nick <target> [name="<mm>", color=gold, bold, italic, underlined, font=<ns:path>]} · {@code nick <target> reset}. */
    private void nick(String rest, Frame f) {
        Parsed p = split(Tokenizer.split(rest), 0);
        need(p.pos(), 1, "nick <target> [name=\"<mm>\",color:gold] | nick <target> [reset]");
        String name;
        if (!p.opts().isEmpty()) {
            Bracket.Opts o = p.opts();
            o.only("nick", "name", "color", "bold", "italic", "underlined", "strikethrough", "obfuscated", "font", "reset");
            // reset wins over name when both are given; a null name is what host.nick receives for
            // a reset.
            if (o.has("reset") && o.flag("reset")) {
                name = null;
            } else {
                if (!o.has("name"))
                    throw new GalrizaException("nick needs name=\"..\" (or [reset])");
                name = Bracket.styled(val(o.raw("name"), f), o);
            }
        } else {
            if (p.pos().size() < 2) throw new GalrizaException("usage: nick <target> [name=\"<mm>\"] | nick <target> [reset]");
            // Every token after the target is joined and expanded as the name: "nick Steve Bob
            // Builder" sets "Bob Builder".
            name = p.pos().get(1).equals("reset") ? null : text(Tokenizer.join(p.pos(), 1), f);
        }
        for (Object who : targets(p.pos().get(0), f)) host.nick(who, name);
    }

    // -------------------------------------------------------------------- sidebar

    /** {@code sidebar <target> title "<mm>" line "<mm>" line "..."} · {@code sidebar <target> clear}. */
    private void sidebar(String rest, Frame f) {
        Parsed p = split(Tokenizer.split(rest), 0);
        var t = p.pos();
        need(t, 1, "sidebar <target> [title=\"<mm>\",lines=[\"..\",\"..\"]] | sidebar <target> [clear]");
        // The title defaults to a single space, not empty, when none is given.
        String title = " ";
        List<String> lines = new ArrayList<>();
        boolean clear = false;
        if (!p.opts().isEmpty()) {
            Bracket.Opts o = p.opts();
            o.only("sidebar", "title", "lines", "color", "bold", "italic", "underlined", "strikethrough", "obfuscated",
                "font", "clear");
            // In the group form, clear and a title or lines may all be given; the clear flag
            // decides what happens below.
            clear = o.has("clear") && o.flag("clear");
            if (o.has("title")) title = Bracket.styled(val(o.raw("title"), f), o);
            for (String l : Bracket.list(o.raw("lines"))) lines.add(r.expandText(l, f));
        } else if (t.size() < 2) {
            throw new GalrizaException("usage: sidebar <target> [title=\"<mm>\",lines=[\"..\"]] | sidebar <target> [clear]");
        } else if (t.get(1).equals("clear")) {
            clear = true;
        } else {
            for (int i = 1; i < t.size(); i += 2) {
                if (i + 1 >= t.size()) throw new GalrizaException("sidebar: '" + t.get(i) + "' needs a value");
                switch (t.get(i)) {
                    case "title" -> title = text(t.get(i + 1), f);
                    case "line" -> lines.add(text(t.get(i + 1), f));
                    default -> throw new GalrizaException("sidebar: unexpected '" + t.get(i) + "' (title, line)");
                }
            }
        }
        // The 15-line limit is checked after either form has filled the lines.
        if (lines.size() > 15) throw new GalrizaException("sidebar shows at most 15 lines");
        for (Object who : targets(t.get(0), f)) {
            if (clear) host.sidebarClear(who);
            else host.sidebar(who, title, lines);
        }
    }

    // ------------------------------------------------------------------ velocity

    /** {@code velocity <target> set|add <x> <y> <z>}. */
    private void velocity(String rest, Frame f) {
        Parsed p = split(Tokenizer.split(rest), 0);
        var t = p.pos();
        need(t, 1, "velocity <target> [add|set,x=0,y=1,z=0]");
        boolean add;
        double x, y, z;
        if (!p.opts().isEmpty()) {
            Bracket.Opts o = p.opts();
            o.only("velocity", "mode", "add", "set", "x", "y", "z");
            // An explicit add flag wins; then mode, where any value except "set" means add; then a
            // set flag. With none of them the velocity is added.
            add = o.has("add") ? o.flag("add")
                : o.has("mode") ? !o.text("mode").equals("set")
                : !(o.has("set") && o.flag("set"));
            // Components that are not given default to 0, so [y=1] adds straight upward.
            x = o.has("x") ? dbl(o.raw("x"), f) : 0;
            y = o.has("y") ? dbl(o.raw("y"), f) : 0;
            z = o.has("z") ? dbl(o.raw("z"), f) : 0;
        } else {
            // The positional form needs the target, set or add, and three components.
            need(t, 5, "velocity <target> set|add <x> <y> <z>");
            if (!t.get(1).equals("set") && !t.get(1).equals("add"))
                throw new GalrizaException("usage: velocity <target> [add|set,x=0,y=1,z=0]");
            add = t.get(1).equals("add");
            x = dbl(t.get(2), f);
            y = dbl(t.get(3), f);
            z = dbl(t.get(4), f);
        }
        for (Object who : targets(t.get(0), f)) host.velocity(who, add, x, y, z);
    }

    // ------------------------------------------------------------------ explode

    /** {@code explode [power [fire] [nobreak]]} at {@code @s}/{@code origin}. */
    private void explode(String rest, Frame f) {
        // Defaults are power 4, fire off and block breaking on.
        Parsed p = split(Tokenizer.split(rest), 0);
        double power = 4;
        boolean fire = false, breakBlocks = true;
        if (!p.opts().isEmpty()) {
            Bracket.Opts o = p.opts();
            o.only("explode", "power", "fire", "nobreak", "break");
            if (o.has("power")) power = dbl(o.raw("power"), f);
            fire = o.has("fire") && o.flag("fire");
            // break is read after nobreak, so when both are given break decides.
            if (o.has("nobreak")) breakBlocks = !o.flag("nobreak");
            if (o.has("break")) breakBlocks = o.flag("break");
        }
        var t = p.pos();
        // explode 6 fire nobreak   |   explode fire   |   explode nobreak   |   explode 6
        for (int i = 0; i < t.size(); i++) {
            switch (t.get(i)) {
                case "fire" -> fire = true;
                case "nobreak" -> breakBlocks = false;
                default -> { if (i != 0) throw new GalrizaException("usage: explode [power=4,fire,nobreak]");
                    power = dbl(t.get(i), f); }
            }
        }
        // The power is checked after both forms have set it.
        if (power < 0 || power > 100) throw new GalrizaException("explosion power must be 0 to 100");
        // The position is looked up from self and origin before the explosion, so a missing one
        // gives a clear error.
        if (host.position(f.self, f.origin) == null)
            throw new GalrizaException("explode needs a position (run it as an entity or after positioned)");
        host.explode(f.self, f.origin, power, fire, breakBlocks);
    }

    // --------------------------------------------------------------------- chat

    /** {@code chat <target> <text>} - the player says it, like typing in chat. */
    private void chat(String rest, Frame f) {
        String[] p = Runner.splitFirst(rest);
        if (p[0].isEmpty() || p[1].isEmpty())
            throw new GalrizaException("usage: chat <target> <text>   (the player says it, like typing in chat)");
        // The text is expanded once; every target says the same words.
        String text = r.expandText(p[1], f);
        for (Object who : targets(p[0], f)) host.chat(who, text);
    }

    // -------------------------------------------------------------------- world

    /**
     * {@code world create <name>}, with optional {@code [env,seed]} or positional {@code nether seed 42}.
     * {@code world unload <name> [nosave]}.
     */
    private void world(String rest, Frame f) {
        Parsed p = split(Tokenizer.split(rest), 0);
        List<String> t = p.pos();
        need(t, 2, "world create <name> [env=normal|nether|end|flat,seed=<n>] | world unload <name> [save=false]");
        String name = Tokenizer.unquote(t.get(1));
        // The name keeps to letters, digits and _ - . /, and ".." is refused even though each of
        // its characters is allowed.
        if (!name.matches("[A-Za-z0-9_\\-./]+") || name.contains("..")) // no '..' path steps
            throw new GalrizaException("bad world name '" + name + "'");
        String msg = switch (t.get(0)) {
            case "create" -> {
                p.opts().only("world create", "env", "environment", "type", "seed", "normal", "nether", "end", "flat");
                String env = "normal";
                Long seed = null;
                Bracket.Opts o = p.opts();
                // env, environment and type are read in this order, then the single-word flags and
                // then positional words, so the last one found decides.
                if (o.has("env")) env = o.text("env");
                if (o.has("environment")) env = o.text("environment");
                if (o.has("type")) env = o.text("type");
                for (String e : List.of("normal", "nether", "end", "flat")) if (o.has(e) && o.flag(e)) env = e;
                // "the_end" from the options is mapped to "end"; the positional check below does
                // not accept it.
                if (env.equals("the_end")) env = "end";
                // The seed is evaluated as a double and cast to long.
                if (o.has("seed")) seed = (long) dbl(o.raw("seed"), f);
                for (int i = 2; i < t.size(); i++) {
                    String k = t.get(i);
                    // Positional words may also pick large_biomes or amplified, which the flag
                    // options above do not offer.
                    if (List.of("normal", "nether", "end", "flat", "large_biomes", "amplified").contains(k)) env = k;
                    else if (k.equals("seed") && i + 1 < t.size()) seed = (long) dbl(t.get(++i), f);
                    else throw new GalrizaException("world create: unexpected '" + k + "'");
                }
                // The final environment is checked only once, after every source has had its turn.
                if (!List.of("normal", "nether", "end", "flat", "large_biomes", "amplified").contains(env))
                    throw new GalrizaException("world env must be normal, nether, end, flat, large_biomes or amplified");
                yield host.worldCreate(name, env, seed);
            }
            case "unload" -> {
                p.opts().only("world unload", "save");
                // A positional "nosave" turns saving off, and a save= option, read next, overrides
                // it.
                boolean save = !(t.size() > 2 && t.get(2).equals("nosave"));
                if (p.opts().has("save")) save = p.opts().flag("save");
                yield host.worldUnload(name, save);
            }
            default -> throw new GalrizaException("usage: world create|unload <name> ...");
        };
        // Only a non-empty message from the host is passed on to the sender.
        if (msg != null && !msg.isEmpty()) host.tell(f.sender, msg);
    }

    // ------------------------------------------------------------------- recipe

    private static String recipeKey(String raw) {
        // Lowercased before checking; unlike pdc keys, no namespace or colon is allowed.
        String key = Tokenizer.unquote(raw).toLowerCase(Locale.ROOT);
        if (!key.matches("[a-z0-9_.\\-/]+"))
            throw new GalrizaException("bad recipe key '" + key + "' (lowercase letters, digits, _ - . /)");
        return key;
    }

    /**
     * {@code recipe shaped <key> <result-item> [shape=[" r "," r "," s "],r=<item>,s=stick]} ·
     * {@code recipe shapeless <key> <result-item> [ingredients=[apple,apple],count=1]} ·
     * {@code recipe smelting <key> <result-item> [input=<item>,xp=0.7,time=5s,kind=smelting]} ·
     * {@code recipe stonecutting|smithing <key> <result-item> [..]} · {@code recipe remove <key>}.
     */
    private void recipe(String rest, Frame f) {
        Parsed p = split(Tokenizer.split(rest), 0);
        List<String> t = p.pos();
        need(t, 2, "recipe shaped|shapeless|smelting|stonecutting|smithing|remove <key> ...");
        String key = recipeKey(t.get(1));
        Bracket.Opts o = p.opts();
        switch (t.get(0)) {
            // Removing a key that is not there only logs a warning; the script goes on.
            case "remove" -> { if (!host.recipeRemove(key)) host.log("warn", "recipe remove: no recipe '" + key + "'"); }
            case "shaped" -> {
                need(t, 3, "recipe shaped <key> <result> [shape=[\" r \",\" r \",\" s \"],r=ruby,s=stick]");
                String result = item(t.get(2), f);
                List<String> rows = new ArrayList<>();
                Map<Character, String> map = new LinkedHashMap<>();
                int count = 1;
                // Keys go through Bracket.norm for shape and count, while any other one-letter key
                // names an ingredient, stored in lower case.
                for (String k : o.keys()) {
                    String nk = Bracket.norm(k);
                    if (nk.equals("shape") || nk.equals("rows")) for (String row : Bracket.list(o.raw(k))) rows.add(row);
                    else if (nk.equals("count")) count = (int) dbl(o.raw(k), f);
                    else if (k.length() == 1) map.put(Character.toLowerCase(k.charAt(0)), item(o.raw(k), f));
                    else throw new GalrizaException("recipe shaped: unknown option '" + k
                        + "' (shape, count, or a single letter for an ingredient, like r=ruby)");
                }
                // Positional tokens like r=ruby are ingredients; any other token, or a quoted one,
                // is a shape row.
                for (int i = 3; i < t.size(); i++) {
                    String tok = t.get(i);
                    if (tok.length() > 2 && tok.charAt(1) == '=' && !tok.startsWith("\""))
                        map.put(Character.toLowerCase(tok.charAt(0)), item(tok.substring(2), f));
                    else rows.add(Tokenizer.unquote(tok));
                }
                // Example: shape=[" r "," r "," s "] with r=ruby and s=stick gives three rows of
                // length 3, and every letter used has an item.
                if (rows.isEmpty() || rows.size() > 3)
                    throw new GalrizaException("a shaped recipe needs 1 to 3 rows");
                List<String> lower = new ArrayList<>();
                for (String row : rows) {
                    // Rows must share the first row's length, and each non-space character must
                    // have an ingredient, compared without case.
                    if (row.isEmpty() || row.length() > 3 || row.length() != rows.get(0).length())
                        throw new GalrizaException("recipe rows must be 1 to 3 characters and all the same length");
                    for (char c : row.toCharArray())
                        if (c != ' ' && !map.containsKey(Character.toLowerCase(c)))
                            throw new GalrizaException("recipe row uses '" + c + "' but there is no " + c + "=<item>");
                    // Rows are sent in lower case to match the lower-case ingredient keys.
                    lower.add(row.toLowerCase(Locale.ROOT));
                }
                checkCount(count);
                host.recipeShaped(key, result, count, lower, map);
            }
            case "shapeless" -> {
                need(t, 3, "recipe shapeless <key> <result> [ingredients=[apple,apple],count=1]");
                List<String> items = new ArrayList<>();
                int count = 1;
                o.only("recipe shapeless", "ingredients", "count");
                // Option ingredients come first and positional ones are added after; together they
                // must number 1 to 9.
                for (String raw : Bracket.list(o.raw("ingredients"))) items.add(item(raw, f));
                if (o.has("count")) count = (int) dbl(o.raw("count"), f);
                for (int i = 3; i < t.size(); i++) items.add(item(t.get(i), f));
                if (items.isEmpty()) throw new GalrizaException("a shapeless recipe needs ingredients=[..]");
                if (items.size() > 9) throw new GalrizaException("a shapeless recipe takes at most 9 ingredients");
                checkCount(count);
                // The result item is built last, after the ingredient checks.
                host.recipeShapeless(key, item(t.get(2), f), count, items);
            }
            case "smelting" -> {
                need(t, 3, "recipe smelting <key> <result> [input=beef,xp=0.7,time=5s,kind=smelting|blasting|smoking|campfire]");
                o.only("recipe smelting", "input", "xp", "time", "kind", "count");
                // Defaults are kind smelting, 0.1 xp and 200 ticks, with the input given only as
                // an option.
                String kind = o.has("kind") ? o.text("kind") : "smelting", input = o.has("input") ? item(o.raw("input"), f) : null;
                float xp = o.has("xp") ? (float) dbl(o.raw("xp"), f) : 0.1f;
                int ticks = o.has("time") ? (int) Dur.parseTicks(o.text("time")) : 200;
                int count = o.has("count") ? (int) dbl(o.raw("count"), f) : 1;
                // Positional words may set xp, time and the kind; the first other token becomes
                // the input if none is set yet, and a second one throws.
                for (int i = 3; i < t.size(); i++) switch (t.get(i)) {
                    case "xp" -> { need(t, i + 2, "recipe smelting ... xp <number>"); xp = (float) dbl(t.get(++i), f); }
                    case "time" -> { need(t, i + 2, "recipe smelting ... time <duration>");
                        ticks = (int) Dur.parseTicks(Tokenizer.unquote(t.get(++i))); }
                    case "blasting", "smoking", "campfire" -> kind = t.get(i);
                    default -> { if (input != null) throw new GalrizaException("recipe smelting: unexpected '" + t.get(i) + "'");
                        input = item(t.get(i), f); }
                }
                if (input == null) throw new GalrizaException("recipe smelting needs input=<item>");
                if (!List.of("smelting", "blasting", "smoking", "campfire").contains(kind))
                    throw new GalrizaException("recipe kind must be smelting, blasting, smoking or campfire");
                checkCount(count);
                // The kind is checked only after both forms have run, so a bad kind= option is
                // caught as well.
                host.recipeCooking(kind, key, item(t.get(2), f), count, input, xp, ticks);
            }
            case "stonecutting" -> {
                need(t, 3, "recipe stonecutting <key> <result> [input=stone,count=2]");
                o.only("recipe stonecutting", "input", "count");
                // Unlike smelting, the input here can only come from the input= option.
                if (!o.has("input")) throw new GalrizaException("recipe stonecutting needs input=<item>");
                int count = o.has("count") ? (int) dbl(o.raw("count"), f) : 1;
                checkCount(count);
                host.recipeStonecutting(key, item(t.get(2), f), count, item(o.raw("input"), f));
            }
            case "smithing" -> {
                need(t, 3, "recipe smithing <key> <result> [template=netherite_upgrade_smithing_template,base=diamond_sword,addition=netherite_ingot,count=1]");
                o.only("recipe smithing", "template", "base", "addition", "count");
                // All three smithing parts must be present before any item text is expanded.
                for (String need : List.of("template", "base", "addition"))
                    if (!o.has(need)) throw new GalrizaException("recipe smithing needs " + need + "=<item>");
                int count = o.has("count") ? (int) dbl(o.raw("count"), f) : 1;
                checkCount(count);
                host.recipeSmithing(key, item(t.get(2), f), count,
                    item(o.raw("template"), f), item(o.raw("base"), f), item(o.raw("addition"), f));
            }
            default -> throw new GalrizaException("usage: recipe shaped|shapeless|smelting|stonecutting|smithing|remove <key> ...");
        }
    }

    // ----------------------------------------------------------------- pathfind

    /** {@code pathfind <mobs> <x> <y> <z> | <entity> | stop [speed=..]}. */
    private void pathfind(String rest, Frame f) {
        // The whole tail is interpolated first, then split, so coordinates and selectors may come
        // from variables.
        Parsed p = split(Tokenizer.split(r.interp(rest, f)), 0);
        var t = p.pos();
        need(t, 2, "pathfind <mobs> <x> <y> <z> | <entity> | stop [speed=1.0]");
        p.opts().only("pathfind", "speed");
        double speed = p.opts().has("speed") ? dbl(p.opts().raw("speed"), f) : 1.0;
        // Zero and negative speeds are refused, as is anything above 10.
        if (speed <= 0 || speed > 10) throw new GalrizaException("pathfind speed must be between 0 and 10");
        Object dest;
        // "stop" passes a null destination to host.pathfind.
        if (t.get(1).equals("stop")) dest = null;
        else if (t.size() >= 4)
            dest = new double[] {dbl(t.get(1), f), dbl(t.get(2), f), dbl(t.get(3), f)};
        else {
            List<Object> to = targets(t.get(1), f);
            if (to.isEmpty()) return; // nothing named that: no destination, no effect, no error
            dest = to.get(0);
        }
        for (Object who : targets(t.get(0), f)) host.pathfind(who, dest, speed);
    }

    // ----------------------------------------------------------- resourcepack

    /** {@code resourcepack <players> <url> [hash=<sha1>,force,prompt="<mm>"]}. */
    private void resourcepack(String rest, Frame f) {
        Parsed p = split(Tokenizer.split(rest), 0);
        var t = p.pos();
        need(t, 2, "resourcepack <players> <url> [hash=<sha1>,force,prompt=\"text\"]");
        p.opts().only("resourcepack", "hash", "force", "prompt");
        // Only the url token is expanded; the check below sees the expanded text.
        String url = text(t.get(1), f);
        // only http(s) urls
        if (!url.startsWith("http://") && !url.startsWith("https://"))
            throw new GalrizaException("resourcepack needs an http(s) url");
        String hash = p.opts().has("hash") ? p.opts().text("hash") : null;
        // The hash must be exactly 40 hex digits, in either case.
        if (hash != null && !hash.matches("(?i)[0-9a-f]{40}"))
            throw new GalrizaException("resourcepack hash must be the 40 hex digits of the SHA-1");
        // force is only on when given and its flag is true.
        boolean force = p.opts().has("force") && p.opts().flag("force");
        String prompt = p.opts().has("prompt") ? val(p.opts().raw("prompt"), f) : null;
        for (Object who : targets(t.get(0), f)) host.resourcePack(who, url, hash, force, prompt);
    }

    // ------------------------------------------------------------------ connect

    /** {@code connect <players> <server>} - sends the players to another server behind the proxy. */
    private void connect(String rest, Frame f) {
        List<String> t = Tokenizer.split(r.interp(rest, f));
        need(t, 2, "connect <players> <server>");
        // The server name is passed as given after unquoting; it is not checked here.
        String server = Tokenizer.unquote(t.get(1));
        for (Object who : targets(t.get(0), f)) host.connect(who, server);
    }

    // ------------------------------------------------------------------ channel

    /**
     * {@code channel send <players> <ns:channel> <text>} · {@code channel bungee <players> <subchannel>
     * <strings..>} (sent on the {@code BungeeCord} channel).
     */
    private void channel(String rest, Frame f) {
        List<String> t = Tokenizer.split(r.interp(rest, f));
        need(t, 3, "channel send <players> <namespace:channel> <text>  |  channel bungee <players> <sub> [args...]");
        String mode = t.get(0).toLowerCase(Locale.ROOT);
        byte[] data;
        String ch;
        if (mode.equals("send")) {
            // The send form needs a lowercase namespace:name channel id before the text is
            // checked.
            ch = Tokenizer.unquote(t.get(2));
            if (!ch.matches("[a-z0-9_.-]+:[a-z0-9_./-]+"))
                throw new GalrizaException("channel names look like namespace:name (got '" + ch + "')");
            need(t, 4, "channel send <players> <namespace:channel> <text>");
            // Text tokens are unquoted one by one and joined with single spaces, then sent as
            // UTF-8.
            data = String.join(" ", t.subList(3, t.size()).stream().map(Tokenizer::unquote).toList())
                .getBytes(StandardCharsets.UTF_8);
        } else if (mode.equals("bungee")) {
            ch = "BungeeCord";
            // each argument is written as a writeUTF string
            var bytes = new ByteArrayOutputStream();
            try (var out = new DataOutputStream(bytes)) {
                // Every token from the subchannel on is written with writeUTF, a two-byte length
                // followed by modified UTF-8; a string too long for that length makes writeUTF
                // throw.
                for (int i = 2; i < t.size(); i++) out.writeUTF(Tokenizer.unquote(t.get(i)));
            } catch (IOException e) {
                throw new GalrizaException("channel: " + e.getMessage());
            }
            data = bytes.toByteArray();
        } else {
            throw new GalrizaException("channel: expected send or bungee, got '" + t.get(0) + "'");
        }
        // The same bytes go to every matched player.
        for (Object who : targets(t.get(1), f)) host.pluginMessage(who, ch, data);
    }

    // ---------------------------------------------------------------------- eco

    /** {@code eco balance <player> [as=<variable>]} · {@code eco give|take|set <players> <amount>}. */
    private void eco(String rest, Frame f) {
        Parsed p = split(Tokenizer.split(r.interp(rest, f)), 0);
        var t = p.pos();
        need(t, 2, "eco give|take|set <players> <amount>   eco balance <player> [as=<variable>]");
        String op = t.get(0);
        if (op.equals("balance")) {
            p.opts().only("eco", "as");
            String as = p.opts().has("as") ? p.opts().text("as")
                : (t.size() >= 4 && t.get(2).equals("as") ? t.get(3) : "balance");
            List<Object> who = targets(t.get(1), f);
            if (who.isEmpty()) return; // no match: nothing to read
            // Only the first match is read, and the 0 amount passed with "balance" is not used as
            // an amount.
            r.set(f, as, Ops.normalize(host.eco("balance", who.get(0), 0)));
        } else {
            if (!List.of("give", "take", "set").contains(op))
                throw new GalrizaException("usage: eco give|take|set <players> <amount>   eco balance <player> [as=<variable>]");
            need(t, 3, "eco " + op + " <players> <amount>");
            double amount = dbl(t.get(2), f);
            // NaN and infinity are checked apart from the sign test, because NaN < 0 is false and
            // would get past it.
            if (amount < 0 || Double.isNaN(amount) || Double.isInfinite(amount))
                throw new GalrizaException("eco amount must be 0 or more");
            for (Object who : targets(t.get(1), f)) host.eco(op, who, amount);
        }
    }

    // ---------------------------------------------------------------------- sql

    /**
     * {@code sql <db> "<query>" [user=..,password=..,params=[..],as=<variable>]} - one statement per call; the
     * result goes into {@code <variable>} ({@code rows} by default). {@code <db>} may be a {@code jdbc:...} url
     * only while {@code sql.allow-urls} is on. Values belong in {@code params}.
     */
    private void sql(String rest, Frame f) {
        // The sql gate is checked before parsing, so a disabled sql statement does no work at all.
        requireEnabled(r.config.sqlEnabled, "sql", "sql.enabled");
        Parsed p = split(Tokenizer.split(rest), 0);
        List<String> t = p.pos();
        need(t, 2, "sql <db> \"<query>\" [params=[..],as=rows]");
        p.opts().only("sql", "params", "user", "password", "as");
        String db = text(t.get(0), f);
        String query = text(t.get(1), f);
        // Anything starting with "jdbc:" needs sql.allow-urls; other db values pass straight to
        // the host.
        if (db.startsWith("jdbc:") && !r.config.sqlAllowUrls)
            throw new GalrizaException("jdbc urls are disabled (sql.allow-urls=false in plugins/Galriza/config.properties)");
        List<Object> params = new ArrayList<>();
        if (p.opts().has("params")) {
            // params is evaluated as one script expression and must give a list, such as [1,"a"].
            Object v = r.ctx(f).eval(Tokenizer.unquote(p.opts().raw("params")));
            if (!(v instanceof List<?> l)) throw new GalrizaException("sql params must be a list, like params=[1,\"a\"]");
            params.addAll(l); // values pass through untouched as query parameters
        }
        String user = p.opts().has("user") ? val(p.opts().raw("user"), f) : null;
        String pass = p.opts().has("password") ? val(p.opts().raw("password"), f) : null;
        // Results go to "rows" unless as= names another variable.
        String as = p.opts().has("as") ? p.opts().text("as") : "rows";
        // fresh list: a script may write its variable in place
        r.set(f, as, new ArrayList<>(host.sql(db, user, pass, query, params)));
    }

    private void checkCount(int count) {
        // Every recipe type checks its result count against this one 1 to 64 rule.
        if (count < 1 || count > 64) throw new GalrizaException("recipe count must be 1 to 64");
    }

    // --------------------------------------------------------------------- file

    private Fs fs() {
        // The runner's Fs is null when files are not available; every file subcommand goes through
        // this check.
        if (r.fs == null) throw new GalrizaException("file commands are not available here");
        return r.fs;
    }

    /** {@code file read|readjson|write|writejson|append|delete|exists|list <path> ...}, through {@link Fs}. */
    private void file(String rest, Frame f) {
        Parsed p = split(Tokenizer.split(rest), 0);
        var t = p.pos();
        need(t, 2, "file read|readjson|write|writejson|append|delete|exists|list <path> ...");
        // The path is expanded before any subcommand runs; Fs decides what the path may reach.
        String path = text(t.get(1), f);
        switch (t.get(0)) {
            case "read" -> r.set(f, asVar(p, 2), fs().read(path));
            case "readjson" -> r.set(f, asVar(p, 2), Json.parse(fs().read(path)));
            case "exists" -> r.set(f, asVar(p, 2), fs().exists(path));
            // "/" is passed as "." so that listing the root lists the base folder.
            case "list" -> r.set(f, asVar(p, 2), fs().list(path.equals("/") ? "." : path));
            case "delete" -> fs().delete(path);
            case "write", "append" -> {
                need(t, 3, "file " + t.get(0) + " <path> <text>");
                // The text is every token after the path, joined and expanded; append adds to the
                // file, write replaces it.
                fs().write(path, text(Tokenizer.join(t, 2), f), t.get(0).equals("append"));
            }
            case "writejson" -> { // the value is a script expression, serialized as JSON
                need(t, 3, "file writejson <path> <expression>");
                Object v = r.ctx(f).eval(Tokenizer.unquote(Tokenizer.join(t, 2)));
                // writejson always overwrites, writing the value as pretty JSON.
                fs().write(path, Json.pretty(v), false);
            }
            default -> throw new GalrizaException("usage: file read|readjson|write|writejson|append|delete|exists|list <path> ...");
        }
    }

    /** read/list variants: a trailing {@code as <var>} or the {@code as=} option names the destination variable. */
    private String asVar(Parsed p, int i) {
        // Only as= is allowed as an option for these subcommands.
        p.opts().only("file", "as");
        if (p.opts().has("as")) return p.opts().text("as");
        // The positional form needs both "as" and a name at index i.
        if (p.pos().size() >= i + 2 && p.pos().get(i).equals("as")) return p.pos().get(i + 1);
        throw new GalrizaException("usage: file " + p.pos().get(0) + " <path> [as=<variable>]");
    }

    // --------------------------------------------------------------------- http

    /**
     * {@code http <method> <url> [headers={..},body=<text>,json=<expr>,as=<var>]} -- an asynchronous request: the
     * script moves on immediately and the attached block runs later through {@code host.runSync}, in its own
     * frame, with {@code <var>} = {@code {status, ok, body, headers, error}}.
     */
    void http(Stmt.Http s, Frame f) {
        Config cfg = r.config;
        // http is refused when the runner has no client, before any parsing.
        if (r.http == null) throw new GalrizaException("http is not available here");
        // The options text is interpolated as a whole before splitting; the method is the first
        // token and the url the second.
        Parsed p = split(Tokenizer.split(r.interp(s.options(), f)), 0);
        var t = p.pos();
        String method = t.get(0), url = text(t.get(1), f);
        Map<String, String> headers = new LinkedHashMap<>();
        String body = null, as = "resp";
        // unknown option keys are rejected
        Bracket.Opts o = p.opts();
        o.only("http", "headers", "header", "body", "json", "as");
        // Header values are expanded as text and are not evaluated, so quotes and braces stay
        // literal.
        if (o.has("headers")) for (var e : Bracket.map(o.raw("headers")).entrySet())
            headers.put(e.getKey(), r.expandText(e.getValue(), f)); // interpolating a string, not evaluating nbt
        if (o.has("body")) body = val(o.raw("body"), f);
        // json=<expr> is evaluated and written as JSON
        if (o.has("json")) { body = Json.write(r.ctx(f).eval(Tokenizer.unquote(o.raw("json")))); headers.putIfAbsent("Content-Type", "application/json"); }
        if (o.has("as")) as = o.text("as");
        // Positional words are read after the group, so they override it.
        for (int i = 2; i < t.size(); i++) switch (t.get(i)) {
            case "header" -> { need(t, i + 3, "header <name> <value>"); headers.put(Tokenizer.unquote(t.get(i + 1)), text(t.get(i + 2), f)); i += 2; }
            case "body" -> { need(t, i + 2, "body <text>"); body = text(t.get(i + 1), f); i++; }
            case "json" -> { need(t, i + 2, "json <expression>"); body = Json.write(r.ctx(f).eval(Tokenizer.unquote(t.get(i + 1))));
                headers.putIfAbsent("Content-Type", "application/json"); i++; }
            case "as" -> { need(t, i + 2, "as <variable>"); as = t.get(i + 1); i++; }
            default -> throw new GalrizaException("http: unexpected '" + t.get(i)
                + "' (use [headers={..},body=\"..\",json=<expr>,as=<var>])");
        }
        // The gate is checked only after parsing, so a malformed statement reports its syntax
        // error even while http is off.
        requireEnabled(cfg.httpEnabled, "http", "http.enabled");
        String varName = as;
        // self and origin are kept now, so the reply block runs with the same self and position
        // even if the frame changes.
        Object selfLive = f.self;
        Origin origin = f.origin;
        // The reply is handled through host.runSync, so the block runs there rather than on the
        // thread that finished the request.
        r.http.send(method, url, body, headers).whenComplete((resp, err) -> host.runSync(() -> {
            Map<String, Object> value;
            if (err != null) {
                // The cause is unwrapped when there is one, since a failed future usually wraps
                // the real exception.
                Throwable c = err.getCause() != null ? err.getCause() : err;
                value = new LinkedHashMap<>();
                // A failed request still fills every field, with status 0 and ok false, so the
                // block can test ok without null checks.
                value.put("status", 0L);
                value.put("ok", false);
                value.put("body", "");
                value.put("headers", new LinkedHashMap<>());
                value.put("error", String.valueOf(c.getMessage()));
                host.log("warn", "http " + method + " " + url + " failed: " + c.getMessage());
            } else {
                value = resp.toValue();
            }
            // A fresh frame carries the script name, sender, event and args; named is shared with
            // the original frame, not copied.
            Frame nf = new Frame(f.scriptName, f.sender, selfLive, f.event, f.args);
            nf.origin = origin;
            nf.named = f.named;
            try {
                // The variable path is parsed only now, so a bad name fails here and the block is
                // skipped.
                r.vars.set(r.ctx(nf), Expr.parsePath(varName), value);
            } catch (GalrizaException e) {
                // a bad destination variable is logged; the block does not run
                host.log("error", f.scriptName + ": http: " + e.getMessage());
                return;
            }
            // The block runs only after the response value has been stored in the variable.
            r.runBody(nf, s.body());
        }));
    }
}
