/*
 * Reads the bracketed option groups that follow engine command words, and the list and object
 * values inside them. head splits a token such as name[...] into the name and the group text.
 * parse turns that text into an Opts, which answers lookups by normalized key and converts values
 * to text or flags on demand while keeping the text as written. separator skips quoted and
 * bracketed spans so that a value holding = or : is not split there. styled turns color, font and
 * decoration options into MiniMessage tags around a text.
 */
package dev.galriza.script;

import dev.galriza.lang.GalrizaException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The {@code [key=value,…]} option groups of the engine's commands. {@code key:value} and {@code key=value}
 * both work, a bare word is a flag ({@code [fire,nobreak]}), and keys are compared by {@link #norm}, so
 * {@code on_open} and {@code onopen} are the same key.
 */
public final class Bracket {

    private Bracket() {
    }

    /** The options of one group, in the order written. */
    public static final class Opts {
        /** key as written -> value as written (quotes kept); a flag holds "true". */
        private final Map<String, String> values = new LinkedHashMap<>();

        public boolean isEmpty() { return values.isEmpty(); }

        /** The keys as written, in order. */
        public List<String> keys() { return new ArrayList<>(values.keySet()); }

        /**
         * Every lookup goes through find, so has("on-open") also sees a key written onOpen.
         */
        public boolean has(String key) { return find(key) != null; }

        /** The value as written, quotes kept; null when absent. */
        public String raw(String key) {
            String k = find(key);
            return k == null ? null : values.get(k);
        }

        /** The value unquoted and stripped; null when absent. */
        public String text(String key) {
            String v = raw(key);
            // Stripped, unquoted, then stripped again, so [name=" bob "] reads as bob.
            return v == null ? null : Tokenizer.unquote(v.strip()).strip();
        }

        /** A yes/no option: absent is false, a bare flag is true. */
        public boolean flag(String key) {
            String v = text(key);
            if (v == null) return false;
            // Accepts 1 and 0 as well as true/yes and false/no; a bare flag was stored as "true",
            // so [fire] reads as true.
            return switch (v.toLowerCase(Locale.ROOT)) {
                case "true", "yes", "1" -> true;
                case "false", "no", "0" -> false;
                default -> throw new GalrizaException(key + " must be true or false, got '" + v + "'");
            };
        }

        /** Later options replace earlier ones with the same key. */
        public void merge(Opts other) {
            for (Map.Entry<String, String> e : other.values.entrySet()) {
                // The old entry is removed first so that a key written another way, on_open
                // against onOpen, is not kept twice; the newer spelling wins and moves to the end
                // of the order.
                String old = find(e.getKey());
                if (old != null) values.remove(old);
                values.put(e.getKey(), e.getValue());
            }
        }

        /** Refuses a key that is not one of {@code allowed}. */
        public void only(String what, String... allowed) {
            Set<String> ok = new LinkedHashSet<>();
            for (String a : allowed) ok.add(norm(a));
            // Keys are compared normalized, so allowing "on_open" also allows onOpen; only the
            // first unknown key is reported, and the message lists allowed as it was passed.
            for (String k : values.keySet())
                if (!ok.contains(norm(k)))
                    throw new GalrizaException(what + ": unknown option '" + k + "' (" + String.join(", ", allowed) + ")");
        }

        private String find(String key) {
            String n = norm(key);
            // A linear scan in written order; when several stored keys normalize alike, the first
            // one written is found.
            for (String k : values.keySet()) if (norm(k).equals(n)) return k;
            return null;
        }
    }

    /** The options inside a group's brackets: {@code radius=2,points=16}. */
    public static Opts parse(String inner) {
        Opts o = new Opts();
        // Empty items from stray or trailing commas, as in [a,,b], are skipped.
        for (String item : Tokenizer.splitTop(inner, ',')) {
            if (item.isEmpty()) continue;
            int at = separator(item);
            // A bare item becomes a flag keyed by its text as written; a keyed item has its key
            // unquoted and its value kept raw, so radius = 2 gives radius -> 2.
            if (at < 0) o.values.put(item, "true");
            else o.values.put(Tokenizer.unquote(item.substring(0, at).strip()), item.substring(at + 1).strip());
        }
        return o;
    }

    /** The first {@code =} or {@code :} outside quotes and brackets, or -1. */
    private static int separator(String item) {
        for (int i = 0; i < item.length(); i++) {
            char c = item.charAt(i);
            if (c == '=' || c == ':') return i;
            // An opening quote or bracket moves i to its closing partner, so separators inside
            // "a=b" or {x:1} are not taken.
            if (c == '"' || c == '\'' || c == '{' || c == '[' || c == '(') i = Tokenizer.close(item, i);
        }
        return -1;
    }

    /** {@code name[inner]} as {name, inner}; a token without a trailing group gives {token, null}. */
    public static String[] head(String token) {
        int open = token.indexOf('[');
        // The group must be the one bracket pair from the first [ to the end: a[b][c] has none.
        if (open <= 0 || !isGroup(token.substring(open))) return new String[]{token, null};
        return new String[]{token.substring(0, open), token.substring(open + 1, token.length() - 1)};
    }

    /** Whether the token is one {@code […]} group. */
    public static boolean isGroup(String token) {
        // The cheap shape check runs first; then the bracket at 0 must close on the last
        // character, so [a][b] fails because its first group closes early.
        if (token.length() < 2 || token.charAt(0) != '[' || !token.endsWith("]")) return false;
        try {
            return Tokenizer.close(token, 0) == token.length() - 1;
        } catch (GalrizaException e) {
            return false;
        }
    }

    /** A {@code [a,b]} list as its unquoted items; any other text is a list of itself; null is empty. */
    public static List<String> list(String raw) {
        List<String> out = new ArrayList<>();
        if (raw == null) return out;
        String s = raw.strip();
        // Example: "[a, 'b']" gives a and b, while plain stone gives a one-item list.
        if (!isGroup(s)) {
            out.add(Tokenizer.unquote(s));
            return out;
        }
        for (String item : Tokenizer.splitTop(s.substring(1, s.length() - 1), ','))
            if (!item.isEmpty()) out.add(Tokenizer.unquote(item));
        return out;
    }

    /** A {@code {key:value,…}} object as its keys and unquoted values, in order. */
    public static Map<String, String> map(String text) {
        String s = text.strip();
        // The braces are optional, so "a:1,b:2" reads the same as "{a:1,b:2}"; unlike parse, a
        // bare word is an error, and values come back unquoted.
        if (s.startsWith("{") && s.endsWith("}")) s = s.substring(1, s.length() - 1);
        Map<String, String> out = new LinkedHashMap<>();
        for (String item : Tokenizer.splitTop(s, ',')) {
            if (item.isEmpty()) continue;
            int at = separator(item);
            if (at < 0) throw new GalrizaException("expected key:value, got '" + item + "'");
            out.put(Tokenizer.unquote(item.substring(0, at).strip()), Tokenizer.unquote(item.substring(at + 1).strip()));
        }
        return out;
    }

    /** A key as compared: lower case, without {@code _} and {@code -}. */
    public static String norm(String key) {
        // Example: On_Open, on-open and onopen all give onopen.
        return key.toLowerCase(Locale.ROOT).replace("_", "").replace("-", "");
    }

    /** The MiniMessage text carrying the color, font and decoration options of {@code o}. */
    public static String styled(String text, Opts o) {
        StringBuilder open = new StringBuilder();
        StringBuilder close = new StringBuilder();
        // Tags open in option order and each closing tag is inserted at the front, so they nest:
        // color red plus bold gives <red><bold>text</bold></red>.
        if (o.has("color")) {
            String color = o.text("color");
            open.append('<').append(color).append('>');
            // A hex color opens as <#rrggbb> but closes with </color>; a named color closes with
            // its own name.
            close.insert(0, "</" + (color.startsWith("#") ? "color" : color) + ">");
        }
        if (o.has("font")) {
            open.append("<font:").append(o.text("font")).append('>');
            close.insert(0, "</font>");
        }
        for (String d : List.of("bold", "italic", "underlined", "strikethrough", "obfuscated")) {
            if (!o.has(d)) continue;
            if (o.flag(d)) {
                open.append('<').append(d).append('>');
                close.insert(0, "</" + d + ">");
            } else {
                // A false decoration writes a negated tag with no closing partner, which turns
                // that decoration off for the text.
                open.append("<!").append(d).append('>');
            }
        }
        return open + text + close;
    }
}
