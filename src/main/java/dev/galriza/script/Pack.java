package dev.galriza.script;

import dev.galriza.lang.Json;
import dev.galriza.lang.GalrizaException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Everything a datapack-shaped folder defines: functions ({@code .mcfunction} and
 * {@code .galriza}), menus, recipes, commands, events, items, permissions, worlds and
 * function tags, compiled into scripts and specs. A top-level {@code .galriza} file is
 * a function in the {@code galriza} namespace. Datapack folders Galriza does not run are
 * counted and reported in {@link #notes}.
 */
public final class Pack {

    public final Map<String, Script> scripts = new LinkedHashMap<>();
    public final Map<String, GuiSpec> guis = new LinkedHashMap<>();
    /** Every recipe definition in the pack. */
    public final List<Recipe> recipes = new ArrayList<>();
    /** Item definitions (items/&lt;name&gt;.json), by item id. */
    public final Map<String, String> items = new LinkedHashMap<>();
    public final List<PermissionDef> permissions = new ArrayList<>();
    public final List<WorldDef> worlds = new ArrayList<>();


    /** A custom permission defined by the pack. */
    public record PermissionDef(String name, String description, String def, Map<String, Boolean> children) {}
    /** A world defined by the pack ({@code worlds/<name>.json}). */
    public record WorldDef(String name, String env, Long seed) {}
    /** A recipe from {@code recipes/*.json}, registered with the host. */
    public interface Recipe {
        String key();

        void register(Host host);
    }
    /** Problems found while loading: loading continues past each one. */
    public final List<String> errors = new ArrayList<>();
    /** Informational notices about datapack files Galriza does not run itself. */
    public final List<String> notes = new ArrayList<>();
    /** Scoreboard objective -> criterion (first sighting wins, files in key order); skim-read, this is an estimate. */
    public final Map<String, String> objectives = new LinkedHashMap<>();
    private static final Pattern OBJECTIVE = Pattern.compile(
            "(?m)^[\\s$]*(?:execute\\b.*\\brun\\s+)?scoreboard\\s+objectives\\s+add\\s+(\\S+)\\s+(\\S+)");
    /** Every namespace the pack declares: references into these must resolve, the rest are foreign. */
    public final Set<String> namespaces = new TreeSet<>(Set.of("galriza"));
    /**
     * Sorted by script name, so reference errors come out in that order.
     */
    private final Map<String, String> paths = new TreeMap<>(); // script name -> file path, for error messages
    private final Map<String, String> sources = new TreeMap<>(); // script name -> body, for reference checks

    /**
     * Packs are built only through load.
     */
    private Pack() {}

    // —— file classification ——————————————————————————————————————————————

    /** The canonical folder a path segment names; datapack plurals/singulars both. */
    private static String folder(String segment) {
        return switch (segment) {
            case "function", "functions" -> "functions";
            case "recipe", "recipes" -> "recipes";
            case "command", "commands" -> "commands";
            case "gui", "guis", "menus" -> "gui";
            case "event", "events" -> "events";
            case "item", "items" -> "items";
            case "permission", "permissions" -> "permissions";
            case "world", "worlds" -> "worlds";
            case "tag", "tags" -> "tags";
            default -> null;
        };
    }

    /** Datapack folders Minecraft itself runs: counted and reported, never loaded. */
    private static final Set<String> NOT_LOADED = Set.of("advancement", "advancements",
            "loot_table", "loot_tables", "predicate", "predicates", "item_modifier", "item_modifiers",
            "structure", "structures", "dimension", "dimension_type", "worldgen", "damage_type",
            "enchantment", "enchantment_provider", "trim_material", "trim_pattern", "banner_pattern",
            "painting_variant", "jukebox_song", "instrument", "wolf_variant", "chat_type",
            "cat_variant", "frog_variant", "pig_variant", "cow_variant", "chicken_variant");

    /**
     * Lowercase only: a segment with capitals is never a namespace.
     */
    private static final Pattern NAMESPACE = Pattern.compile("[a-z0-9_.-]+");

    /** Where one file belongs: the namespace it defines, what we call its folder, its local path. */
    record Loc(String ns, String folder, String rest, boolean notLoaded, String raw) {}

    /** Is {@code segment} a data folder we know (loaded, or deliberately left to Minecraft)? */
    private static boolean known(String segment) {
        return folder(segment) != null || NOT_LOADED.contains(segment);
    }

    private static Loc loc(String ns, String segment, String[] parts, int from) {
        String f = folder(segment);
        // An unknown segment keeps its own name as folder and marks the file notLoaded, so
        // "advancements" is counted under that name.
        return new Loc(ns, f != null ? f : segment,
                String.join("/", Arrays.copyOfRange(parts, from, parts.length)), f == null, segment);
    }

    /**
     * Where this file belongs, or null when the path carries no signal. Accepted shapes:
     * a known folder at the root (the {@code galriza} namespace), a {@code data/<namespace>/}
     * directory within the first three levels, or {@code <namespace>/<known folder>/} at any depth.
     */
    static Loc classify(String path) {
        String[] parts = path.split("/");
        // A single-segment path names no folder. Top-level .galriza files are picked up separately
        // in load.
        if (parts.length < 2) return null;
        // Top-level folders belong to the galriza namespace.
        if (folder(parts[0]) != null) return loc("galriza", parts[0], parts, 1);
        // A data dir near the top: data/<namespace>/<folder>/...
        for (int i = 0; i <= 2 && i + 3 < parts.length; i++) {
            // The folder segment is not checked here, so any unknown folder under
            // data/<namespace>/ becomes a notLoaded Loc. Example:
            // "pack/data/ocs/functions/a.mcfunction" matches at i = 1, giving namespace ocs,
            // folder functions and rest "a.mcfunction".
            if (parts[i].equals("data") && NAMESPACE.matcher(parts[i + 1]).matches())
                return loc(parts[i + 1], parts[i + 2], parts, i + 3);
        }
        // A bare namespace at any depth: <namespace>/<folder>/...
        for (int i = 0; i + 2 < parts.length; i++) {
            // This is only reached when no data dir matched, and the leftmost pair wins. Example:
            // "src/ocs/recipes/x.json" skips "src" because "ocs" is not a known folder, then
            // matches namespace ocs at i = 1.
            if (NAMESPACE.matcher(parts[i]).matches() && known(parts[i + 1]))
                return loc(parts[i], parts[i + 1], parts, i + 2);
        }
        return null;
    }

    /**
     * Cuts at the last dot. Callers pass only names ending in .galriza or .mcfunction; a dotless
     * name would make substring throw.
     */
    private static String stem(String path) { return path.substring(0, path.lastIndexOf('.')); }

    /**
     * Loads a pack from a file map with forward-slash paths. Whatever cannot compile
     * becomes {@link #errors}; the rest registers.
     */
    public static Pack load(Map<String, String> files) {
        Pack p = new Pack();
        // Natural string order fixes which file is first for putIfAbsent, replace and
        // duplicate-name errors.
        Map<String, String> sorted = new TreeMap<>(files); // deterministic load order
        // Every namespace first: a reference is foreign exactly when its namespace
        // never appears in the pack. One pass classifies every file for the passes below.
        Map<String, Loc> locs = new LinkedHashMap<>();
        for (String path : sorted.keySet()) {
            Loc l = classify(path);
            if (l == null) continue;
            locs.put(path, l);
            // A minecraft tags folder does not declare minecraft. If it did, every minecraft:
            // function reference would have to resolve to a script in the pack. Not-loaded folders
            // declare nothing either.
            if (!l.notLoaded() && !(l.ns().equals("minecraft") && l.folder().equals("tags")))
                p.namespaces.add(l.ns());
        }
        // Items before everything else: later files resolve item ids against this table.
        Ids.setOwn(p.namespaces);
        for (Map.Entry<String, String> e : sorted.entrySet()) {
            Loc l = locs.get(e.getKey());
            if (l == null || !"items".equals(l.folder()) || !e.getKey().endsWith(".json")) continue;
            try {
                Object json = Json.parse(e.getValue());
                if (!(json instanceof Map<?, ?> m))
                    throw new GalrizaException("the file must contain a JSON object { ... }");
                @SuppressWarnings("unchecked") Map<String, Object> obj = (Map<String, Object>) m;
                // This trims ".json": rest "gear/ruby.json" gives item name "gear/ruby". Only
                // .json paths reach here, so rest ends with it too.
                p.item(l.ns(), l.rest().substring(0, l.rest().length() - 5), obj);
            } catch (GalrizaException ex) { p.errors.add(e.getKey() + ": " + ex.getMessage()); }
        }
        // Items.set runs after every item file, so functions and JSON files compiled below see the
        // whole table.
        Items.set(p.items);
        // Functions: a top-level .galriza file is a function named by its stem; files
        // under a functions folder register under their namespaced key.
        for (Map.Entry<String, String> e : sorted.entrySet()) {
            String path = e.getKey();
            // A path with no slash ending in .galriza registers under its bare stem: "hello.galriza"
            // becomes "hello". Other root files never classify, since classify needs two path
            // parts.
            if (path.indexOf('/') < 0 && path.endsWith(".galriza"))
                p.function(path, stem(path), e.getValue());
            else {
                Loc l = locs.get(path);
                if (l == null || !"functions".equals(l.folder())
                        || !(path.endsWith(".mcfunction") || path.endsWith(".galriza"))) continue;
                // stem cuts only at the last dot: rest "a.b.mcfunction" in namespace ocs gives the
                // key of "ocs:a.b".
                p.function(path, key(l.ns(), stem(l.rest())), e.getValue());
            }
        }
        // JSON files. Function tags are grouped before anything registers:
        // "replace" resets one key, so merging and replacing in the same walk would
        // resurrect what it meant to clear.
        Map<String, List<Object>> tagValues = new LinkedHashMap<>();
        Map<String, String> tagFiles = new LinkedHashMap<>(); // the first file wins any error message
        // Foreign datapack trees are counted and reported, never loaded.
        Map<String, Map<String, Integer>> skipped = new TreeMap<>();
        for (Map.Entry<String, String> e : sorted.entrySet()) {
            String path = e.getKey();
            Loc l = locs.get(path);
            if (l == null) continue;
            if (l.notLoaded()) {
                // Counts are kept per namespace and per folder name as written, e.g. {ocs:
                // {advancements: 2}}.
                skipped.computeIfAbsent(l.ns(), k -> new TreeMap<>()).merge(l.folder(), 1, Integer::sum);
                continue;
            }
            if (!path.endsWith(".json") || "items".equals(l.folder())) continue; // functions and items are read above
            String rest = l.rest().endsWith(".json") ? l.rest().substring(0, l.rest().length() - 5) : l.rest();
            try {
                Object json = Json.parse(e.getValue());
                if (!(json instanceof Map<?, ?> m))
                    throw new GalrizaException("the file must contain a JSON object { ... }");
                @SuppressWarnings("unchecked") Map<String, Object> obj = (Map<String, Object>) m;
                switch (l.folder()) { // items were handled before this loop
                    case "recipes" -> p.recipe(l.ns(), rest, obj);
                    case "gui" -> p.gui(l.ns(), rest, obj, path);
                    case "commands" -> p.command(l.ns(), rest, obj, path);
                    case "events" -> p.event(l.ns(), rest, obj, path);
                    case "permissions" -> p.permission(rest, obj);
                    case "worlds" -> p.world(rest, obj);
                    case "tags" -> {
                        // Only function tags are Galriza's; every other tag kind is counted as skipped.
                        String kind = rest.indexOf('/') < 0 ? "" : rest.substring(0, rest.indexOf('/'));
                        if (!kind.equals("function") && !kind.equals("functions")) {
                            skipped.computeIfAbsent(l.ns(), k -> new TreeMap<>()).merge("tags/" + kind, 1, Integer::sum);
                            continue;
                        }
                        only(obj, "a function tag", "values", "replace");
                        if (!(obj.get("values") instanceof List<?> values))
                            throw new GalrizaException("a function tag needs \"values\": [\"ns:function\", ...]");
                        // The key drops the kind segment: rest "function/main/load" in namespace
                        // ocs registers under the key of "ocs:main/load".
                        String key = key(l.ns(), rest.substring(rest.indexOf('/') + 1));
                        // Files arrive in sorted path order, so a replacing file drops values from
                        // files that sort before it and keeps values from files that sort after
                        // it.
                        if (obj.get("replace") instanceof Boolean b && b) tagValues.remove(key);
                        tagValues.computeIfAbsent(key, k -> new ArrayList<>()).addAll(values);
                        tagFiles.putIfAbsent(key, path);
                    }
                    default -> {}
                }
            } catch (GalrizaException ex) { p.errors.add(path + ": " + ex.getMessage()); }
        }
        // Tags compile after every function and JSON file; a tag name that clashes with an earlier
        // script becomes a load error in addScript.
        for (Map.Entry<String, List<Object>> e : tagValues.entrySet()) {
            try { p.tag(e.getKey(), e.getValue(), tagFiles.get(e.getKey())); }
            catch (GalrizaException ex) { p.errors.add(tagFiles.get(e.getKey()) + ": " + ex.getMessage()); }
        }
        for (Map.Entry<String, Map<String, Integer>> e : skipped.entrySet()) {
            StringBuilder sb = new StringBuilder();
            int total = 0;
            for (Map.Entry<String, Integer> c : e.getValue().entrySet()) {
                // Example: counts advancements 2 and tags/block 1 give a total of 3 and
                // "(advancements 2, tags/block 1)", in sorted folder order.
                sb.append(sb.isEmpty() ? "" : ", ").append(c.getKey()).append(' ').append(c.getValue());
                total += c.getValue();
            }
            p.notes.add("namespace " + e.getKey() + ": " + total
                    + " datapack file(s) go to the server as a generated datapack (" + sb
                    + "): Galriza runs functions, menus, recipes, commands and events, Minecraft runs the rest.");
        }
        // This runs last, when every function, command, event and tag script is registered, so a
        // reference may point to a file that sorts later.
        p.checkReferences();
        return p;
    }

    /** The namespaced key a pack file registers under. */
    private static String key(String ns, String rest) { return Ids.key(ns + ":" + rest); }

    /** Distinct menu count (a galriza menu is registered under two names). */
    public int menuCount() {
        // A galriza menu sits in guis twice as the same object. An identity set counts it once
        // whatever GuiSpec's equals does.
        Set<GuiSpec> distinct = Collections.newSetFromMap(new IdentityHashMap<>());
        distinct.addAll(guis.values());
        return distinct.size();
    }

    /**
     * Registers every script the text defined, top function and its {@code #!}
     * sections alike; an occupied name is a load error.
     */
    private void addScript(String file, Script s) {
        // A name registers once and the first registration wins. A clash skips only that script,
        // so the other sections of the same text still register.
        for (Script x : s.all()) {
            if (scripts.containsKey(x.name)) {
                errors.add(file + ": '" + x.name + "' is defined twice (a function, a command or a #! function section already uses that name)");
                continue;
            }
            scripts.put(x.name, x);
        }
    }

    private void function(String file, String name, String text) {
        scanObjectives(text);
        // Source and path are recorded before parsing, so a file that fails to parse still has its
        // references checked and named in errors.
        sources.put(name, text);
        paths.put(name, file);
        try {
            Script s = Parser.parse(name, text);
            for (Script sec : s.sections.values()) sources.put(sec.name, ""); // section text is checked with the file
            addScript(file, s);
        } catch (ScriptException ex) {
            for (String line : ex.errors) errors.add(file + " -> " + line);
        }
    }

    /** Skim-reads objective definitions: plain, or behind an {@code execute ... run}. */
    private void scanObjectives(String text) {
        // Text without the word skips the regex.
        if (!text.contains("objectives")) return;
        // The pattern allows leading whitespace or $ and an optional execute ... run prefix. The
        // first definition wins: "scoreboard objectives add kills playerKillCount" maps kills to
        // playerKillCount.
        Matcher m = OBJECTIVE.matcher(text);
        while (m.find()) objectives.putIfAbsent(m.group(1), m.group(2));
    }

    /** Compiles script text generated from a JSON file; errors name that file. */
    private void generated(String file, String name, String text) {
        scanObjectives(text);
        sources.put(name, text);
        paths.put(name, file);
        try { addScript(file, Parser.parse(name, text)); }
        catch (ScriptException ex) {
            for (String line : ex.errors)
                errors.add(file + ": " + line.replaceFirst("^.*?:(?=\\d+: )", "line ")); // the generated name means nothing to the author
        }
    }

    // ==================================================================
    // Command files: { "name": "give", "permission": "warp.give",
    //   "arguments": [{"name": "target", "type": "player"},
    //                 {"name": "amount", "type": "int", "default": "1"}],
    //   "function": "ocs:give" }
    // , OR "subcommands": {"nuke": {"function": "ocs:nuke"}, ...}
    // , OR "run": ["say hi"].
    // Compiles into a script with a #! command header.
    // ==================================================================

    /** Raises when {@code m} holds a key outside {@code allowed}: a typo fails at load, not at runtime. */
    private static void only(Map<String, Object> m, String what, String... allowed) {
        // The first unknown key found throws; the message lists allowed keys in the given order.
        Set<String> ok = Set.of(allowed);
        for (String k : m.keySet())
            if (!ok.contains(k)) throw new GalrizaException("unknown key \"" + k + "\" in " + what
                    + " (allowed: " + String.join(", ", allowed) + ")");
    }

    /** {@code m[key]} as text, or null when absent; {@code required} turns absence into an error. */
    private static String str(Map<String, Object> m, String key, boolean required) {
        Object v = m.get(key);
        // JSON null and absence are treated alike.
        if (v == null) {
            if (required) throw new GalrizaException("missing \"" + key + "\"");
            return null;
        }
        if (v instanceof String s) return s;
        throw new GalrizaException("\"" + key + "\" must be text");
    }

    private static boolean bool(Map<String, Object> m, String key) {
        Object v = m.get(key);
        // Absent or null reads as false.
        if (v == null) return false;
        if (v instanceof Boolean b) return b;
        throw new GalrizaException("\"" + key + "\" must be true or false");
    }

    /** {@code m[key]} as a list of strings: one string alone, a JSON array of strings, or empty when absent. */
    private static List<String> strings(Map<String, Object> m, String key) {
        Object v = m.get(key);
        List<String> out = new ArrayList<>();
        // An absent key and an empty array both give an empty list.
        if (v == null) return out;
        if (v instanceof String s) { out.add(s); return out; }
        if (v instanceof List<?> l) {
            for (Object o : l) {
                if (o instanceof String s) out.add(s);
                else throw new GalrizaException("\"" + key + "\" must only contain text");
            }
            return out;
        }
        throw new GalrizaException("\"" + key + "\" must be text or a list of text");
    }

    /**
     * The body lines of a command or event: each {@code function} id ({@code ns:path},
     * optionally {@code #}-prefixed for a tag) becomes a {@code function} line, followed
     * by the {@code run} lines as written.
     */
    private static List<String> body(Map<String, Object> m, String what) {
        List<String> lines = new ArrayList<>();
        // Function lines come before run lines. The id is stripped, but a leading # stays in the
        // emitted line, so a tag call remains a tag call.
        for (String fn0 : strings(m, "function")) {
            String fn = fn0.strip();
            String id = fn.startsWith("#") ? fn.substring(1) : fn;
            if (Ids.namespace(id) == null)
                throw new GalrizaException("\"function\" must be a function id like \"galriza:my_function\" (namespace:path), or a list of them, got \"" + fn + "\"");
            lines.add("function " + fn);
        }
        lines.addAll(strings(m, "run"));
        // At least one line is required across function and run together.
        if (lines.isEmpty())
            throw new GalrizaException(what + " needs a \"function\": \"galriza:...\" (or \"run\": [\"command\", ...])");
        return lines;
    }

    /** One text as a double-quoted, escaped token. */
    private static String quote(String s) {
        // Backslashes are doubled before quotes are escaped. The reverse order would also double
        // the backslash added for each quote. Example: a"b\c becomes "a\"b\\c".
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static final Set<String> ARG_TYPES = Set.of(
            "text", "int", "number", "bool", "player", "selector", "greedy", "choice");

    /**
     * {@code commands/<file>.json}. Without a {@code "name"} the command takes the file name.
     */
    private void command(String ns, String rest, Map<String, Object> m, String file) {
        only(m, "a command file", "name", "aliases", "permission", "description",
                "arguments", "function", "run", "subcommands");
        // Without a name the last path segment is used: rest "admin/give" gives "give".
        String name = m.get("name") == null ? rest.substring(rest.lastIndexOf('/') + 1)
                : str(m, "name", true);
        if (!name.matches("[a-z0-9_-]+(:[a-z0-9_.-]+)?"))
            throw new GalrizaException("\"name\" must be lowercase: one word like give, or namespace:word like ocs:give (a-z, 0-9, _ - and . after the colon), got \"" + name + "\"");
        StringBuilder sb = new StringBuilder("#! command ").append(name).append('\n');
        List<String> aliases = strings(m, "aliases");
        for (String a : aliases)
            if (!a.matches("[A-Za-z0-9_.-]+"))
                throw new GalrizaException("alias \"" + a + "\" must be one word");
        if (!aliases.isEmpty()) sb.append("#! alias ").append(String.join(" ", aliases)).append('\n');
        String perm = str(m, "permission", false);
        if (perm != null && !perm.isBlank()) sb.append("#! permission ").append(perm.strip()).append('\n');
        String desc = str(m, "description", false);
        // Newlines become spaces so the description stays on its one header line.
        if (desc != null && !desc.isBlank()) sb.append("#! description ").append(desc.replace('\n', ' ')).append('\n');
        // Arguments: one #! arg line each, with type, optional flag, default,
        // inline suggestions and a named suggestion source.
        if (m.get("arguments") != null) {
            if (!(m.get("arguments") instanceof List<?> args))
                throw new GalrizaException("\"arguments\" must be a list like [{\"name\":\"target\",\"type\":\"player\"}]");
            for (Object a : args) {
                if (!(a instanceof Map<?, ?> am))
                    throw new GalrizaException("each argument must be an object like {\"name\":\"target\",\"type\":\"player\"}");
                @SuppressWarnings("unchecked") Map<String, Object> arg = (Map<String, Object>) am;
                only(arg, "an argument", "name", "type", "values", "optional", "default",
                        "suggestions", "suggest_from");
                String an = str(arg, "name", true);
                // Type defaults to text and is lowercased, so "Player" is accepted as player.
                String type = str(arg, "type", false) == null ? "text" : str(arg, "type", false).toLowerCase(Locale.ROOT);
                if (!ARG_TYPES.contains(type))
                    throw new GalrizaException("argument \"" + an + "\": unknown type \"" + type + "\" ("
                            + String.join(", ", new TreeSet<>(ARG_TYPES)) + ")");
                String typeText = type;
                if (type.equals("choice")) {
                    List<String> values = strings(arg, "values");
                    if (values.isEmpty())
                        throw new GalrizaException("argument \"" + an + "\": a choice needs \"values\": [\"a\", \"b\"]");
                    // Example: values ["red", "blue"] give "choice(red|blue)".
                    typeText = "choice(" + String.join("|", values) + ")";
                }
                sb.append("#! arg ").append(an).append(' ').append(typeText);
                if (bool(arg, "optional")) sb.append(" optional");
                String def = str(arg, "default", false);
                // The default is quoted so spaces and quotes survive on the header line.
                if (def != null) sb.append(" default ").append(quote(def));
                List<String> sug = strings(arg, "suggestions");
                if (!sug.isEmpty()) {
                    // | separates the joined suggestions inside the quoted token, so a suggestion
                    // holding one would split.
                    if (sug.stream().anyMatch(x -> x.isBlank() || x.contains("|")))
                        throw new GalrizaException("argument \"" + an + "\": suggestions must be non-empty words without |");
                    sb.append(" suggest ").append(quote(String.join("|", sug)));
                }
                String from = str(arg, "suggest_from", false);
                if (from != null && !from.isBlank()) {
                    if (!ArgSpec.SOURCES.contains(from))
                        throw new GalrizaException("argument \"" + an + "\": suggest_from must be one of "
                                + String.join(", ", ArgSpec.SOURCES));
                    sb.append(" from ").append(from);
                }
                sb.append('\n');
            }
        }
        if (m.get("subcommands") != null) {
            // Subcommands: a "sub" choice argument plus one branch per subcommand word.
            if (m.get("arguments") != null || m.get("function") != null || m.get("run") != null)
                throw new GalrizaException("a command with \"subcommands\" cannot also have \"arguments\", \"function\" or \"run\" (put them inside each subcommand)");
            if (!(m.get("subcommands") instanceof Map<?, ?> subs) || subs.isEmpty())
                throw new GalrizaException("\"subcommands\" must look like {\"nuke\": {\"function\": \"ocs:nuke\"}, \"stab\": {\"function\": \"ocs:stab\"}}");
            List<String> names = new ArrayList<>();
            StringBuilder code = new StringBuilder();
            for (Map.Entry<?, ?> e : subs.entrySet()) {
                String sn = String.valueOf(e.getKey());
                // The name is spliced between single quotes in the generated if expr; this pattern
                // keeps quotes and spaces out.
                if (!sn.matches("[A-Za-z0-9_.-]+"))
                    throw new GalrizaException("subcommand name \"" + sn + "\" must be one word of letters, digits, _ . -");
                if (!(e.getValue() instanceof Map<?, ?> sm))
                    throw new GalrizaException("subcommand \"" + sn + "\" must be an object like {\"function\": \"ocs:" + sn + "\"}");
                @SuppressWarnings("unchecked") Map<String, Object> sub = (Map<String, Object>) sm;
                only(sub, "subcommand \"" + sn + "\"", "function", "run");
                names.add(sn);
                // For "nuke" this emits if expr "arg.sub == 'nuke'" {, then the indented body and
                // a closing brace.
                code.append("if expr \"arg.sub == '").append(sn).append("'\" {\n");
                for (String line : body(sub, "subcommand \"" + sn + "\""))
                    code.append("  ").append(line).append('\n');
                code.append("}\n");
            }
            // The choice lists names in the object's iteration order. The optional greedy rest
            // argument takes whatever follows the subcommand word.
            sb.append("#! arg sub choice(").append(String.join("|", names)).append(")\n");
            sb.append("#! arg rest greedy optional\n");
            sb.append(code);
        } else {
            for (String line : body(m, "a command")) sb.append(line).append('\n');
        }
        // The "@command/" prefix keeps command scripts apart from function names in scripts.
        generated(file, "@command/" + key(ns, rest), sb.toString());
    }

    // ==================================================================
    // Event bindings: { "event": "PlayerInteractEvent[Action=RIGHT_CLICK_BLOCK]",
    //   "priority": "lowest", "function": "locks:gate" }
    // , OR "run": ["..."]. The bracket is a filter, not part of the event name:
    // with a bracket every body line is wrapped as
    // "execute if event[<event>] run <line>". Without one the line runs as written.
    // ==================================================================

    /**
     * {@code events/<file>.json}: binds a server event to functions or commands, with
     * optional {@code priority} and {@code ignore_cancelled}.
     */
    private void event(String ns, String rest, Map<String, Object> m, String file) {
        only(m, "an event file", "event", "function", "run", "priority", "ignore_cancelled", "ignoreCancelled");
        String event = str(m, "event", true).strip();
        // Everything before the first [ is the event class:
        // "PlayerInteractEvent[Action=RIGHT_CLICK_BLOCK]" gives "PlayerInteractEvent".
        String head = event.indexOf('[') < 0 ? event : event.substring(0, event.indexOf('['));
        if (Events.get(head) == null)
            throw new GalrizaException("unknown event \"" + head
                    + "\" (see /galriza events, or a class like EntityExplodeEvent)");
        StringBuilder sb = new StringBuilder();
        sb.append("#! event ").append(head).append('\n');
        String prio = str(m, "priority", false);
        if (prio != null) sb.append("#! priority ").append(prio).append('\n');
        // Either spelling turns the header on.
        if (bool(m, "ignore_cancelled") || bool(m, "ignoreCancelled")) sb.append("#! ignorecancelled\n");
        boolean filtered = event.indexOf('[') >= 0;
        // With a filter each line carries the full event text, e.g. "execute if
        // event[PlayerInteractEvent[Action=RIGHT_CLICK_BLOCK]] run function locks:gate".
        for (String line : body(m, "an event"))
            sb.append(filtered ? "execute if event[" + event + "] run " + line : line).append('\n');
        generated(file, "@event/" + key(ns, rest), sb.toString());
    }

    // ==================================================================
    // Function tags (tags/function/<name>.json): { "values": ["ns:fn", ...] }.
    // The tag compiles to a script that calls each value. The load and tick
    // tags of the galriza and minecraft namespaces also get a #! load or
    // #! tick 1t header.
    // ==================================================================
    private void tag(String key, List<Object> values, String file) {
        String name = key.indexOf(':') >= 0 ? key.substring(key.indexOf(':') + 1) : key;
        // A key without a colon counts as namespace galriza.
        String ns = key.indexOf(':') >= 0 ? key.substring(0, key.indexOf(':')) : "galriza";
        StringBuilder sb = new StringBuilder();
        // Only galriza and minecraft load/tick tags get a startup header; ocs:load is an ordinary
        // tag.
        boolean startup = ns.equals("galriza") || ns.equals("minecraft");
        if (startup && name.equals("load")) sb.append("#! load\n");
        if (startup && name.equals("tick")) sb.append("#! tick 1t\n");
        for (Object v : values) {
            // A value is a string id or an object with a string "id"; anything else is an error.
            String id = v instanceof Map<?, ?> vm && vm.get("id") instanceof String s ? s
                    : v instanceof String s1 ? s1 : null;
            if (id == null || Ids.namespace(id) == null)
                throw new GalrizaException("each value must be a function id like \"galriza:my_function\" (or #namespace:tag)");
            sb.append("function ").append(id).append('\n');
        }
        // "@tag/" + key is the exact name checkReferences looks up for #ns:tag references.
        generated(file, "@tag/" + key, sb.toString());
    }

    private void gui(String ns, String rest, Map<String, Object> m, String file) {
        String id = ns + ":" + rest;
        GuiSpec g = PackGui.build(id, m);
        guis.put(id, g);
        // The same GuiSpec object goes under both names, which menuCount relies on.
        if (ns.equals("galriza")) guis.put(rest, g); // short name for the galriza namespace
        // Click actions join the reference check like function text.
        for (GuiSpec.Slot s : g.slots.values()) collectActions(key(ns, rest), file, s);
    }

    private void collectActions(String key, String file, GuiSpec.Slot s) {
        for (String a : s.actions.values()) {
            // Every new entry grows sources, so the current size works as a counter that keeps one
            // slot's action names distinct.
            String name = "@gui-action/" + key + "/" + sources.size();
            sources.put(name, a); // the reference check sees every action's text
            paths.put(name, file);
        }
    }

    private void recipe(String ns, String rest, Map<String, Object> m) {
        // The recipe key is rest alone for galriza and "ns/rest" otherwise, lowercased: ocs with
        // "Ruby_Sword" gives "ocs/ruby_sword".
        recipes.add(RecipeJson.parse((ns.equals("galriza") ? rest : ns + "/" + rest).toLowerCase(java.util.Locale.ROOT), m));
    }

    /** The keys an item file may hold. */
    private static final Set<String> ITEM_KEYS = Set.of("base", "name", "color", "bold",
            "lore", "lore_color", "model", "unbreakable", "glow", "components");

    /**
     * {@code items/<file>.json}: an item definition, registered under the id of
     * {@code <ns>:<file>}.
     */
    private void item(String ns, String rest, Map<String, Object> m) {
        only(m, "an item file", ITEM_KEYS.toArray(new String[0]));
        String id = Ids.id(Ids.key(ns + ":" + rest));
        items.put(id, Items.build(id, m));
    }

    /**
     * {@code permissions/<file>.json} ({@code {"name": "ns.*",
     * "description": "...", "default": "op", "children": ["ns.x"] or
     * {"ns.x": true}}}). {@code name} defaults to the file path with dots.
     */
    private void permission(String rest, Map<String, Object> m) {
        only(m, "a permission file", "name", "description", "default", "children");
        // Without a name the path becomes dotted: "admin/kick" gives "admin.kick".
        String name = m.get("name") == null ? rest.replace('/', '.') : str(m, "name", true);
        if (!name.matches("[A-Za-z0-9_.*-]+"))
            throw new GalrizaException("permission \"name\" must be letters, digits and . _ - * (got \"" + name + "\")");
        // Absent means op; a given value is lowercased before the check.
        String def = str(m, "default", false) == null ? "op" : str(m, "default", false).toLowerCase(java.util.Locale.ROOT);
        if (!java.util.List.of("true", "false", "op", "not_op").contains(def))
            throw new GalrizaException("\"default\" must be true, false, op or not_op");
        Map<String, Boolean> children = new java.util.LinkedHashMap<>();
        // In object form any value other than false, null or text included, grants the child. In
        // list form every entry is granted, non-text entries under their string form.
        if (m.get("children") != null) {
            if (m.get("children") instanceof Map<?, ?> cm)
                for (var e : cm.entrySet())
                    children.put(String.valueOf(e.getKey()), !Boolean.FALSE.equals(e.getValue()));
            else if (m.get("children") instanceof java.util.List<?> cl)
                for (Object o : cl) children.put(String.valueOf(o), true);
            else throw new GalrizaException("\"children\" must be a list of permission names or an object like {\"a.b\": true}");
        }
        String desc = str(m, "description", false);
        permissions.add(new PermissionDef(name, desc == null ? "" : desc, def, children));
    }

    /**
     * {@code worlds/<file>.json} ({@code {"name": "world", "env": "normal",
     * "seed": 1}}). {@code name} defaults to the file path; {@code env} (or
     * {@code type}) is one of normal/nether/end/flat/large_biomes/amplified.
     */
    private void world(String rest, Map<String, Object> m) {
        only(m, "a world file", "name", "env", "type", "seed");
        String name = m.get("name") == null ? rest : str(m, "name", true);
        // Any "..", even inside a segment like "a..b", is rejected.
        if (!name.matches("[A-Za-z0-9_\\-./]+") || name.contains(".."))
            throw new GalrizaException("bad world name '" + name + "'");
        // env wins over type; with neither the world is normal.
        String env = str(m, "env", false) != null ? str(m, "env", false)
                : str(m, "type", false) != null ? str(m, "type", false) : "normal";
        env = env.toLowerCase(java.util.Locale.ROOT);
        // the_end is accepted as another name for end.
        if (env.equals("the_end")) env = "end";
        if (!java.util.List.of("normal", "nether", "end", "flat", "large_biomes", "amplified").contains(env))
            throw new GalrizaException("\"env\" must be normal, nether, end, flat, large_biomes or amplified");
        Long seed = null;
        if (m.get("seed") != null) {
            if (!(m.get("seed") instanceof Number n)) throw new GalrizaException("\"seed\" must be a number");
            // longValue truncates a fractional seed: 1.9 becomes 1.
            seed = n.longValue();
        }
        worlds.add(new WorldDef(name, env, seed));
    }

    // —— internal `namespace:name` references must resolve within the pack ——

    /** "function ns:name", "function #ns:tag", "schedule function ns:name", "schedule clear ns:name". */
    private static final Pattern REF = Pattern.compile("(?:^|\\s)(?:function|schedule\\s+function|schedule\\s+clear)\\s+(#?)([a-z0-9_.-]+):([A-Za-z0-9_./-]+)");

    /**
     * Every function or function-tag reference into a namespace the pack declares
     * must resolve to a registered script; otherwise it is reported with file and line.
     * References into other namespaces are left alone.
     */
    private void checkReferences() {
        for (Map.Entry<String, String> e : sources.entrySet()) {
            // The -1 limit keeps trailing empty lines, so i + 1 stays the line number within the
            // text.
            String[] lines = e.getValue().split("\\R", -1);
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i];
                if (line.strip().startsWith("#") || line.contains("$(")) continue; // comments + macro lines are not checked
                Matcher m = REF.matcher(line);
                while (m.find()) {
                    // Only declared namespaces are checked; a reference into any other namespace
                    // passes without a lookup.
                    if (!namespaces.contains(m.group(2))) continue;
                    boolean tag = !m.group(1).isEmpty();
                    String key = Ids.key(m.group(2) + ":" + m.group(3));
                    // Tag references look up the "@tag/" name that tag() registers under; function
                    // references look up the plain key.
                    boolean ok = scripts.containsKey(tag ? "@tag/" + key : key);
                    if (!ok) errors.add(where(e.getKey()) + ":" + (i + 1) + ": unknown "
                            + (tag ? "function tag #" : "function ") + m.group(2) + ":" + m.group(3)
                            + (tag ? " (no tags/function/" + m.group(3) + ".json in namespace " + m.group(2) + ")"
                                   : " (no file function/" + m.group(3) + ".mcfunction in namespace " + m.group(2) + ")"));
                }
            }
        }
    }

    /** The file a script came from, for error messages. */
    private String where(String name) { return paths.getOrDefault(name, name); }

}
