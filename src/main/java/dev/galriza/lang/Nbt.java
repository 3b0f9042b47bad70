package dev.galriza.lang;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * SNBT, the text form of Minecraft data, to and from script values: compounds are LinkedHashMaps,
 * lists and typed arrays ArrayLists, integer numbers (plain or with a b, s or l suffix) Longs,
 * decimals and f/d numbers Doubles, true/false Booleans, everything else Strings.
 */
public final class Nbt {

    /** Compounds and lists nested deeper than this are rejected instead of exhausting the stack. */
    private static final int MAX_NESTING = 512;

    private static final Pattern INTEGER = Pattern.compile("[-+]?\\d+[bBsSlL]?");
    private static final Pattern DECIMAL = Pattern.compile("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?[fFdD]?");
    /** Keys written without quotes. */
    private static final Pattern BARE_KEY = Pattern.compile("[A-Za-z0-9._+-]+");

    private Nbt() {
    }

    // -- reading -----------------------------------------------------------------------------

    public static Object parse(String text) {
        Reader r = new Reader(text);
        r.space();
        Object v = r.value(0);
        r.space();
        if (r.pos < text.length()) throw r.error("unexpected '" + text.charAt(r.pos) + "' after the value");
        return v;
    }

    private static boolean bareChar(char c) {
        return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9'
            || c == '_' || c == '-' || c == '.' || c == '+';
    }

    private static final class Reader {
        private final String s;
        private int pos;

        Reader(String s) {
            this.s = s;
        }

        Object value(int depth) {
            char c = peek();
            if (c == '{') return compound(depth + 1);
            if (c == '[') return list(depth + 1);
            if (c == '"' || c == '\'') return quoted();
            String word = bare();
            if (word.isEmpty()) {
                throw error(pos >= s.length() ? "expected a value but the text ended" : "unexpected '" + c + "'");
            }
            return scalar(word);
        }

        private static Object scalar(String w) {
            if (w.equals("true")) return Boolean.TRUE;
            if (w.equals("false")) return Boolean.FALSE;
            if (INTEGER.matcher(w).matches()) {
                char last = w.charAt(w.length() - 1);
                String digits = Character.isDigit(last) ? w : w.substring(0, w.length() - 1);
                try {
                    return Long.parseLong(digits);
                } catch (NumberFormatException e) {
                    // Beyond the long range the word stays text.
                    return w;
                }
            }
            if (DECIMAL.matcher(w).matches()) {
                char last = w.charAt(w.length() - 1);
                return Double.parseDouble(Character.isDigit(last) || last == '.' ? w : w.substring(0, w.length() - 1));
            }
            return w;
        }

        private Map<String, Object> compound(int depth) {
            if (depth > MAX_NESTING) throw error("nested too deeply");
            Map<String, Object> out = new LinkedHashMap<>();
            pos++;
            space();
            while (peek() != '}') {
                String key;
                if (peek() == '"' || peek() == '\'') key = quoted();
                else key = bare();
                if (key.isEmpty()) throw error(pos >= s.length() ? "expected a key but the text ended" : "expected a key");
                space();
                if (peek() != ':') throw error("expected ':' after the key " + key);
                pos++;
                space();
                out.put(key, value(depth));
                space();
                if (peek() == ',') {
                    pos++;
                    space();
                } else if (peek() != '}') {
                    throw error("expected ',' or '}'");
                }
            }
            pos++;
            return out;
        }

        private List<Object> list(int depth) {
            if (depth > MAX_NESTING) throw error("nested too deeply");
            List<Object> out = new ArrayList<>();
            pos++;
            space();
            // A typed array: [B; ...], [I; ...] or [L; ...].
            int save = pos;
            char type = peek();
            if (type == 'B' || type == 'I' || type == 'L') {
                pos++;
                space();
                if (peek() == ';') {
                    pos++;
                    space();
                } else {
                    pos = save;
                    type = 0;
                }
            } else {
                type = 0;
            }
            while (peek() != ']') {
                int at = pos;
                Object v = value(depth);
                if (type != 0 && !(v instanceof Long)) {
                    pos = at;
                    throw error("a [" + type + "; ...] array holds whole numbers only");
                }
                out.add(v);
                space();
                if (peek() == ',') {
                    pos++;
                    space();
                } else if (peek() != ']') {
                    throw error("expected ',' or ']'");
                }
            }
            pos++;
            return out;
        }

