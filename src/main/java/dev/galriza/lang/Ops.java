package dev.galriza.lang;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * The value rules of the language. Values are null, Boolean, Long, Double, String, List and Map
 * (insertion-ordered, string keys); anything else is a host object handed out by the server.
 */
public final class Ops {

    /** Same bounds as the builtins, so one operation cannot build an unbounded string or list. */
    private static final int MAX_LIST = 1_000_000;
    private static final int MAX_STRING = 4_000_000;

    private static final Pattern INTEGER = Pattern.compile("[+-]?\\d+");
    private static final Pattern DECIMAL = Pattern.compile("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?");

    private Ops() {
    }

    // -- text --------------------------------------------------------------------------------

    /** The text of a value: lists and maps as JSON, host objects through the adapters. */
    public static String str(Object v) {
        if (v == null) return "null";
        if (v instanceof String s) return s;
        if (v instanceof Boolean b) return b ? "true" : "false";
        // 3.0 stays "3.0"; normalize is what turns whole doubles into Longs.
        if (v instanceof Double d) return Double.toString(d);
        if (v instanceof Number n) return n.toString();
        if (v instanceof List<?> || v instanceof Map<?, ?>) return Json.write(v);
        return dev.galriza.script.Adapters.text(v);
    }

    /** The name of a value's type, for messages and {@code typeof}. */
    public static String typeName(Object v) {
        if (v == null) return "null";
        if (v instanceof Boolean) return "bool";
        if (integral(v)) return "int";
        if (v instanceof Double || v instanceof Float) return "float";
        if (v instanceof String) return "string";
        if (v instanceof List<?>) return "list";
        if (v instanceof Map<?, ?>) return "map";
        return v.getClass().getSimpleName().toLowerCase(Locale.ROOT);
    }

    // -- numbers -----------------------------------------------------------------------------

    /** A whole double that fits a long becomes a Long (coordinates, sqrt(16)); anything else stays a Double. */
    public static Object normalize(double d) {
        // -9.223372036854775808E18 is exactly Long.MIN_VALUE; the upper bound is exclusive.
        if (d == Math.rint(d) && d >= -9.223372036854775808E18 && d < 9.223372036854775808E18) {
            return (long) d;
        }
        return d;
    }

    /** Whether {@code v} is a number. */
    public static boolean isNumber(Object v) {
        return v instanceof Number;
    }

    /** Whether {@code v} is a number or text that {@link #parseNumber} accepts. */
    public static boolean isNumeric(Object v) {
        return v instanceof Number || v instanceof String s && parseNumber(s) != null;
    }

    /**
     * A Long for integer text, a Double for decimal text, null for anything else. Surrounding
     * whitespace is ignored; "NaN", "Infinity", hex and type suffixes are not numbers.
     */
    public static Object parseNumber(String s) {
        if (s == null) return null;
        String t = s.strip();
        if (INTEGER.matcher(t).matches()) {
            try {
                return Long.parseLong(t);
            } catch (NumberFormatException e) {
                // Too large for a long: still a number.
                return Double.parseDouble(t);
            }
        }
        if (DECIMAL.matcher(t).matches()) return Double.parseDouble(t);
        return null;
    }

    /** A number as a Long or a Double (Integer etc. widened to Long, Float to Double); numeric text is parsed. */
    public static Object num(Object v) {
        if (v instanceof Long || v instanceof Double) return v;
        if (v instanceof Float f) return f.doubleValue();
        if (v instanceof BigDecimal b) return b.doubleValue();
        if (v instanceof Number n) return n.longValue();
        if (v instanceof String s) {
            Object n = parseNumber(s);
            if (n != null) return n;
        }
        throw notNumber(v);
    }

    public static long toLong(Object v) {
        Object n = num(v);
        // A double is truncated toward zero: 3.7 gives 3, -3.7 gives -3.
        return n instanceof Long l ? l : (long) (double) (Double) n;
    }

