/*
 * Carries out data commands, if data conditions, macros, store and function with storage over
 * galriza: compounds held by the runner's vars. Every entry point turns a reference into a
 * compound through compound, which checks the prefix and maps an optional [owner] to an entity
 * key. It then walks an NBT path, split by steps, with get, set or remove. Reads pass create=false
 * and see a missing compound as empty; writes pass true, and each successful change ends with
 * r.vars.touch().
 */
package dev.galriza.script;

import dev.galriza.lang.GalrizaException;
import dev.galriza.lang.Nbt;
import dev.galriza.lang.Ops;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The {@code galriza:} storage on {@link dev.galriza.lang.Vars#storage}: compounds for the whole server
 * ({@code galriza:stats}) or owned per entity ({@code galriza:stats[player]}, the executing entity; or
 * {@code galriza:stats[<target>]}). Paths are NBT paths: {@code a.b}, {@code list[0]}, {@code "a key".b}.
 */
final class Data {

    /**
     * The runner supplies interpolation, target lookup, the host that receives replies and the
     * vars that hold storage.
     */
    private final Runner r;

    Data(Runner runner) {
        this.r = runner;
    }

    /** Whether a storage reference names an owner: {@code galriza:stats[player] kills}. */
    static boolean isScoped(String ref) {
        // Only the first word counts, and its [ must come after at least one character, so
        // galriza:stats[player] kills is scoped while galriza:stats kills is not.
        String first = ref.strip().split("\\s+", 2)[0];
        return first.indexOf('[') > 0;
    }

    /**
     * {@code data get|merge|modify|remove storage galriza:<id> ...}; returns the command's result: the value
     * read (times the scale), or 1 for a change.
     */
    long run(String rest, Frame f) {
        // The whole rest is interpolated before splitting, so one macro may expand into several
        // tokens.
        List<String> t = Tokenizer.split(r.interp(rest, f));
        String usage = "usage: data get|merge|modify|remove storage galriza:<name> ...";
        if (t.size() < 3 || !t.get(1).equals("storage")) throw new GalrizaException(usage);
        String ref = t.get(2);
        switch (t.get(0)) {
            case "get" -> {
                Map<String, Object> c = compound(ref, f, false);
                // Without a path the whole compound is the value, so even an empty compound counts
                // as found.
                Object v = t.size() > 3 ? get(c, t.get(3)) : c;
                if (v == null) throw new GalrizaException("found no value at " + (t.size() > 3 ? t.get(3) : ref));
                // Example: a value 2.7 with scale 10 returns floor(27.0) = 27, and -2.5 with scale
                // 1 returns -3.
                double scale = t.size() > 4 ? Ops.toDouble(t.get(4)) : 1;
                r.host.tell(f.sender, "Storage " + ref + (t.size() > 3 ? " at " + t.get(3) : "") + ": " + Nbt.snbt(v));
                // A value that is not a number gives a size instead: a string its length, a list
                // or compound its entry count, a boolean 1 or 0.
                return switch (v) {
                    case Number n -> (long) Math.floor(n.doubleValue() * scale);
                    case String s -> s.length();
                    case List<?> l -> l.size();
                    case Map<?, ?> m -> m.size();
                    case Boolean b -> b ? 1 : 0;
                    default -> 1;
                };
            }
            case "merge" -> {
                if (t.size() < 4) throw new GalrizaException("usage: data merge storage galriza:<name> {...}");
                // Every token after the reference is joined again and parsed as SNBT, so a
                // compound holding spaces survives tokenizing.
                merge(compound(ref, f, true), Ops.asMap(Nbt.parse(Tokenizer.join(t, 3))));
            }
            case "remove" -> {
                if (t.size() != 4) throw new GalrizaException("usage: data remove storage galriza:<name> <path>");
                // A remove that finds nothing returns 0 and skips touch.
                if (!remove(compound(ref, f, true), t.get(3))) return 0;
            }
            case "modify" -> modify(t, f);
            default -> throw new GalrizaException(usage);
        }
        // Reached after merge, after a remove that found its value and after modify; get returns
        // before this point.
        r.vars.touch();
        return 1;
    }

    /**
     * {@code modify storage <ref> <path> set|merge|append|prepend|insert <i> value <snbt>} or
     * {@code ... from storage galriza:<name> [path]}.
     */
    private void modify(List<String> t, Frame f) {
        String usage = "usage: data modify storage galriza:<name> <path> set|merge|append|prepend|insert <index> "
            + "value <value> | from storage galriza:<name> [path]";
        if (t.size() < 6) throw new GalrizaException(usage);
        String path = t.get(3), op = t.get(4);
        // insert takes an index before the source, moving value or from one place later: in
        // "insert 2 value 5" the index is token 5 and value is token 6.
        int at = op.equals("insert") ? 6 : 5;
        if (t.size() <= at) throw new GalrizaException(usage);
        Object value;
        if (t.get(at).equals("value") && t.size() > at + 1) {
            value = Nbt.parse(Tokenizer.join(t, at + 1));
        } else if (t.get(at).equals("from") && t.size() > at + 2 && t.get(at + 1).equals("storage")) {
            Map<String, Object> src = compound(t.get(at + 2), f, false);
            value = t.size() > at + 3 ? get(src, t.get(at + 3)) : src;
            if (value == null) throw new GalrizaException("found no value to copy from " + t.get(at + 2));
            // The copy keeps later changes to the destination from reaching the compound it was
            // read from.
            value = Nbt.copy(value);
        } else throw new GalrizaException(usage);
        // The destination is resolved only after the value, so a failing source never creates an
        // empty compound.
        Map<String, Object> c = compound(t.get(2), f, true);
        switch (op) {
            case "set" -> set(c, path, value);
            case "merge" -> {
                Object cur = get(c, path);
                // An existing compound is merged key by key; anything else at the path, or nothing
                // at all, is replaced by the value.
                if (cur instanceof Map<?, ?> m) merge(Ops.asMap(m), Ops.asMap(value));
                else set(c, path, value);
            }
            case "append", "prepend", "insert" -> {
                Object cur = get(c, path);
                // A missing list is created and stored at the path first, so the add below lands
                // in storage.
                List<Object> list = cur == null ? new ArrayList<>() : Ops.asList(cur);
                if (cur == null) set(c, path, list);
                int i = op.equals("append") ? list.size() : op.equals("prepend") ? 0 : Ops.toInt(t.get(5));
                // Negative indexes count from the end with room for one past it: on a list of 3,
                // -1 becomes 3, an append, and -4 becomes 0.
                if (i < 0) i += list.size() + 1;
                if (i < 0 || i > list.size()) throw new GalrizaException("insert index " + t.get(5) + " is out of range");
                list.add(i, value);
            }
            default -> throw new GalrizaException(usage);
        }
    }

    /** Whether {@code <ref> <path>} holds a value (the {@code if data storage} condition). */
    boolean exists(String arg, Frame f) {
        // Without a path the condition tests whether the compound has any entries.
        String[] p = Runner.splitFirst(r.interp(arg, f));
        Map<String, Object> c = compound(p[0], f, false);
        return p[1].isEmpty() ? !c.isEmpty() : get(c, p[1]) != null;
    }

    /** {@code $(galriza:stats[player] kills)}: the text of the value. */
    String macro(String inside, Frame f) {
        String[] p = Runner.splitFirst(inside);
        Map<String, Object> c = compound(p[0], f, false);
        Object v = p[1].isEmpty() ? c : get(c, p[1]);
        if (v == null) throw new GalrizaException("macro $(" + inside + ") has no value");
        // Compounds and lists print as SNBT; other values go through Ops.str.
        return v instanceof Map || v instanceof List ? Nbt.snbt(v) : Ops.str(v);
    }

    /** {@code execute store result|success storage <ref> <path> <type> <scale>}: writes the command's value. */
    void store(Frame f, String ref, String path, String type, String scale, long value) {
        // Example: value 7 with scale 0.5 gives 3.5, stored as 3 for the whole-number types and as
        // 3.5 for float or double.
        double v = value * Ops.toDouble(r.interp(scale, f));
        Object out = switch (type) {
            case "byte", "short", "int", "long" -> (long) v;
            case "float", "double" -> v;
            default -> throw new GalrizaException("store type must be byte, short, int, long, float or double");
        };
        set(compound(ref, f, true), r.interp(path, f), out);
        r.vars.touch();
    }

    /** {@code function … with storage <ref> [path]}: the compound's entries as named arguments. */
    Map<String, Object> asNamed(String ref, String path, Frame f) {
        Map<String, Object> c = compound(ref, f, false);
        Object v = path.isEmpty() ? c : get(c, path);
        if (!(v instanceof Map<?, ?> m)) throw new GalrizaException("function ... with storage " + ref
            + (path.isEmpty() ? "" : " " + path) + ": not a compound");
        return Ops.asMap(Nbt.copy(m));
    }

    /** The compound a reference names; without {@code create} a missing one reads as empty. */
    private Map<String, Object> compound(String ref, Frame f, boolean create) {
        String[] head = Bracket.head(ref);
        // Refuses both a missing prefix and a bare galriza: with no name after it.
        if (!head[0].startsWith("galriza:") || head[0].length() == "galriza:".length())
            throw new GalrizaException("expected a galriza: storage like galriza:stats, got '" + ref + "'");
        // The owner word is stripped, so galriza:stats[ player ] is the same as
        // galriza:stats[player].
        String owner = head[1] == null ? null : owner(head[1].strip(), ref, f);
        Map<String, Object> c = r.vars.storage(head[0].substring("galriza:".length()), owner, create);
        // When nothing exists and create is false, a new map that is not stored is returned, so a
        // reader sees an empty compound.
        return c == null ? new LinkedHashMap<>() : c;
    }

    /** The owner key of {@code [player]}: the executing entity, or the first target the word names. */
    private String owner(String scope, String ref, Frame f) {
        Object who;
        // player, self and @s all mean the executing entity; any other word is resolved as
        // targets, and only the first of them is used.
        if (scope.equals("player") || scope.equals("self") || scope.equals("@s")) who = f.self;
        else {
            List<Object> targets = r.targets(scope, f);
            who = targets.isEmpty() ? null : targets.get(0);
        }
        if (who == null || !Adapters.isEntity(who))
            throw new GalrizaException(ref + " needs an entity to own it, and there is none here");
        return Adapters.text(who);
    }

    // -- NBT paths ---------------------------------------------------------------------------------

    /** A path as its steps: String keys and Integer indexes. */
    private static List<Object> steps(String path) {
        // Example: a.list[2]."b c" gives a, list, 2 and b c; leading or doubled dots are skipped.
        List<Object> out = new ArrayList<>();
        int i = 0, n = path.length();
        while (i < n) {
            char c = path.charAt(i);
            if (c == '.') { i++; continue; }
            if (c == '[') {
                int close = Tokenizer.close(path, i);
                try {
                    out.add(Integer.parseInt(path.substring(i + 1, close).strip()));
                } catch (NumberFormatException e) {
                    // An index must be an integer, so list[x] and list[] fail.
                    throw new GalrizaException("bad index in path '" + path + "'");
                }
                i = close + 1;
            } else if (c == '"' || c == '\'') {
                int close = Tokenizer.close(path, i);
                out.add(Tokenizer.unquote(path.substring(i, close + 1)));
                i = close + 1;
            } else {
                // A plain key runs to the next dot or bracket, and quotes inside it have no
                // special meaning.
                int j = i;
                while (j < n && path.charAt(j) != '.' && path.charAt(j) != '[') j++;
                out.add(path.substring(i, j));
                i = j;
            }
        }
        if (out.isEmpty()) throw new GalrizaException("empty path");
        return out;
    }

    private static Object step(Object cur, Object key) {
        if (key instanceof Integer i && cur instanceof List<?> l) {
            int k = index(i, l.size());
            // A step of the wrong kind, such as an index on a compound, reads as null rather than
            // failing.
            return k < 0 ? null : l.get(k);
        }
        return key instanceof String s && cur instanceof Map<?, ?> m ? m.get(s) : null;
    }

    private static Object get(Map<String, Object> root, String path) {
        Object cur = root;
        for (Object key : steps(path)) {
            cur = step(cur, key);
            if (cur == null) return null;
        }
        return cur;
    }

    private static void set(Map<String, Object> root, String path, Object value) {
        List<Object> steps = steps(path);
        Object cur = root;
        // Every step but the last is walked, and a missing string key gets a new compound: setting
        // a.b.c on an empty root creates a and b, while a missing list index throws.
        for (int i = 0; i < steps.size() - 1; i++) {
            Object next = step(cur, steps.get(i));
            if (next == null) {
                if (!(steps.get(i) instanceof String k) || !(cur instanceof Map<?, ?>))
                    throw new GalrizaException("no value at " + path);
                next = new LinkedHashMap<String, Object>();
                Ops.asMap(cur).put(k, next);
            }
            cur = next;
        }
        Object last = steps.get(steps.size() - 1);
        // A list element can only be replaced, never added, so an index one past the end fails.
        if (last instanceof String k && cur instanceof Map<?, ?>) Ops.asMap(cur).put(k, value);
        else if (last instanceof Integer i && cur instanceof List<?> l && index(i, l.size()) >= 0)
            Ops.asList(cur).set(index(i, l.size()), value);
        else throw new GalrizaException("cannot set " + path);
    }

    private static boolean remove(Map<String, Object> root, String path) {
        List<Object> steps = steps(path);
        Object cur = root;
        // The walk stops once a step is missing, and the checks below then return false.
        for (int i = 0; i < steps.size() - 1 && cur != null; i++) cur = step(cur, steps.get(i));
        Object last = steps.get(steps.size() - 1);
        if (cur instanceof Map<?, ?> m && last instanceof String k) return m.remove(k) != null;
        if (cur instanceof List<?> l && last instanceof Integer i && index(i, l.size()) >= 0) {
            l.remove(index(i, l.size()));
            return true;
        }
        return false;
    }

    /** A list index, negatives counting from the end; -1 when out of range. */
    private static int index(int i, int size) {
        // Example: with size 3, -1 gives 2, while 3 and -4 give -1.
        int k = i < 0 ? i + size : i;
        return k >= 0 && k < size ? k : -1;
    }

    /** NBT merge: compounds merge key by key, anything else is replaced. */
    private static void merge(Map<String, Object> into, Map<String, Object> from) {
        for (Map.Entry<String, Object> e : from.entrySet()) {
            // Only two compounds merge recursively; anything else, a list included, replaces the
            // old value outright.
            if (into.get(e.getKey()) instanceof Map<?, ?> a && e.getValue() instanceof Map<?, ?> b)
                merge(Ops.asMap(a), Ops.asMap(b));
            else into.put(e.getKey(), Nbt.copy(e.getValue()));
        }
    }
}
