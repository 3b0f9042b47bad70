package dev.galriza.script;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Value matching: {@code |} lists alternatives, {@code * ?} glob,
 * {@code lo..hi} or a bare number is a numeric range, otherwise caseless
 * equality with a leading {@code minecraft:} ignored. A value is compared by
 * every name {@link Adapters#candidates} gives it.
 */
public final class Match {
    private Match() {}

    /** Does the value match the pattern? Null matches only the literal
     *  {@code null}. */
    public static boolean matches(Object value, String pattern) {
        // Only the exact lowercase "null" matches a null value.
        if (value == null) return pattern.equals("null");
        for (String alt : pattern.split("\\|")) {
            if (matchOne(value, alt.strip())) return true;
        }
        return false;
    }

    private static boolean matchOne(Object value, String alt) {
        // Empty alternatives, as in "a||b", never match.
        if (alt.isEmpty()) return false;
        // A bare number is also a range, so the Number 5 matches "5" and "5.0".
        if (value instanceof Number n && isRange(alt)) return inRange(n.doubleValue(), alt);
        // Booleans compare only as true/false text, never through candidates.
        if (value instanceof Boolean b) return String.valueOf(b).equalsIgnoreCase(alt);
        for (String c : Adapters.candidates(value)) {
            if (same(c, alt)) return true;
        }
        return false;
    }

    private static boolean same(String candidate, String alt) {
        String a = norm(candidate), b = norm(alt);
        if (a.equals(b)) return true;
        // The glob runs on the normalized alt, so it ignores case and a minecraft: prefix.
        // matches() anchors it to the whole candidate.
        if (alt.indexOf('*') < 0 && alt.indexOf('?') < 0) return false;
        return glob(b).matcher(a).matches();
    }

    private static String norm(String s) {
        String l = s.toLowerCase(Locale.ROOT);
        return l.startsWith("minecraft:") ? l.substring("minecraft:".length()) : l;
    }

    private static Pattern glob(String g) {
        StringBuilder sb = new StringBuilder();
        for (char c : g.toCharArray()) {
            if (c == '*') sb.append(".*");
            else if (c == '?') sb.append('.');
            else sb.append(Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(sb.toString());
    }

    private static boolean isRange(String s) {
        // Any ".." counts as a range. A bad bound then yields false, with no fallback to name
        // comparison.
        if (s.contains("..")) return true;
        try { Double.parseDouble(s); return true; } catch (NumberFormatException e) { return false; }
    }

    private static boolean inRange(double v, String s) {
        int i = s.indexOf("..");
        try {
            if (i < 0) return v == Double.parseDouble(s);
            String lo = s.substring(0, i), hi = s.substring(i + 2);
            // Bounds are inclusive and either end may be open: "1..3" takes 1, 2.5 and 3, and
            // "..5" takes anything up to 5.
            if (!lo.isEmpty() && v < Double.parseDouble(lo)) return false;
            return hi.isEmpty() || v <= Double.parseDouble(hi);
        } catch (NumberFormatException e) { return false; }
    }

    /** Same as {@link #matches}. */
    public static boolean eq(Object value, String expected) {
        return matches(value, expected);
    }
}
