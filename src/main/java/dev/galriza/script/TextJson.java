package dev.galriza.script;

import dev.galriza.lang.Nbt;
import dev.galriza.lang.GalrizaException;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Minecraft text components as JSON, rendered to tag text. A plain string is escaped, a list is
 * written left to right (with a leading component object's style wrapping the rest), and a
 * component object's style wraps its text and {@code extra}.
 */
public final class TextJson {

    private TextJson() {
    }

    private static final Set<String> STYLE = Set.of("bold", "italic", "underlined", "strikethrough",
        "obfuscated");
    /** Component keys that are ignored rather than rejected. */
    private static final Set<String> IGNORED = Set.of("click_event", "hover_event", "clickEvent",
        "hoverEvent", "insertion", "shadow_color");

    /** Whether a component object sets italic itself. */
    public static boolean setsItalic(Object component) {
        // True whenever the key is present, even with a false value.
        return component instanceof Map<?, ?> m && m.containsKey("italic");
    }

    /** Render a text component as tag text. */
    public static String toMini(Object component) {
        StringBuilder sb = new StringBuilder();
        write(sb, component, "text component");
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object c, String what) {
        if (c == null) {
            return;
        }
        // Plain values are escaped so their text can never open a tag.
        if (c instanceof String s) {
            sb.append(escape(s));
        } else if (c instanceof Number || c instanceof Boolean) {
            sb.append(escape(String.valueOf(c)));
        } else if (c instanceof List<?> l) {
            if (l.isEmpty()) {
                return;
            }
            // A leading object's style wraps the rest: [{"text":"a","bold":true},"b"] gives
            // "<bold>ab</bold>".
            if (l.get(0) instanceof Map<?, ?> first) {
                String[] tags = styleTags(first);
                sb.append(tags[0]);
                writeBody(sb, first);
                for (int i = 1; i < l.size(); i++) {
                    write(sb, l.get(i), what);
                }
                sb.append(tags[1]);
            } else {
                // Without a leading object, each element is written on its own and none styles the
                // others.
                for (Object o : l) {
                    write(sb, o, what);
                }
            }
        } else if (c instanceof Map<?, ?> m) {
            String[] tags = styleTags(m);
            sb.append(tags[0]);
            writeBody(sb, m);
            sb.append(tags[1]);
        } else {
            throw new GalrizaException("bad " + what
                + ": expected a string, an object like {\"text\":\"Hi\",\"color\":\"gold\"} or a list");
        }
    }

    private static void writeBody(StringBuilder sb, Map<?, ?> m) {
        // Only one of text, translate or keybind is written, in that order of preference.
        // Translate and keybind values are written unescaped.
        if (m.get("text") != null) {
            sb.append(escape(String.valueOf(m.get("text"))));
        } else if (m.get("translate") != null) {
            sb.append("<lang:").append(m.get("translate")).append('>');
        } else if (m.get("keybind") != null) {
            sb.append("<key:").append(m.get("keybind")).append('>');
        } else if (m.get("score") != null || m.get("selector") != null || m.get("nbt") != null) {
            throw new GalrizaException("text components with score/selector/nbt are not supported "
                + "in menus (use text, translate or keybind)");
        }
        // Extra is written before the closing tags, so it inherits this component's style.
        if (m.get("extra") instanceof List<?> extra) {
            for (Object e : extra) {
                write(sb, e, "extra");
            }
        }
    }

    /** Open/close tags for the style a component object sets, closed in reverse nesting order. */
    private static String[] styleTags(Map<?, ?> m) {
        StringBuilder open = new StringBuilder();
        StringBuilder close = new StringBuilder();
        // Every key is checked first; one unknown key fails the whole component. Ignored keys pass
        // but are never rendered.
        for (Object k : m.keySet()) {
            String key = String.valueOf(k);
            if (!(key.equals("text") || key.equals("translate") || key.equals("keybind")
                || key.equals("extra") || key.equals("color") || key.equals("font")
                || key.equals("score") || key.equals("selector") || key.equals("nbt") || key.equals("with") || key.equals("fallback")
                || key.equals("type") || STYLE.contains(key) || IGNORED.contains(key))) {
                throw new GalrizaException("unknown text component key '" + key + "' (text, color, bold, "
                    + "italic, underlined, strikethrough, obfuscated, font, extra)");
            }
        }
        if (m.get("color") != null) {
            String color = String.valueOf(m.get("color"));
            // a hex color closes with </color>
            open.append('<').append(color).append('>');
            // Inserting at the front mirrors the opening order: "<gold><font:x><bold>" closes with
            // "</bold></font></gold>". "#ff8800" opens "<#ff8800>" and closes "</color>".
            close.insert(0, "</" + (color.startsWith("#") ? "color" : color) + ">");
        }
        if (m.get("font") != null) {
            open.append("<font:").append(m.get("font")).append('>');
            close.insert(0, "</font>");
        }
        // Set.of has no fixed iteration order, so style tags may come out in any order; closing
        // still mirrors opening.
        for (String s : STYLE) {
            Object v = m.get(s);
            if (v == null) {
                continue;
            }
            // A string "true" counts as well. A negated style such as "<!bold>" closes with
            // "</!bold>", so later siblings get the parent's style back.
            if (Boolean.TRUE.equals(v) || "true".equals(v)) {
                open.append('<').append(s).append('>');
                close.insert(0, "</" + s + ">");
            } else {
                // any other value negates the style
                open.append("<!").append(s).append('>');
                close.insert(0, "</!" + s + ">");
            }
        }
        return new String[]{open.toString(), close.toString()};
    }

    /** Escape backslashes and tag openers in plain text. */
    private static String escape(String s) {
        // Backslashes first, so the backslash added before "<" is not doubled again: "a<b" gives
        // "a\<b".
        return s.replace("\\", "\\\\").replace("<", "\\<");
    }

    // -- items -----------------------------------------------------------------------------------

    /**
     * An item spec, either the id alone or {@code {"id":...,"count":n,"components":{...}}}, as a
     * {@code minecraft:id[component=...]} string.
     */
    public static String itemText(Object item, String what) {
        if (item instanceof String s) {
            return FixUps.apply(s.strip());
        }
        if (item instanceof Map<?, ?> m) {
            for (Object k : m.keySet()) {
                // count, Count and tag are accepted but never written into the item string;
                // count() reads the count.
                if (!Set.of("id", "item", "count", "components", "Count", "tag").contains(String.valueOf(k))) {
                    throw new GalrizaException("unknown key '" + k + "' in " + what + " (id, count, components)");
                }
            }
            // "id" wins when both are present, even if its value is null.
            Object id = m.containsKey("id") ? m.get("id") : m.get("item");
            if (!(id instanceof String idText) || idText.isBlank()) {
                throw new GalrizaException("the " + what + " needs an \"id\", like "
                    + "\"id\":\"minecraft:diamond_sword\"");
            }
            StringBuilder sb = new StringBuilder(idText.strip());
            // {"minecraft:damage":5,"!minecraft:food":{}} gives "id[minecraft:damage=<snbt of
            // 5>,!minecraft:food]"; a removed component's value is dropped. An empty map adds no
            // brackets.
            if (m.get("components") instanceof Map<?, ?> comps && !comps.isEmpty()) {
                sb.append('[');
                boolean first = true;
                for (Map.Entry<?, ?> e : comps.entrySet()) {
                    if (!first) {
                        sb.append(',');
                    }
                    first = false;
                    String key = String.valueOf(e.getKey());
                    if (key.startsWith("!")) { // a removed component
                        sb.append(key);
                    } else {
                        sb.append(key).append('=').append(Nbt.snbt(e.getValue()));
                    }
                }
                sb.append(']');
            } else if (m.containsKey("components") && !(m.get("components") instanceof Map)) {
                throw new GalrizaException("\"components\" in " + what + " must be an object");
            }
            return FixUps.apply(sb.toString());
        }
        throw new GalrizaException("bad " + what + ": expected an item id like \"minecraft:stone\" or "
            + "{\"id\":\"minecraft:stone\",\"count\":1,\"components\":{...}}");
    }

    /** An item spec's count (default 1), read from {@code count} (or the legacy {@code Count}). */
    public static int count(Object item) {
        if (item instanceof Map<?, ?> m) {
            // "count" wins over "Count". A non-number gives 1, and 2.7 gives 2.
            Object c = m.containsKey("count") ? m.get("count") : m.get("Count");
            if (c instanceof Number n) {
                return n.intValue();
            }
        }
        return 1;
    }
}