        private String quoted() {
            char q = s.charAt(pos++);
            StringBuilder sb = new StringBuilder();
            while (true) {
                if (pos >= s.length()) throw error("unclosed string");
                char c = s.charAt(pos++);
                if (c == q) return sb.toString();
                if (c != '\\') {
                    sb.append(c);
                    continue;
                }
                if (pos >= s.length()) throw error("unclosed string");
                char e = s.charAt(pos++);
                switch (e) {
                    case 'n' -> sb.append('\n');
                    case 't' -> sb.append('\t');
                    case 'r' -> sb.append('\r');
                    case 'b' -> sb.append('\b');
                    case 'f' -> sb.append('\f');
                    case 's' -> sb.append(' ');
                    case 'u' -> {
                        if (pos + 4 > s.length() || !s.substring(pos, pos + 4).matches("[0-9a-fA-F]{4}")) {
                            throw error("bad \\u escape");
                        }
                        sb.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16));
                        pos += 4;
                    }
                    default -> sb.append(e);
                }
            }
        }

        private String bare() {
            int start = pos;
            while (pos < s.length() && bareChar(s.charAt(pos))) pos++;
            return s.substring(start, pos);
        }

        private char peek() {
            return pos < s.length() ? s.charAt(pos) : '\0';
        }

        void space() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) pos++;
        }

        GalrizaException error(String problem) {
            String where = pos >= s.length() ? "the end" : "character " + (pos + 1);
            return new GalrizaException("Bad SNBT at " + where + ": " + problem + " in '" + s + "'");
        }
    }

    // -- writing -----------------------------------------------------------------------------

    /**
     * The SNBT text of a value: {@code {key:value,...}} with keys quoted only when they need it,
     * strings always double-quoted, Longs as plain numbers, Doubles with a decimal point
     * ({@code 1.5}, {@code 2.0}), Booleans as true/false and lists as {@code [a,b]}.
     */
    public static String snbt(Object v) {
        StringBuilder sb = new StringBuilder();
        write(sb, v);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object v) {
        if (v == null) {
            throw new GalrizaException("SNBT has no null value");
        } else if (v instanceof Boolean b) {
            sb.append(b ? "true" : "false");
        } else if (v instanceof Double || v instanceof Float) {
            sb.append(decimal(((Number) v).doubleValue()));
        } else if (v instanceof Number n) {
            sb.append(n.longValue());
        } else if (v instanceof String s) {
            Json.quote(sb, s);
        } else if (v instanceof Map<?, ?> m) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : m.entrySet()) {
                if (!first) sb.append(',');
                first = false;
                String key = String.valueOf(e.getKey());
                if (BARE_KEY.matcher(key).matches()) sb.append(key);
                else Json.quote(sb, key);
                sb.append(':');
                write(sb, e.getValue());
            }
            sb.append('}');
        } else if (v instanceof List<?> l) {
            sb.append('[');
            boolean first = true;
            for (Object o : l) {
                if (!first) sb.append(',');
                first = false;
                write(sb, o);
            }
            sb.append(']');
        } else {
            Json.quote(sb, Ops.str(v));
        }
    }

    /** A double written without exponent and always with a decimal point. */
    private static String decimal(double d) {
        if (!Double.isFinite(d)) throw new GalrizaException("SNBT cannot hold " + d);
        String t = Double.toString(d);
        if (t.indexOf('E') >= 0) t = BigDecimal.valueOf(d).toPlainString();
        return t.indexOf('.') >= 0 ? t : t + ".0";
    }

    // -- copying -----------------------------------------------------------------------------

    /** A deep copy of a storage compound: maps and lists are copied, everything else is kept. */
    public static Object copy(Object v) {
        if (v instanceof Map<?, ?> m) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : m.entrySet()) out.put(String.valueOf(e.getKey()), copy(e.getValue()));
            return out;
        }
        if (v instanceof List<?> l) {
            List<Object> out = new ArrayList<>(l.size());
            for (Object o : l) out.add(copy(o));
            return out;
        }
        return v;
    }
}
