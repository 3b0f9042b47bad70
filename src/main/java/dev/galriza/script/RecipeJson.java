/*
 * Validates a recipe JSON object by its type and returns a Pack.Recipe whose register call hands
 * the checked values to the matching Host method. parse first reads the type, with an optional
 * minecraft: prefix, and the result text and count. It then reads the fields for that type,
 * turning each ingredient into a string through ingredient(). All checking happens in parse;
 * register only forwards the values captured there.
 */
package dev.galriza.script;

import dev.galriza.lang.GalrizaException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Reads a recipe JSON object into a Pack.Recipe that registers it with the host. */
final class RecipeJson {
    private RecipeJson() {}

    private static GalrizaException bad(String m) { return new GalrizaException(m); }

    /** An ingredient as item/tag names: a plain name or a tag passes through, a list becomes
     * several alternative choices joined together, and the {id, components} form is written as
     * an item name. An empty list is not an ingredient, so it is an error rather than "nothing". */
    private static String ingredient(Object v, String what) {
        // Only plain strings are stripped and passed through FixUps.apply. Names read from an
        // "item" or "tag" field are returned as written.
        if (v instanceof String s) return FixUps.apply(s.strip());
        if (v instanceof List<?> l) {
            if (l.isEmpty()) throw bad(what + ": an empty list of ingredients");
            List<String> parts = new ArrayList<>();
            for (Object o : l) parts.add(ingredient(o, what));
            // Nested lists flatten into one string, so ingredients a, b and c become "a|b|c".
            return String.join("|", parts);
        }
        if (v instanceof Map<?, ?> m) {
            // The keys are tried in a fixed order: "item", then "tag", then "id". The {id,
            // components} form passes the whole map to itemText.
            if (m.get("item") instanceof String s) return s;
            if (m.get("tag") instanceof String s) return "#" + s;
            if (m.get("id") instanceof String) return TextJson.itemText(m, what);
        }
        throw bad(what + ": an ingredient is an item id like \"minecraft:stick\","
            + " a tag like \"#minecraft:planks\", or a list of those");
    }

    private static String resultText(Object v) {
        // Because parse calls this before resultCount, resultCount never receives null from parse.
        if (v == null) throw bad("missing \"result\"");
        return TextJson.itemText(v, "result");
    }

    private static int resultCount(Object v) {
        int c = TextJson.count(v);
        // Bounds are inclusive: 1 and 99 pass, while 0 and 100 fail.
        if (c < 1 || c > 99) throw bad("the result count must be 1 to 99");
        return c;
    }