    /** Like toLong, saturated to the int range. */
    public static int toInt(Object v) {
        long l = toLong(v);
        return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, l));
    }

    public static double toDouble(Object v) {
        return ((Number) num(v)).doubleValue();
    }

    private static GalrizaException notNumber(Object v) {
        return new GalrizaException("expected a number, got " + typeName(v));
    }

    private static boolean integral(Object v) {
        return v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte;
    }

    // -- containers --------------------------------------------------------------------------

    @SuppressWarnings("unchecked")
    public static List<Object> asList(Object v) {
        if (v instanceof List<?> l) return (List<Object>) l;
        throw new GalrizaException("expected a list, got " + typeName(v));
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> asMap(Object v) {
        if (v instanceof Map<?, ?> m) return (Map<String, Object>) m;
        throw new GalrizaException("expected a map, got " + typeName(v));
    }

    /** A deep copy of lists and maps (as ArrayList and LinkedHashMap); other values are returned as they are. */
    public static Object copy(Object v) {
        if (v instanceof List<?> l) {
            List<Object> out = new ArrayList<>(l.size());
            for (Object o : l) out.add(copy(o));
            return out;
        }
        if (v instanceof Map<?, ?> m) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : m.entrySet()) {
                Object k = e.getKey();
                out.put(k instanceof String s ? s : str(k), copy(e.getValue()));
            }
            return out;
        }
        return v;
    }

    /**
     * {@code container[key]}: a map key (by its text), a list or string position (negatives count
     * from the end). Absent keys and positions out of range give null, and so does a null container.
     */
    public static Object index(Object container, Object key) {
        if (container == null) return null;
        if (container instanceof Map<?, ?> m) return m.get(str(key));
        if (container instanceof List<?> l) {
            int i = toInt(key);
            if (i < 0) i += l.size();
            return i >= 0 && i < l.size() ? l.get(i) : null;
        }
        if (container instanceof String s) {
            int i = toInt(key);
            if (i < 0) i += s.length();
            return i >= 0 && i < s.length() ? String.valueOf(s.charAt(i)) : null;
        }
        throw new GalrizaException("cannot index " + typeName(container));
    }

    // -- truth, equality and order -----------------------------------------------------------

    /** null, false, 0, 0.0, "", an empty list and an empty map are false; everything else is true. */
    public static boolean truthy(Object v) {
        if (v == null) return false;
        if (v instanceof Boolean b) return b;
        if (integral(v)) return ((Number) v).longValue() != 0;
        if (v instanceof Number n) return n.doubleValue() != 0;
        if (v instanceof String s) return !s.isEmpty();
        if (v instanceof List<?> l) return !l.isEmpty();
        if (v instanceof Map<?, ?> m) return !m.isEmpty();
        return true;
    }

    /** Numbers by value across Long and Double (1 == 1.0), lists and maps deeply, anything else by equals. */
    public static boolean eq(Object a, Object b) {
        if (a instanceof Number x && b instanceof Number y) {
            if (isNaN(x) || isNaN(y)) return false;
            return compareNumbers(x, y) == 0;
        }
        if (a instanceof List<?> x && b instanceof List<?> y) {
            if (x.size() != y.size()) return false;
            Iterator<?> i = x.iterator();
            Iterator<?> j = y.iterator();
            while (i.hasNext()) {
                if (!eq(i.next(), j.next())) return false;
            }
            return true;
        }
        if (a instanceof Map<?, ?> x && b instanceof Map<?, ?> y) {
            if (x.size() != y.size()) return false;
            for (Map.Entry<?, ?> e : x.entrySet()) {
                if (!y.containsKey(e.getKey()) || !eq(e.getValue(), y.get(e.getKey()))) return false;
            }
            return true;
        }
        return Objects.equals(a, b);
    }

    /**
     * A total order for sort, min and max: values of different kinds by kind (null, bool,
     * number, string, list, map, others), so sorting never throws; numbers by value, strings
     * lexicographically, false before true, lists element by element.
     */
    public static int compare(Object a, Object b) {
        int ka = kind(a);
        int kb = kind(b);
        if (ka != kb) return Integer.compare(ka, kb);
        switch (ka) {
            case 0:
                return 0;
            case 1:
                return Boolean.compare((Boolean) a, (Boolean) b);
            case 2:
                return compareNumbers((Number) a, (Number) b);
            case 3:
                return ((String) a).compareTo((String) b);
            case 4: {
                Iterator<?> i = ((List<?>) a).iterator();
                Iterator<?> j = ((List<?>) b).iterator();
                while (i.hasNext() && j.hasNext()) {
                    int c = compare(i.next(), j.next());
                    if (c != 0) return c;
                }
                // A list that is a prefix of the other comes first.
                return Boolean.compare(i.hasNext(), j.hasNext());
            }
            case 5: {
                Map<?, ?> x = (Map<?, ?>) a;
                Map<?, ?> y = (Map<?, ?>) b;
                if (x.size() != y.size()) return Integer.compare(x.size(), y.size());
                Iterator<? extends Map.Entry<?, ?>> i = x.entrySet().iterator();
                Iterator<? extends Map.Entry<?, ?>> j = y.entrySet().iterator();
                while (i.hasNext()) {
                    Map.Entry<?, ?> p = i.next();
                    Map.Entry<?, ?> q = j.next();
                    int c = str(p.getKey()).compareTo(str(q.getKey()));
                    if (c == 0) c = compare(p.getValue(), q.getValue());
                    if (c != 0) return c;
                }
                return 0;
            }
            default:
                return str(a).compareTo(str(b));
        }
    }

    private static int kind(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return 1;
        if (v instanceof Number) return 2;
        if (v instanceof String) return 3;
        if (v instanceof List<?>) return 4;
        if (v instanceof Map<?, ?>) return 5;
        return 6;
    }

    private static boolean isNaN(Number n) {
        return (n instanceof Double || n instanceof Float) && Double.isNaN(n.doubleValue());
    }

    /** Exact numeric order, also between a large Long and a Double; NaN sorts after every other number. */
    private static int compareNumbers(Number a, Number b) {
        if (integral(a) && integral(b)) return Long.compare(a.longValue(), b.longValue());
        double x = a.doubleValue();
        double y = b.doubleValue();
        if (Double.isNaN(x) || Double.isNaN(y)) return Boolean.compare(Double.isNaN(x), Double.isNaN(y));
        if (integral(a) && Double.isFinite(y)) return new BigDecimal(a.longValue()).compareTo(new BigDecimal(y));
        if (integral(b) && Double.isFinite(x)) return new BigDecimal(x).compareTo(new BigDecimal(b.longValue()));
        // Here both are doubles or one is infinite; 0.0 and -0.0 are equal.
        return x < y ? -1 : x > y ? 1 : 0;
    }

    // -- arithmetic --------------------------------------------------------------------------

    /**
     * {@code a + b}: numbers add (Long + Long stays Long), a string on either side concatenates
     * the text of both, lists concatenate and maps merge (the right side wins) into new containers.
     */
    public static Object add(Object a, Object b) {
        if (a instanceof Number x && b instanceof Number y) {
            if (integral(x) && integral(y)) {
                try {
                    return Math.addExact(x.longValue(), y.longValue());
                } catch (ArithmeticException e) {
                    throw overflow();
                }
            }
            return x.doubleValue() + y.doubleValue();
        }
        if (a instanceof String || b instanceof String) return str(a) + str(b);
        if (a instanceof List<?> x && b instanceof List<?> y) {
            List<Object> out = new ArrayList<>(x.size() + y.size());
            out.addAll(x);
            out.addAll(y);
            return out;
        }
        if (a instanceof Map<?, ?> x && b instanceof Map<?, ?> y) {
            Map<String, Object> out = new LinkedHashMap<>(asMap(x));
            out.putAll(asMap(y));
            return out;
        }
        throw new GalrizaException("cannot add " + typeName(a) + " and " + typeName(b));
    }

    public static Object sub(Object a, Object b) {
        if (a instanceof Number x && b instanceof Number y) {
            if (integral(x) && integral(y)) {
                try {
                    return Math.subtractExact(x.longValue(), y.longValue());
                } catch (ArithmeticException e) {
                    throw overflow();
                }
            }
            return x.doubleValue() - y.doubleValue();
        }
        throw new GalrizaException("cannot subtract " + typeName(b) + " from " + typeName(a));
    }

    /** {@code a * b}: numbers multiply; text or a list times a whole number repeats it. */
    public static Object mul(Object a, Object b) {
        if (a instanceof Number x && b instanceof Number y) {
            if (integral(x) && integral(y)) {
                try {
                    return Math.multiplyExact(x.longValue(), y.longValue());
                } catch (ArithmeticException e) {
                    throw overflow();
                }
            }
            return x.doubleValue() * y.doubleValue();
        }
        if (a instanceof String s && integral(b)) return repeat(s, ((Number) b).longValue());
        if (integral(a) && b instanceof String s) return repeat(s, ((Number) a).longValue());
        if (a instanceof List<?> l && integral(b)) return repeat(l, ((Number) b).longValue());
        if (integral(a) && b instanceof List<?> l) return repeat(l, ((Number) a).longValue());
        throw new GalrizaException("cannot multiply " + typeName(a) + " and " + typeName(b));
    }

    private static String repeat(String s, long n) {
        if (n < 0) throw new GalrizaException("cannot repeat text a negative number of times");
        if (n > 0 && s.length() > MAX_STRING / n) throw new GalrizaException("String too large");
        return s.repeat((int) n);
    }

    private static List<Object> repeat(List<?> l, long n) {
        if (n < 0) throw new GalrizaException("cannot repeat a list a negative number of times");
        if (n > 0 && l.size() > MAX_LIST / n) throw new GalrizaException("List too large");
        List<Object> out = new ArrayList<>((int) (l.size() * n));
        for (long i = 0; i < n; i++) out.addAll(l);
        return out;
    }

    /** {@code a / b}: two Longs that divide evenly stay a Long, anything else is a Double. */
    public static Object div(Object a, Object b) {
        if (a instanceof Number x && b instanceof Number y) {
            if (isZero(y)) throw new GalrizaException("Division by zero");
            if (integral(x) && integral(y)) {
                long p = x.longValue();
                long q = y.longValue();
                if (p % q == 0) {
                    if (p == Long.MIN_VALUE && q == -1) throw overflow();
                    return p / q;
                }
                return (double) p / q;
            }
            return x.doubleValue() / y.doubleValue();
        }
        throw new GalrizaException("cannot divide " + typeName(a) + " by " + typeName(b));
    }

    /** {@code a % b}: the result has the sign of the divisor, for Longs and Doubles alike. */
    public static Object mod(Object a, Object b) {
        if (a instanceof Number x && b instanceof Number y) {
            if (isZero(y)) throw new GalrizaException("Modulo by zero");
            if (integral(x) && integral(y)) return Math.floorMod(x.longValue(), y.longValue());
            double p = x.doubleValue();
            double q = y.doubleValue();
            double r = p % q;
            if (r != 0 && (r < 0) != (q < 0)) r += q;
            return r;
        }
        throw new GalrizaException("cannot take " + typeName(a) + " modulo " + typeName(b));
    }

    /** {@code pow(a, b)}: a Long to a non-negative Long stays a Long when it fits; otherwise normalized. */
    public static Object pow(Object a, Object b) {
        if (a instanceof Number x && b instanceof Number y) {
            if (integral(x) && integral(y) && y.longValue() >= 0) {
                long base = x.longValue();
                long exp = y.longValue();
                long result = 1;
                try {
                    while (exp > 0) {
                        if ((exp & 1) == 1) result = Math.multiplyExact(result, base);
                        exp >>= 1;
                        if (exp > 0) base = Math.multiplyExact(base, base);
                    }
                    return result;
                } catch (ArithmeticException e) {
                    // Too large for a long: fall through to the double power.
                }
            }
            return normalize(Math.pow(x.doubleValue(), y.doubleValue()));
        }
        throw new GalrizaException("cannot raise " + typeName(a) + " to " + typeName(b));
    }

    private static boolean isZero(Number n) {
        return integral(n) ? n.longValue() == 0 : n.doubleValue() == 0;
    }

    private static GalrizaException overflow() {
        return new GalrizaException("Number too large (integer overflow)");
    }
}
