package dev.galriza.script;

import dev.galriza.lang.Ops;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * How live game objects become script values. The host registers its adapters at enable; this
 * package only asks them for text and names, so it never depends on the server API.
 * <p>
 * Registration uses copy-on-write lists, since events may arrive off the main thread while a
 * reload registers again.
 */
public final class Adapters {

    /** One kind of live object: whether it handles a value, the names it matches by, and its text. */
    public interface Adapter {
        boolean handles(Object v);

        /** Every name a match pattern may compare the value by. */
        List<String> candidates(Object v);

        /** The value as text, e.g. an entity's UUID or an item's id. */
        String text(Object v);
    }

    /** Asked in registration order; the first that handles a value wins. */
    private static final List<Adapter> ADAPTERS = new CopyOnWriteArrayList<>();
    private static final List<Predicate<Object>> ENTITY_TESTS = new CopyOnWriteArrayList<>();
    private static final List<Function<Object, String>> TYPE_OF = new CopyOnWriteArrayList<>();

    private Adapters() {}

    public static void register(Adapter a) { ADAPTERS.add(a); }

    public static void registerEntityTest(Predicate<Object> test) { ENTITY_TESTS.add(test); }

    public static void registerTypeOf(Function<Object, String> typeOf) { TYPE_OF.add(typeOf); }

    /** Forgets every adapter, entity test and type function. */
    public static void clear() {
        ADAPTERS.clear();
        ENTITY_TESTS.clear();
        TYPE_OF.clear();
    }

    private static Adapter find(Object v) {
        for (Adapter a : ADAPTERS)
            if (a.handles(v)) return a;
        return null;
    }

    /**
     * The value as text: the handling adapter's text, otherwise the plain script value's text
     * ("null" for null, integers widened to long and floats to double).
     */
    public static String text(Object v) {
        if (v == null) return "null";
        Adapter a = find(v);
        if (a != null) return a.text(v);
        if (v instanceof String s) return s;
        if (v instanceof Long || v instanceof Double || v instanceof Boolean || v instanceof List<?>
                || v instanceof Map<?, ?>) return Ops.str(v);
        if (v instanceof Float f) return Ops.str(f.doubleValue());
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) return Ops.str(((Number) v).longValue());
        return String.valueOf(v);
    }

    /** Every name the value matches by: the handling adapter's names, otherwise its text alone. */
    public static List<String> candidates(Object v) {
        Adapter a = v == null ? null : find(v);
        return a != null ? a.candidates(v) : List.of(text(v));
    }

    /** Does any registered entity test accept the value? */
    public static boolean isEntity(Object v) {
        for (Predicate<Object> t : ENTITY_TESTS)
            if (t.test(v)) return true;
        return false;
    }

    /** The value's type id (e.g. "minecraft:zombie") from the first type function that knows it, or null. */
    public static String typeOf(Object v) {
        for (Function<Object, String> t : TYPE_OF) {
            String s = t.apply(v);
            if (s != null) return s;
        }
        return null;
    }
}
