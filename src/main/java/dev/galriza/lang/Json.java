package dev.galriza.lang;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * JSON text to and from script values: objects are LinkedHashMaps, arrays ArrayLists, integer
 * numbers Longs and other numbers Doubles.
 */
public final class Json {

    /** Arrays and objects nested deeper than this are rejected instead of exhausting the stack. */
    private static final int MAX_NESTING = 512;

    private Json() {
    }

    // -- reading -----------------------------------------------------------------------------

    public static Object parse(String text) {
        Reader r = new Reader(text);
        // A byte order mark left by some editors is skipped.
        if (text.startsWith("\uFEFF")) r.pos++;
        r.space();
        Object v = r.value(0);
        r.space();
        if (r.pos < text.length()) throw r.error("unexpected '" + text.charAt(r.pos) + "' after the value");
        return v;
    }

    private static final class Reader {
        private final String s;
        private int pos;

        Reader(String s) {
            this.s = s;
        }

        Object value(int depth) {
            if (pos >= s.length()) throw error("expected a value but the text ended");
            char c = s.charAt(pos);
            switch (c) {
                case '{':
                    return object(depth + 1);
                case '[':
                    return array(depth + 1);
                case '"':
                    return string();
                case 't':
                    word("true");
                    return Boolean.TRUE;
                case 'f':
                    word("false");
                    return Boolean.FALSE;
                case 'n':
                    word("null");
                    return null;
                default:
                    if (c == '-' || c >= '0' && c <= '9') return number();
                    throw error("unexpected '" + c + "'");
            }
        }

        private Map<String, Object> object(int depth) {
            if (depth > MAX_NESTING) throw error("nested too deeply");
            Map<String, Object> out = new LinkedHashMap<>();
            pos++;
            space();
            if (peek() == '}') {
                pos++;
                return out;
            }
            while (true) {
                if (peek() != '"') throw error("expected a \"key\"");
                String key = string();
                space();
                if (peek() != ':') throw error("expected ':' after the key");
                pos++;
                space();
                out.put(key, value(depth));
                space();
                char c = peek();
                pos++;
                if (c == '}') return out;
                if (c != ',') {
                    pos--;
                    throw error("expected ',' or '}'");
                }
                space();
            }
        }

        private List<Object> array(int depth) {
            if (depth > MAX_NESTING) throw error("nested too deeply");
            List<Object> out = new ArrayList<>();
            pos++;
            space();
            if (peek() == ']') {
                pos++;
                return out;
            }
            while (true) {
                out.add(value(depth));
                space();
                char c = peek();
                pos++;
                if (c == ']') return out;
                if (c != ',') {
                    pos--;
                    throw error("expected ',' or ']'");
                }
                space();
            }
        }

