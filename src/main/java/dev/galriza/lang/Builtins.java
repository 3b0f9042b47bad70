/*
 * Implements the built-in function library of a small scripting language. `call` dispatches by
 * name over arguments that are already evaluated. `callLazy` serves the six higher-order names: it
 * evaluates only the first argument up front and re-evaluates the second once per element, with
 * `it` and `idx` bound in an overlay map pushed onto the context. Callers check `isLazy` to pick
 * between the two paths. Failures surface as GalrizaException, and `call` returns the NOT_FOUND
 * sentinel instead of throwing for unknown names. Randomness, apart from uuid, comes from
 * `ctx.random`, and MAX_LIST and MAX_STRING bound the size of some results.
 */
package dev.galriza.lang;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HexFormat;
import java.util.IllegalFormatException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * The curated library of built-in functions.
 */
public final class Builtins {

    /**
     * Sentinel compared by identity. It is kept apart from null because null is an ordinary script
     * result, for example from find, first or pick on an empty list.
     */
    public static final Object NOT_FOUND = new Object();

    private Builtins() {}

    /** The higher-order functions that need un-evaluated expressions. */
    private static final Set<String> LAZY =
            Set.of("map", "filter", "any", "all", "find", "sortby");

    /**
     * Element cap for split, range and regexfind. Split and range throw once a list grows past it,
     * while regexfind simply stops collecting at this size.
     */
    private static final int MAX_LIST = 1000000;
    /**
     * Character cap on the output of join and on the summed field widths and precisions of a
     * format() pattern.
     */
    private static final int MAX_STRING = 4000000;
    /** The width (group 1) and precision (group 2) of each format() field; "%%" has neither. */
    private static final Pattern FORMAT_FIELD =
        Pattern.compile("%(?:%|[-#+ 0,(<]*(?:\\d+\\$)?[-#+ 0,(<]*(\\d*)(?:\\.(\\d+))?)");

    /**
     * These names have no case in `call`, which would return NOT_FOUND for them, so they must be
     * routed to callLazy.
     */
    public static boolean isLazy(String name) {
        return LAZY.contains(name);
    }

    /** Names of all built-in functions. */
    public static final List<String> NAMES = List.of(
            "abs", "min", "max", "floor", "ceil", "round", "sqrt", "cbrt", "pow", "exp",
            "log", "log10", "sin", "cos", "tan", "asin", "acos", "atan", "atan2", "hypot",
            "sign", "clamp", "lerp", "rad", "deg", "pi", "e",
            "rand", "randint", "chance",
            "int", "float", "num", "bool", "str", "len",
            "upper", "lower", "trim", "substr", "replace", "split", "join", "contains",
            "startswith", "endswith", "indexof", "lastindexof", "repeat", "padleft", "padright",
            "fmt", "format", "regexmatch", "regexfind", "regexreplace",
            "list", "range", "append", "prepend", "slice", "sort", "reverse", "sum", "avg",
            "first", "last", "get", "keys", "values", "has", "merge", "put",
            "unique", "flatten", "count", "remove",
            "map", "filter", "any", "all", "find", "sortby",
            "json", "parse", "typeof", "isnull", "isnum", "isstr", "islist", "ismap",
            "now", "date", "uuid", "sha256", "md5", "b64enc", "b64dec", "selfid",
            "shuffle", "pick", "dist2", "dist3");