    /** Turns one whole recipe file into the Pack.Recipe entry it becomes, reading
     * its fields according to the recipe type. */
    static Pack.Recipe parse(String key, Map<String, Object> m) {
        Object t = m.get("type");
        if (!(t instanceof String ts))
            throw bad("missing \"type\" (like \"minecraft:crafting_shaped\")");
        // Only a leading "minecraft:" is removed; other namespaces fall to the unsupported-type
        // error.
        String type = ts.startsWith("minecraft:") ? ts.substring("minecraft:".length()) : ts;
        // The result is read before the type switch, so a missing result is reported even for an
        // unsupported type.
        String result = resultText(m.get("result"));
        int count = resultCount(m.get("result"));
        switch (type) {
            case "crafting_shaped" -> {
                if (!(m.get("pattern") instanceof List<?> pl) || pl.isEmpty() || pl.size() > 3)
                    throw bad("\"pattern\" must be a list of 1 to 3 rows like [\"AA\", \" B\"]");
                if (!(m.get("key") instanceof Map<?, ?> km))
                    throw bad("\"key\" must say what each letter is: {\"A\": \"minecraft:stick\"}");
                List<String> rows = new ArrayList<>();
                for (Object r : pl) {
                    // Every row must match the length of the first, so ["AA", "A"] is refused.
                    if (!(r instanceof String row) || row.isEmpty() || row.length() > 3
                            || (!rows.isEmpty() && row.length() != rows.get(0).length()))
                        throw bad("pattern rows must be 1 to 3 characters and all the same length");
                    rows.add(row);
                }
                // Insertion order keeps the key letters in the order the file gives them.
                Map<Character, String> map = new LinkedHashMap<>();
                for (var e : km.entrySet()) {
                    String k = String.valueOf(e.getKey());
                    // A space is refused as a key because it marks an empty cell in the pattern.
                    if (k.length() != 1 || k.equals(" "))
                        throw bad("each key must be a single letter (not a space), got \"" + k + "\"");
                    map.put(k.charAt(0), ingredient(e.getValue(), "key \"" + k + "\""));
                }
                // Only letters used in the pattern are checked here. Extra letters in "key" that
                // the pattern never uses are accepted.
                for (String row : rows) for (char c : row.toCharArray())
                    if (c != ' ' && !map.containsKey(c))
                        throw bad("the pattern uses '" + c + "' but \"key\" has no \"" + c + "\"");
                return new Pack.Recipe() {
                    @Override public String key() { return key; }
                    @Override public void register(Host host) {
                        host.recipeShaped(key, result, count, rows, map);
                    }
                };
            }
            case "crafting_shapeless" -> {
                if (!(m.get("ingredients") instanceof List<?> il) || il.isEmpty() || il.size() > 9)
                    throw bad("\"ingredients\" must be a list of 1 to 9 items");
                List<String> items = new ArrayList<>();
                for (Object o : il) items.add(ingredient(o, "ingredient"));
                return new Pack.Recipe() {
                    @Override public String key() { return key; }
                    @Override public void register(Host host) {
                        host.recipeShapeless(key, result, count, items);
                    }
                };
            }
            case "smelting", "blasting", "smoking", "campfire_cooking" -> {
                String in = ingredient(m.get("ingredient"), "ingredient");
                // Missing or non-numeric values fall back to 0.1 experience. Cooking time is
                // truncated by intValue.
                float xp = m.get("experience") instanceof Number n ? n.floatValue() : 0.1f;
                // For example, "blasting" with no "cookingtime" gets 100 ticks, and "smelting"
                // gets 200.
                int ticks = m.get("cookingtime") instanceof Number n ? n.intValue()
                    : switch (type) {
                        case "blasting", "smoking" -> 100;
                        case "campfire_cooking" -> 600;
                        default -> 200;
                    };
                // Host receives "campfire" for campfire_cooking and the type name unchanged for
                // the others.
                String kind = type.equals("campfire_cooking") ? "campfire" : type;
                return new Pack.Recipe() {
                    @Override public String key() { return key; }
                    @Override public void register(Host host) {
                        host.recipeCooking(kind, key, result, count, in, xp, ticks);
                    }
                };
            }
            case "stonecutting" -> {
                String in = ingredient(m.get("ingredient"), "ingredient");
                return new Pack.Recipe() {
                    @Override public String key() { return key; }
                    @Override public void register(Host host) {
                        host.recipeStonecutting(key, result, count, in);
                    }
                };
            }
            case "smithing_transform" -> {
                String template = ingredient(m.get("template"), "template");
                String base = ingredient(m.get("base"), "base");
                String addition = ingredient(m.get("addition"), "addition");
                return new Pack.Recipe() {
                    @Override public String key() { return key; }
                    @Override public void register(Host host) {
                        host.recipeSmithing(key, result, count, template, base, addition);
                    }
                };
            }
            // The error quotes the type as written, prefix included.
            default -> throw bad("recipe type \"" + ts + "\" is not supported (crafting_shaped,"
                + " crafting_shapeless, smelting, blasting, smoking, campfire_cooking,"
                + " stonecutting, smithing_transform)");
        }
    }

    /** The supported recipe type names, without the minecraft: prefix. */
    static final Set<String> TYPES = Set.of("crafting_shaped", "crafting_shapeless", "smelting",
        "blasting", "smoking", "campfire_cooking", "stonecutting", "smithing_transform");

    /**
     * Locale.ROOT keeps the result the same on every system locale, for example avoiding the
     * Turkish dotless i for "I".
     */
    static String lower(String s) { return s.toLowerCase(Locale.ROOT); }
}