        private String string() {
            pos++;
            StringBuilder sb = new StringBuilder();
            while (true) {
                if (pos >= s.length()) throw error("unclosed string");
                char c = s.charAt(pos++);
                if (c == '"') return sb.toString();
                if (c < 0x20) {
                    pos--;
                    throw error("control character in a string");
                }
                if (c != '\\') {
                    sb.append(c);
                    continue;
                }
                if (pos >= s.length()) throw error("unclosed string");
                char e = s.charAt(pos++);
                switch (e) {
                    case '"', '\\', '/' -> sb.append(e);
                    case 'b' -> sb.append('\b');
                    case 'f' -> sb.append('\f');
                    case 'n' -> sb.append('\n');
                    case 'r' -> sb.append('\r');
                    case 't' -> sb.append('\t');
                    case 'u' -> {
                        if (pos + 4 > s.length()) throw error("bad \\u escape");
                        try {
                            sb.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16));
                        } catch (NumberFormatException ex) {
                            throw error("bad \\u escape");
                        }
                        pos += 4;
                    }
                    default -> {
                        pos--;
                        throw error("bad escape '\\" + e + "'");
                    }
                }
            }
        }

        private Object number() {
            int start = pos;
            boolean decimal = false;
            if (peek() == '-') pos++;
            int first = pos;
            if (!digits()) throw error("bad number");
            // A number does not start with 0 followed by more digits.
            if (s.charAt(first) == '0' && pos - first > 1) {
                pos = first;
                throw error("bad number (leading zero)");
            }
            if (peek() == '.') {
                decimal = true;
                pos++;
                if (!digits()) throw error("bad number");
            }
            if (peek() == 'e' || peek() == 'E') {
                decimal = true;
                pos++;
                if (peek() == '+' || peek() == '-') pos++;
                if (!digits()) throw error("bad number");
            }
            String t = s.substring(start, pos);
            if (!decimal) {
                try {
                    return Long.parseLong(t);
                } catch (NumberFormatException e) {
                    // Beyond the long range the value is kept as a double.
                }
            }
            return Double.parseDouble(t);
        }

        private boolean digits() {
            int start = pos;
            while (pos < s.length() && s.charAt(pos) >= '0' && s.charAt(pos) <= '9') pos++;
            return pos > start;
        }

        private void word(String w) {
            if (!s.startsWith(w, pos)) throw error("unexpected '" + s.charAt(pos) + "'");
            pos += w.length();
        }

        private char peek() {
            return pos < s.length() ? s.charAt(pos) : '\0';
        }

        void space() {
            while (pos < s.length()) {
                char c = s.charAt(pos);
                if (c != ' ' && c != '\t' && c != '\n' && c != '\r') break;
                pos++;
            }
        }

        GalrizaException error(String problem) {
            int line = 1;
            int col = 1;
            int end = Math.min(pos, s.length());
            for (int i = 0; i < end; i++) {
                if (s.charAt(i) == '\n') {
                    line++;
                    col = 1;
                } else {
                    col++;
                }
            }
            String atEnd = pos >= s.length() && !problem.contains("ended") ? " (at the end of the text)" : "";
            return new GalrizaException("Bad JSON at line " + line + ", column " + col + ": " + problem + atEnd);
        }
    }

    // -- writing -----------------------------------------------------------------------------

    /** Compact JSON. Non-finite numbers are written as null, host objects as their text. */
    public static String write(Object v) {
        StringBuilder sb = new StringBuilder();
        write(sb, v, -1, 0);
        return sb.toString();
    }

    /** JSON indented by two spaces per level. */
    public static String pretty(Object v) {
        StringBuilder sb = new StringBuilder();
        write(sb, v, 2, 0);
        return sb.toString();
    }

    /** {@code indent} below 0 writes compact text. */
    private static void write(StringBuilder sb, Object v, int indent, int level) {
        if (v == null) {
            sb.append("null");
        } else if (v instanceof Boolean b) {
            sb.append(b ? "true" : "false");
        } else if (v instanceof Double || v instanceof Float) {
            double d = ((Number) v).doubleValue();
            // A whole double keeps its ".0", so 2.0 is written as 2.0.
            sb.append(Double.isFinite(d) ? (v instanceof Float f ? Float.toString(f) : Double.toString(d)) : "null");
        } else if (v instanceof Number n) {
            sb.append(n);
        } else if (v instanceof String s) {
            quote(sb, s);
        } else if (v instanceof List<?> l) {
            if (l.isEmpty()) {
                sb.append("[]");
                return;
            }
            sb.append('[');
            boolean first = true;
            for (Object o : l) {
                if (!first) sb.append(',');
                first = false;
                newline(sb, indent, level + 1);
                write(sb, o, indent, level + 1);
            }
            newline(sb, indent, level);
            sb.append(']');
        } else if (v instanceof Map<?, ?> m) {
            if (m.isEmpty()) {
                sb.append("{}");
                return;
            }
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : m.entrySet()) {
                if (!first) sb.append(',');
                first = false;
                newline(sb, indent, level + 1);
                quote(sb, String.valueOf(e.getKey()));
                sb.append(indent < 0 ? ":" : ": ");
                write(sb, e.getValue(), indent, level + 1);
            }
            newline(sb, indent, level);
            sb.append('}');
        } else {
            quote(sb, String.valueOf(v));
        }
    }

    private static void newline(StringBuilder sb, int indent, int level) {
        if (indent < 0) return;
        sb.append('\n');
        sb.append(" ".repeat(indent * level));
    }

    /** A string as quoted text with JSON escapes; SNBT reads the same escapes. */
    static void quote(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"' -> sb.append("\\\"");
                case '\\' -> sb.append("\\\\");
                case '\n' -> sb.append("\\n");
                case '\r' -> sb.append("\\r");
                case '\t' -> sb.append("\\t");
                case '\b' -> sb.append("\\b");
                case '\f' -> sb.append("\\f");
                default -> {
                    if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
                }
            }
        }
        sb.append('"');
    }
}