    /** Executes a higher-order function whose second argument is an un-evaluated expression. */
    public static Object callLazy(Expr.Call callNode, Ctx ctx) {
        // The arguments are still unevaluated nodes here. Any arguments after the second are
        // ignored.
        List<Expr.Node> raw = callNode.args();
        if (raw.size() < 2) {
            throw new GalrizaException(callNode.name() + "() needs a list and an expression");
        }
        // The source is evaluated before the overlay is pushed, so a nested call such as map(it,
        // ...) inside another lazy body sees the enclosing `it` binding.
        Object src = Expr.eval(raw.get(0), ctx);
        Expr.Node body = raw.get(1);

        List<Object> items;
        if (src instanceof List<?> l) {
            items = Ops.asList(l);
        } else if (src instanceof Map<?, ?> m) {
            // Iterating a map iterates its keys.
            items = new ArrayList<>(m.keySet());
        } else if (src == null) {
            // A null source behaves as an empty list, so map and filter give an empty list, any
            // gives false, all gives true and find gives null.
            items = List.of();
        } else {
            throw new GalrizaException(callNode.name() + "() expects a list or map as first argument");
        }

        // One overlay map is reused for every element, and bind overwrites `it` and `idx` in
        // place. The finally block pops it on every exit, including early returns and exceptions,
        // which keeps the context's overlay stack balanced.
        Map<String, Object> overlay = ctx.newOverlay();
        ctx.pushOverlay(overlay);
        try {
            switch (callNode.name()) {
                case "map": {
                    List<Object> out = new ArrayList<>();
                    for (int i = 0; i < items.size(); i++) {
                        bind(overlay, items.get(i), i);
                        // Each body result passes through Ops.copy before it is stored. Filter and
                        // find instead return the source items themselves.
                        out.add(Ops.copy(Expr.eval(body, ctx)));
                    }
                    return out;
                }
                case "filter": {
                    List<Object> out = new ArrayList<>();
                    for (int i = 0; i < items.size(); i++) {
                        bind(overlay, items.get(i), i);
                        if (Ops.truthy(Expr.eval(body, ctx))) out.add(items.get(i));
                    }
                    return out;
                }
                case "any": {
                    for (int i = 0; i < items.size(); i++) {
                        bind(overlay, items.get(i), i);
                        // Short-circuits, so the body is not evaluated for items after the first
                        // truthy result.
                        if (Ops.truthy(Expr.eval(body, ctx))) return true;
                    }
                    return false;
                }
                case "all": {
                    for (int i = 0; i < items.size(); i++) {
                        bind(overlay, items.get(i), i);
                        // Stops at the first falsy result. An empty source never enters the loop
                        // and yields true.
                        if (!Ops.truthy(Expr.eval(body, ctx))) return false;
                    }
                    return true;
                }
                case "find": {
                    for (int i = 0; i < items.size(); i++) {
                        bind(overlay, items.get(i), i);
                        if (Ops.truthy(Expr.eval(body, ctx))) return items.get(i);
                    }
                    return null;
                }
                case "sortby": {
                    // Deterministic: decorate, sort with a stable sort, then undecorate.
                    List<Object[]> keyed = new ArrayList<>();
                    // The key is evaluated exactly once per item. ArrayList.sort is stable, so
                    // items with equal keys keep their input order. Example: ["bb","a","cc"] with
                    // len(it) gives keys 2, 1 and 2, and the result is ["a","bb","cc"].
                    for (int i = 0; i < items.size(); i++) {
                        bind(overlay, items.get(i), i);
                        keyed.add(new Object[]{Expr.eval(body, ctx), items.get(i)});
                    }
                    keyed.sort((a, b) -> Ops.compare(a[0], b[0]));
                    List<Object> out = new ArrayList<>();
                    for (Object[] k : keyed) out.add(k[1]);
                    return out;
                }
                default:
                    // Reached for a name that is not one of the six handled cases. The overlay is
                    // still popped by the finally block.
                    throw new GalrizaException("Unknown function '" + callNode.name() + "'");
            }
        } finally {
            ctx.popOverlay();
        }
    }

    private static void bind(Map<String, Object> overlay, Object item, int index) {
        overlay.put("it", item);
        // The index is stored as a long, the same boxed type that len and range produce for
        // integers.
        overlay.put("idx", (long) index);
    }

    // ---------------------------------------------------------------- eager functions

