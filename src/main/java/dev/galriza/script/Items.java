package dev.galriza.script;

import dev.galriza.lang.Nbt;
import dev.galriza.lang.GalrizaException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The active item set: id → the SNBT a `give @s galriza:x` resolves to. Commands
 * that give or place a mod item by its id are rewritten to the full stack —
 * see {@link #rewrite}.
 *
 * <p>Items are built from data components only.
 */
public final class Items {
    /** id → stacked-components SNBT. */
    private static final Map<String, String> STACKS = new ConcurrentHashMap<>();

    /** where the `item` argument sits in a `give <targets> <item>` command. */
    private static final Pattern GIVE = Pattern.compile(
        "^(\\s*/?give\\s+\\S+\\s+)([a-z0-9_.-]+:[a-z0-9_./-]+)(?=\\s|\\[|$)");
    /** the ` with <id>` part of `item (replace|modify) … with <id>`. */
    private static final Pattern WITH = Pattern.compile(
        "(\\bitem\\s+(?:replace|modify)\\b.*?\\swith\\s+)([a-z0-9_.-]+:[a-z0-9_./-]+)(?=\\s|\\[|$)");

    private Items() {}

    /** Drop all items. */
    public static void clear() { STACKS.clear(); }

    /** Replace the whole set. */
    static void set(Map<String, String> stacks) {
        STACKS.clear();
        STACKS.putAll(stacks);
    }

    public static boolean has(String id) { return STACKS.containsKey(id); }

    public static String stack(String id) { return STACKS.get(id); }

    /** The registered ids, sorted. */
    public static Set<String> ids() { return new TreeSet<>(STACKS.keySet()); }

    /**
     * Replace a mod item id with its stack: either a bare id, or the item
     * argument of a give or item replace/modify … with command.
     */
    static String rewrite(String text) {
        // Without a colon the text can hold no namespaced id, so it is returned untouched.
        if (STACKS.isEmpty() || text.indexOf(':') < 0) return text;
        String t = text.strip();
        if (t.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            // An unknown id returns the original text, surrounding whitespace included, not the
            // stripped form.
            return STACKS.getOrDefault(t, text);
        }
        String out = text;
        // Each pattern replaces at most its first match, applied in order to the already-rewritten
        // text. GIVE only matches at the start.
        for (Pattern p : List.of(GIVE, WITH)) {
            Matcher m = p.matcher(out);
            // Only registered ids are replaced, and vanilla ids are left as written.
            if (m.find() && STACKS.containsKey(m.group(2))) {
                out = out.substring(0, m.start(2)) + STACKS.get(m.group(2))
                    + out.substring(m.end(2));
            }
        }
        return out;
    }

    /** Build the stacked-components SNBT for one item map. name/lore/model/unbreakable/glow
     *  are shorthands; entries of "components" pass through as component keys,
     *  leading-! removals included. */
    static String build(String id, Map<String, Object> m) {
        Object base = m.get("base");
        // A missing, non-string or blank base is rejected. It is stripped when written below.
        if (!(base instanceof String b) || b.isBlank()) {
            throw new GalrizaException("an item needs \"base\": \"minecraft:diamond_sword\"");
        }
        Map<String, Object> comps = new LinkedHashMap<>();
        // Names are styled from the item map itself, so its "color" and "bold" keys apply.
        if (m.get("name") != null) comps.put("minecraft:custom_name", text(m.get("name"), m, "name"));
        if (m.get("lore") != null) {
            if (!(m.get("lore") instanceof List<?> lines))
                throw new GalrizaException("\"lore\" must be a list of lines");
            List<Object> out = new ArrayList<>();
            // Lore lines get only a color (lore_color, default gray) and are never bold.
            for (Object l : lines) out.add(text(l, Map.of("color", m.getOrDefault("lore_color", "gray")), "lore"));
            comps.put("minecraft:lore", out);
        }
        if (m.get("model") != null) {
            Map<String, Object> cmd = new LinkedHashMap<>();
            // The model goes out as a one-string list, and a number 5 becomes "5".
            cmd.put("strings", new ArrayList<>(List.of(String.valueOf(m.get("model")))));
            comps.put("minecraft:custom_model_data", cmd);
        }
        // Only a Boolean true counts, and the string "true" is ignored.
        if (Boolean.TRUE.equals(m.get("unbreakable"))) comps.put("minecraft:unbreakable", new LinkedHashMap<>());
        if (Boolean.TRUE.equals(m.get("glow"))) comps.put("minecraft:enchantment_glint_override", true);
        Map<String, Object> custom = new LinkedHashMap<>(); // user custom_data plus the item marker
        if (m.get("components") != null) {
            if (!(m.get("components") instanceof Map<?, ?> extra))
                throw new GalrizaException("\"components\" must be an object");
            for (var e : extra.entrySet()) {
                String k = String.valueOf(e.getKey());
                // User custom_data is merged into the marker map instead of replacing it. A
                // non-map value is dropped.
                if (k.equals("minecraft:custom_data") || k.equals("custom_data")) {
                    if (e.getValue() instanceof Map<?, ?> cd)
                        cd.forEach((kk, vv) -> custom.put(String.valueOf(kk), vv));
                } else comps.put(k, e.getValue());
            }
        }
        // Put last so it overrides any user key of the same name.
        custom.put("galriza_item", id);
        // All custom_data keys are diverted above, so this entry is always written last.
        comps.put("minecraft:custom_data", custom);
        StringBuilder sb = new StringBuilder(b.strip()).append('[');
        boolean first = true;
        for (var e : comps.entrySet()) {
            if (!first) sb.append(',');
            first = false;
            // A key starting with ! is written bare as a removal, and its value is ignored.
            sb.append(e.getKey().startsWith("!") ? e.getKey() : e.getKey() + "=" + Nbt.snbt(e.getValue()));
        }
        return FixUps.apply(sb.append(']').toString());
    }

    /** A text field: a component map passes verbatim, a plain string gets the
     *  style's color (and bold, for names). */
    private static Object text(Object v, Map<String, Object> style, String what) {
        // Component maps keep their own styling, with no italic override.
        if (v instanceof Map<?, ?> mm) return mm;
        if (v instanceof String s) {
            Map<String, Object> c = new LinkedHashMap<>();
            c.put("text", s);
            c.put("italic", false); // override vanilla's italic default
            if (style.get("color") instanceof String col && !col.isBlank()) c.put("color", col);
            if (what.equals("name") && Boolean.TRUE.equals(style.get("bold"))) c.put("bold", true);
            return c;
        }
        throw new GalrizaException("\"" + what + "\" must be text or a text component object");
    }
}