    /** Calls an eager function. Returns {@link #NOT_FOUND} if the name is unknown. */
    public static Object call(String name, List<Object> a, Ctx ctx) {
        // Each case fetches its arguments through arg, d or s, which throw when a required
        // position is missing. Arguments beyond those a function reads are ignored.
        switch (name) {
            // ------------------------------------------------------------- math
            case "abs": {
                Object x = Ops.num(arg(a, 0, name));
                // Keeps the numeric kind: a Long from Ops.num stays a Long and anything else is
                // treated as a Double.
                return x instanceof Long l ? (Object) Math.abs(l.longValue()) : (Object) Math.abs(((Double) x).doubleValue());
            }
            case "min":
            case "max": {
                // A single list argument supplies the candidates; otherwise all arguments do.
                // max([3,7,5]) and max(3,7,5) both give 7. The strict comparison keeps the
                // earliest of equal values.
                List<Object> vals = a.size() == 1 && a.get(0) instanceof List<?> l ? Ops.asList(l) : a;
                if (vals.isEmpty()) throw new GalrizaException(name + "() needs at least one value");
                Object best = vals.get(0);
                for (Object v : vals) {
                    int cmp = Ops.compare(v, best);
                    if (name.equals("min") ? cmp < 0 : cmp > 0) best = v;
                }
                return Ops.num(best);
            }
            case "floor":
                // The cast turns the floored double into a long, so floor(2.7) is 2 and
                // floor(-2.1) is -3.
                return (long) Math.floor(d(a, 0, name));
            case "ceil":
                return (long) Math.ceil(d(a, 0, name));
            case "round":
                // With digits, the code scales by 10^digits, rounds and scales back, returning a
                // double. round(3.14159, 2) gives 314.159, then 314, then 3.14. Negative digits
                // round to tens and beyond: round(1234, -2) gives 1200.0. Without digits,
                // Math.round returns a long.
                if (a.size() >= 2) {
                    int digits = Ops.toInt(a.get(1));
                    double f = Math.pow(10, digits);
                    return Math.round(d(a, 0, name) * f) / f;
                }
                return Math.round(d(a, 0, name));
            case "sqrt": {
                double v = d(a, 0, name);
                // A negative input throws rather than producing NaN. log and log10 do the same for
                // zero and negatives.
                if (v < 0) throw new GalrizaException("sqrt of a negative number");
                return Ops.normalize(Math.sqrt(v));
            }
            case "cbrt":
                return Ops.normalize(Math.cbrt(d(a, 0, name)));
            case "pow":
                return Ops.pow(arg(a, 0, name), arg(a, 1, name));
            case "exp":
                return Ops.normalize(Math.exp(d(a, 0, name)));
            case "log": {
                double v = d(a, 0, name);
                if (v <= 0) throw new GalrizaException("log of a non-positive number");
                return Ops.normalize(Math.log(v));
            }
            case "log10": {
                double v = d(a, 0, name);
                if (v <= 0) throw new GalrizaException("log10 of a non-positive number");
                return Ops.normalize(Math.log10(v));
            }
            case "sin":
                return Math.sin(d(a, 0, name));
            case "cos":
                return Math.cos(d(a, 0, name));
            case "tan":
                return Ops.normalize(Math.tan(d(a, 0, name)));
            case "asin":
                return Ops.normalize(Math.asin(d(a, 0, name)));
            case "acos":
                return Ops.normalize(Math.acos(d(a, 0, name)));
            case "atan":
                return Math.atan(d(a, 0, name));
            case "atan2":
                return Math.atan2(d(a, 0, name), d(a, 1, name));
            case "hypot":
                return Math.hypot(d(a, 0, name), d(a, 1, name));
            case "dist2":
                // Arguments are x1, y1, x2, y2. For example, dist2(0,0,3,4) gives hypot(-3,-4) =
                // 5.0.
                return Math.hypot(d(a, 0, name) - d(a, 2, name), d(a, 1, name) - d(a, 3, name));
            case "dist3": {
                // Arguments are x1, y1, z1 followed by x2, y2, z2.
                double dx = d(a, 0, name) - d(a, 3, name);
                double dy = d(a, 1, name) - d(a, 4, name);
                double dz = d(a, 2, name) - d(a, 5, name);
                return Math.sqrt(dx * dx + dy * dy + dz * dz);
            }
            case "sign":
                // Signum gives -1.0, 0.0 or 1.0, and the cast makes it a long.
                return (long) Math.signum(d(a, 0, name));
            case "clamp":
                // Arguments are value, low and high. The value is tested against low first, then
                // high, and the chosen original argument is returned through Ops.num. clamp(15, 0,
                // 10) returns 10.
                return Ops.num(Ops.compare(arg(a, 0, name), arg(a, 1, name)) < 0 ? a.get(1)
                        : Ops.compare(a.get(0), arg(a, 2, name)) > 0 ? a.get(2) : a.get(0));
            case "lerp":
                // Computes a + (b - a) * t with t not limited to [0,1]. lerp(10, 20, 0.25) gives
                // 12.5, and t = 2 gives 30.
                return Ops.normalize(d(a, 0, name) + (d(a, 1, name) - d(a, 0, name)) * d(a, 2, name));
            case "rad":
                return Math.toRadians(d(a, 0, name));
            case "deg":
                return Math.toDegrees(d(a, 0, name));
            case "pi":
                return Math.PI;
            case "e":
                return Math.E;

            // ----------------------------------------------------------- random
            case "rand": {
                // No args → float in [0,1).
                if (a.isEmpty()) return ctx.random.nextDouble();
                // One argument scales the draw to [0, n). Two arguments give [lo, hi).
                if (a.size() == 1) return ctx.random.nextDouble() * d(a, 0, name);
                double lo = d(a, 0, name);
                return lo + ctx.random.nextDouble() * (d(a, 1, name) - lo);
            }
            case "randint": {
                long lo = Ops.toLong(arg(a, 0, name));
                long hi = Ops.toLong(arg(a, 1, name));
                if (hi < lo) throw new GalrizaException("randint: max < min");
                // Both ends are inclusive. For randint(1, 6) the width is 6, the truncated offset
                // is 0 to 5, and the result is 1 to 6.
                return lo + (long) (ctx.random.nextDouble() * (hi - lo + 1));
            }
            case "chance":
                // nextDouble is in [0,1), so p <= 0 is never true and p >= 1 is always true.
                return ctx.random.nextDouble() < d(a, 0, name);

            // ------------------------------------------------------------ types
            case "int":
                return Ops.toLong(arg(a, 0, name));
            case "float":
                return d(a, 0, name);
            case "num": {
                Object v = arg(a, 0, name);
                // Numbers are returned unchanged and strings go through Ops.parseNumber. Every
                // other type yields null rather than an error.
                if (Ops.isNumber(v)) return v;
                if (v instanceof String s) return Ops.parseNumber(s);
                return null;
            }
            case "bool":
                return Ops.truthy(arg(a, 0, name));
            case "str":
                return Ops.str(arg(a, 0, name));
            case "len": {
                Object v = arg(a, 0, name);
                // Null counts as length 0. String length is in UTF-16 code units. Types other than
                // string, list and map throw.
                if (v == null) return 0L;
                if (v instanceof String s) return (long) s.length();
                if (v instanceof List<?> l) return (long) l.size();
                if (v instanceof Map<?, ?> m) return (long) m.size();
                throw new GalrizaException("len() needs a string, list or map");
            }

            // ---------------------------------------------------------- strings
            case "upper":
                // Locale.ROOT keeps case mapping independent of the machine's default locale.
                return s(a, 0, name).toUpperCase(Locale.ROOT);
            case "lower":
                return s(a, 0, name).toLowerCase(Locale.ROOT);
            case "trim":
                return s(a, 0, name).strip();
            case "substr": {
                String s = s(a, 0, name);
                int from = Ops.toInt(arg(a, 1, name));
                int to = a.size() > 2 ? Ops.toInt(a.get(2)) : s.length();
                // Negative positions count from the end, and both bounds are then clamped into the
                // string, so an inverted range gives "". substr("hello", -3) gives "llo", and
                // substr("hello", 1, -1) gives "ell".
                if (from < 0) from = Math.max(0, s.length() + from);
                if (to < 0) to = Math.max(0, s.length() + to);
                from = Math.min(from, s.length());
                to = Math.min(Math.max(to, from), s.length());
                return s.substring(from, to);
            }
            case "replace":
                return s(a, 0, name).replace(s(a, 1, name), s(a, 2, name));
            case "split": {
                String s = s(a, 0, name);
                // The separator is literal text, not a regex, and defaults to a single space.
                String sep = a.size() > 1 ? s(a, 1, name) : " ";
                List<Object> out = new ArrayList<>();
                if (sep.isEmpty()) {
                    // An empty separator yields one string per UTF-16 char.
                    for (char ch : s.toCharArray()) out.add(String.valueOf(ch));
                    return out;
                }
                int from = 0;
                while (true) {
                    int idx = s.indexOf(sep, from);
                    if (idx < 0) break;
                    out.add(s.substring(from, idx));
                    from = idx + sep.length();
                    if (out.size() > MAX_LIST) throw new GalrizaException("Too many parts");
                }
                // The text after the last separator is always added, so "a,,b" gives ["a","","b"],
                // "a," gives ["a",""], and "" gives [""].
                out.add(s.substring(from));
                return out;
            }
            case "join": {
                List<Object> l = Ops.asList(arg(a, 0, name));
                // Items are rendered with Ops.str and joined with "," by default. The size check
                // runs after each item, so the error fires as soon as the text passes MAX_STRING.
                String sep = a.size() > 1 ? s(a, 1, name) : ",";
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < l.size(); i++) {
                    if (i > 0) sb.append(sep);
                    sb.append(Ops.str(l.get(i)));
                    if (sb.length() > MAX_STRING) throw new GalrizaException("String too large");
                }
                return sb.toString();
            }
            case "contains": {
                Object container = arg(a, 0, name);
                Object item = arg(a, 1, name);
                // Strings test for a substring of the item's text form, lists use Ops.eq on
                // elements, and maps test for the item's text form as a key. Null and other
                // containers give false.
                if (container instanceof String s) return s.contains(Ops.str(item));
                if (container instanceof List<?> l) {
                    for (Object o : l) if (Ops.eq(o, item)) return true;
                    return false;
                }
                if (container instanceof Map<?, ?> m) return m.containsKey(Ops.str(item));
                return false;
            }
            case "startswith":
                return s(a, 0, name).startsWith(s(a, 1, name));
            case "endswith":
                return s(a, 0, name).endsWith(s(a, 1, name));
            case "indexof": {
                Object container = arg(a, 0, name);
                if (container instanceof List<?> l) {
                    // List search uses Ops.eq. Any other container is turned into text and
                    // searched for the substring, giving -1 when it is absent.
                    for (int i = 0; i < l.size(); i++) if (Ops.eq(l.get(i), arg(a, 1, name))) return (long) i;
                    return -1L;
                }
                return (long) Ops.str(container).indexOf(s(a, 1, name));
            }
            case "lastindexof":
                return (long) s(a, 0, name).lastIndexOf(s(a, 1, name));
            case "repeat":
                // Delegates to Ops.mul on a string and a count, the same rule as the * operator on
                // strings.
                return Ops.mul(Ops.str(arg(a, 0, name)), Ops.toLong(arg(a, 1, name)));
            case "padleft":
            case "padright": {
                String s = s(a, 0, name);
                int n = Ops.toInt(arg(a, 1, name));
                String pad = a.size() > 2 ? s(a, 2, name) : " ";
                // A target width above 100000 or an empty pad string is rejected before any
                // building starts.
                if (pad.isEmpty() || n > 100000) throw new GalrizaException(name + "(): bad padding");
                StringBuilder sb = new StringBuilder();
                int missing = Math.max(0, n - s.length());
                // The pad cycles from its first char. padleft("7", 4, "ab") has 3 missing, builds
                // "aba" and returns "aba7". A string already at least n long comes back unchanged.
                for (int i = 0; i < missing; i++) sb.append(pad.charAt(i % pad.length()));
                return name.equals("padleft") ? sb + s : s + sb;
            }
            case "fmt": {
                // Uses 2 decimals by default and allows 0 to 15. fmt(3.14159) gives "3.14" and
                // fmt(2, 0) gives "2".
                int decimals = a.size() > 1 ? Ops.toInt(a.get(1)) : 2;
                if (decimals < 0 || decimals > 15) throw new GalrizaException("fmt(): decimals must be 0-15");
                return String.format(Locale.ROOT, "%." + decimals + "f", d(a, 0, name));
            }
            case "format": {
                String pattern = s(a, 0, name);
                Object[] rest = a.subList(1, a.size()).toArray();
                // Widths and precisions are summed first, since the formatter builds each padded
                // piece whole and one large field could exhaust memory.
                long fields = 0;
                // Each width and precision found is added to the total. A run of more than 9
                // digits counts as over the cap immediately, so parseLong never sees a huge
                // number. "%10s|%.3f" totals 10 + 3 = 13.
                for (Matcher w = FORMAT_FIELD.matcher(pattern); w.find(); )
                    for (String n : new String[] {w.group(1), w.group(2)})
                        if (n != null && !n.isEmpty())
                            fields += n.length() > 9 ? MAX_STRING + 1L : Long.parseLong(n);
                if (fields > MAX_STRING) throw new GalrizaException("String too large");
                try {
                    // The remaining script values are passed as-is as format arguments. Bad
                    // patterns or argument types come back as a GalrizaException.
                    return String.format(Locale.ROOT, pattern, rest);
                } catch (IllegalFormatException ex) {
                    throw new GalrizaException("format(): " + ex.getMessage());
                }
            }
            case "regexmatch":
                // The text is the first argument and the pattern the second. The whole text must
                // match, not just part of it.
                return regex(s(a, 1, name)).matcher(s(a, 0, name)).matches();
            case "regexfind": {
                Matcher m = regex(s(a, 1, name)).matcher(s(a, 0, name));
                List<Object> out = new ArrayList<>();
                while (m.find() && out.size() < MAX_LIST) out.add(m.group());
                return out;
            }
            case "regexreplace":
                // Because this uses replaceAll, $n in the replacement refers to a capture group
                // and backslashes escape characters.
                return regex(s(a, 1, name)).matcher(s(a, 0, name)).replaceAll(s(a, 2, name));

            // ------------------------------------------------------------- lists
            case "list":
                // Returns a new list of the arguments exactly as they were passed.
                return new ArrayList<Object>(a);
            case "range": {
                long from, to, step = 1;
                // With one argument, the range runs from 0 up to n exclusive.
                if (a.size() == 1) {
                    from = 0;
                    to = Ops.toLong(a.get(0));
                } else {
                    from = Ops.toLong(arg(a, 0, name));
                    to = Ops.toLong(arg(a, 1, name));
                    if (a.size() > 2) step = Ops.toLong(a.get(2));
                }
                if (step == 0) throw new GalrizaException("range(): step cannot be 0");
                List<Object> out = new ArrayList<>();
                // The direction of the test follows the sign of step. range(5, 0, -2) gives
                // [5,3,1], while range(0, 5, -1) gives [].
                for (long i = from; step > 0 ? i < to : i > to; i += step) {
                    out.add(i);
                    if (out.size() > MAX_LIST) throw new GalrizaException("range(): too many elements");
                }
                return out;
            }
            case "append": {
                // Builds a new list, so the source list is not modified. The added value passes
                // through Ops.copy.
                List<Object> out = new ArrayList<>(Ops.asList(arg(a, 0, name)));
                out.add(Ops.copy(arg(a, 1, name)));
                return out;
            }
            case "prepend": {
                List<Object> out = new ArrayList<>();
                out.add(Ops.copy(arg(a, 1, name)));
                out.addAll(Ops.asList(arg(a, 0, name)));
                return out;
            }
            case "slice": {
                Object src = arg(a, 0, name);
                // A string source reuses substr with the same arguments and index rules.
                if (src instanceof String) return call("substr", a, ctx);
                List<Object> l = Ops.asList(src);
                int from = Ops.toInt(arg(a, 1, name));
                int to = a.size() > 2 ? Ops.toInt(a.get(2)) : l.size();
                // Uses the same negative-index and clamping rules as substr. slice([1,2,3,4], -2)
                // gives [3,4].
                if (from < 0) from = Math.max(0, l.size() + from);
                if (to < 0) to = Math.max(0, l.size() + to);
                from = Math.min(from, l.size());
                to = Math.min(Math.max(to, from), l.size());
                return new ArrayList<>(l.subList(from, to));
            }
            case "sort": {
                List<Object> out = new ArrayList<>(Ops.asList(arg(a, 0, name)));
                // Sorts a copy with Ops.compare. Java's list sort is stable, so equal elements
                // keep their order.
                out.sort(Ops::compare);
                return out;
            }
            case "reverse": {
                Object src = arg(a, 0, name);
                // StringBuilder.reverse keeps surrogate pairs together.
                if (src instanceof String s) return new StringBuilder(s).reverse().toString();
                List<Object> out = new ArrayList<>(Ops.asList(src));
                Collections.reverse(out);
                return out;
            }
            case "shuffle": {
                List<Object> out = new ArrayList<>(Ops.asList(arg(a, 0, name)));
                Collections.shuffle(out, ctx.random);
                return out;
            }
            case "pick": {
                List<Object> l = Ops.asList(arg(a, 0, name));
                return l.isEmpty() ? null : l.get(ctx.random.nextInt(l.size()));
            }
            case "sum": {
                Object acc = 0L;
                // Starts from 0L and folds with Ops.add after Ops.num, so an empty list sums to 0.
                for (Object o : Ops.asList(arg(a, 0, name))) acc = Ops.add(acc, Ops.num(o));
                return acc;
            }
            case "avg": {
                List<Object> l = Ops.asList(arg(a, 0, name));
                if (l.isEmpty()) return null;
                double acc = 0;
                // Always averages in double. An empty list gives null instead of dividing by zero.
                for (Object o : l) acc += Ops.toDouble(o);
                return acc / l.size();
            }
            case "first": {
                List<Object> l = Ops.asList(arg(a, 0, name));
                return l.isEmpty() ? null : l.get(0);
            }
            case "last": {
                List<Object> l = Ops.asList(arg(a, 0, name));
                return l.isEmpty() ? null : l.get(l.size() - 1);
            }
            case "get": {
                // get(container, key) with an optional default
                Object v = Ops.index(arg(a, 0, name), arg(a, 1, name));
                // Falls back to the default whenever Ops.index yields null, which also includes a
                // key whose stored value is null.
                return v != null ? v : (a.size() > 2 ? a.get(2) : null);
            }
            case "keys":
                // Returns a new list in the map's own iteration order.
                return new ArrayList<Object>(Ops.asMap(arg(a, 0, name)).keySet());
            case "values":
                return new ArrayList<Object>(Ops.asMap(arg(a, 0, name)).values());
            case "has": {
                Object container = arg(a, 0, name);
                Object key = arg(a, 1, name);
                // Maps are tested by the key's text form, lists by Ops.eq membership. Any other
                // value gives false.
                if (container instanceof Map<?, ?> m) return m.containsKey(Ops.str(key));
                if (container instanceof List<?> l) {
                    for (Object o : l) if (Ops.eq(o, key)) return true;
                }
                return false;
            }
            case "merge":
                // Combines the two values with Ops.add.
                return Ops.add(arg(a, 0, name), arg(a, 1, name)); // same rule as +
            case "put": {
                // Changes a copy, so the source map keeps its contents. Re-putting an existing key
                // keeps that key's position in the LinkedHashMap order.
                Map<String, Object> out = new LinkedHashMap<>(Ops.asMap(arg(a, 0, name)));
                out.put(s(a, 1, name), Ops.copy(arg(a, 2, name)));
                return out;
            }
            case "remove": {
                Object container = arg(a, 0, name);
                if (container instanceof Map<?, ?> m) {
                    Map<String, Object> out = new LinkedHashMap<>(Ops.asMap(m));
                    // Removes by the key's text form from a copied map.
                    out.remove(s(a, 1, name));
                    return out;
                }
                List<Object> out = new ArrayList<>(Ops.asList(container));
                int i = Ops.toInt(arg(a, 1, name));
                // A negative index counts from the end, so remove([a,b,c], -1) drops c. An index
                // still out of range returns an unchanged copy.
                if (i < 0) i += out.size();
                if (i >= 0 && i < out.size()) out.remove(i);
                return out;
            }
            case "unique": {
                List<Object> out = new ArrayList<>();
                outer:
                for (Object o : Ops.asList(arg(a, 0, name))) {
                    // Keeps the first occurrence of each value under Ops.eq. It compares against
                    // every kept value, so it takes quadratic time.
                    for (Object e : out) if (Ops.eq(e, o)) continue outer;
                    out.add(o);
                }
                return out;
            }
            case "flatten": {
                List<Object> out = new ArrayList<>();
                for (Object o : Ops.asList(arg(a, 0, name))) {
                    // Flattens one level only: [[1,[2]],3] gives [1,[2],3].
                    if (o instanceof List<?> inner) out.addAll(inner);
                    else out.add(o);
                }
                return out;
            }
            case "count": {
                long n = 0;
                for (Object o : Ops.asList(arg(a, 0, name))) if (Ops.eq(o, arg(a, 1, name))) n++;
                return n;
            }

            // -------------------------------------------------------- json + misc
            case "json":
                return Json.write(arg(a, 0, name));
            case "parse":
                return Json.parse(s(a, 0, name));
            case "typeof":
                return Ops.typeName(arg(a, 0, name));
            case "isnull":
                return arg(a, 0, name) == null;
            case "isnum":
                return Ops.isNumeric(arg(a, 0, name));
            case "isstr":
                return arg(a, 0, name) instanceof String;
            case "islist":
                return arg(a, 0, name) instanceof List;
            case "ismap":
                return arg(a, 0, name) instanceof Map;
            case "now":
                // Milliseconds since the Unix epoch.
                return System.currentTimeMillis();
            case "date": {
                // Uses a default pattern when none is given, the current time when no millisecond
                // value is given, and always the JVM's default time zone.
                String fmt = a.isEmpty() ? "yyyy-MM-dd HH:mm:ss" : s(a, 0, name);
                long ms = a.size() > 1 ? Ops.toLong(a.get(1)) : System.currentTimeMillis();
                try {
                    return DateTimeFormatter.ofPattern(fmt).withZone(ZoneId.systemDefault())
                            .format(Instant.ofEpochMilli(ms));
                } catch (IllegalArgumentException ex) {
                    throw new GalrizaException("date(): bad pattern");
                }
            }
            case "uuid":
                // Uses UUID.randomUUID, not ctx.random.
                return UUID.randomUUID().toString();
            case "sha256":
                return hash("SHA-256", s(a, 0, name));
            case "md5":
                return hash("MD5", s(a, 0, name));
            case "b64enc":
                // Encodes the string's UTF-8 bytes with the standard Base64 alphabet and padding.
                return Base64.getEncoder().encodeToString(s(a, 0, name).getBytes(StandardCharsets.UTF_8));
            case "b64dec":
                try {
                    // Decoded bytes are read as UTF-8. Invalid input is reported as a
                    // GalrizaException and does not escape as an IllegalArgumentException.
                    return new String(Base64.getDecoder().decode(s(a, 0, name)), StandardCharsets.UTF_8);
                } catch (IllegalArgumentException ex) {
                    throw new GalrizaException("b64dec(): invalid base64");
                }
            case "selfid":
                // Returns whatever key the context carries, without any conversion.
                return ctx.selfKey;
            default:
                // Unknown names, including the lazy ones, end here.
                return NOT_FOUND;
        }
    }

    private static Pattern regex(String p) {
        try {
            // The pattern is compiled afresh on every call, and syntax errors become
            // GalrizaException with the parser's description.
            return Pattern.compile(p);
        } catch (PatternSyntaxException e) {
            throw new GalrizaException("Bad regex: " + e.getDescription());
        }
    }

    private static String hash(String algo, String s) {
        try {
            // Digests the UTF-8 bytes and renders them as lowercase hex, the HexFormat.of()
            // default.
            return HexFormat.of().formatHex(MessageDigest.getInstance(algo)
                    .digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new GalrizaException("Hash algorithm unavailable");
        }
    }

    private static Object arg(List<Object> a, int i, String fn) {
        // The message uses a 1-based position, so index 1 is reported as "argument 2".
        if (i >= a.size()) throw new GalrizaException(fn + "() is missing argument " + (i + 1));
        return a.get(i);
    }

    private static double d(List<Object> a, int i, String fn) {
        return Ops.toDouble(arg(a, i, fn));
    }

    private static String s(List<Object> a, int i, String fn) {
        // Text view of an argument via Ops.str. It throws the same missing-argument error as arg.
        return Ops.str(arg(a, i, fn));
    }
}
