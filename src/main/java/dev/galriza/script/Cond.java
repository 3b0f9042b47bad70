/*
 * Tests one parsed condition against a Runner and a Frame, choosing the check by kind and
 * inverting the result when negate is set. Expression and cooldown arguments are interpolated by
 * the runner before use. Event filters are checked against the frame's EventData, first by event
 * name or class, then by comparing each bracket option with a field looked up by name.
 */
package dev.galriza.script;

import dev.galriza.lang.Dur;
import dev.galriza.lang.GalrizaException;
import dev.galriza.lang.Ops;

import java.util.Map;

/**
 * One condition of {@code if}, {@code while} and {@code execute if|unless}: an expression
 * ({@code expr "x > 1"}), a function's result ({@code function ns:fn}), {@code galriza:} storage
 * ({@code data storage galriza:x path}), the running event and its fields ({@code event[breakBlock[block=stone]]})
 * or a cooldown ({@code cooldown <key> <duration>}); {@code unless} negates it.
 */
public final class Cond {

    public enum Kind { EXPR, FUNCTION, DATA, EVENT, COOLDOWN }

    public final Kind kind;
    /** The expression, function id, {@code <storage> <path>}, event filter or {@code <key> <duration>}. */
    public final String arg;
    public final boolean negate;

    public Cond(Kind kind, String arg, boolean negate) {
        this.kind = kind;
        this.arg = arg;
        this.negate = negate;
    }

    public boolean test(Runner r, Frame f) {
        // negate != result acts as an exclusive or: with negate false the result passes through,
        // and with negate true it is inverted.
        return negate != switch (kind) {
            case EXPR -> Ops.truthy(r.ctx(f).eval(r.interp(arg, f)));
            case FUNCTION -> r.functionPasses(r.extras.functionOf(arg), f);
            case DATA -> r.data.exists(arg, f);
            case EVENT -> event(arg, f);
            case COOLDOWN -> {
                // The interpolated text gives the key and then the duration, so "kit 5s" checks
                // key kit against 5s converted to ticks.
                String[] p = Runner.splitFirst(r.interp(arg, f));
                yield r.cooldownReady(f, p[0], Dur.parseTicks(p[1]));
            }
        };
    }

    /**
     * {@code name}, {@code name[field=value,…]} or {@code [field=value,…]}: the running event has that name (or
     * event class) and every field matches. A field is looked up among the event's fields, then its roles, then
     * the event object's own getters.
     */
    private static boolean event(String filter, Frame f) {
        // With no running event every event condition is false, so unless event[...] holds outside
        // events.
        if (f.event == null) return false;
        // A bare [...] filter gets an empty name, which skips the name check; a filter without
        // brackets gets null options and tests only the name.
        String[] head = filter.startsWith("[") ? new String[]{"", filter.substring(1, filter.length() - 1)}
            : Bracket.head(filter);
        if (!head[0].isEmpty() && !isEvent(f.event, head[0])) return false;
        if (head[1] == null) return true;
        Bracket.Opts o = Bracket.parse(head[1]);
        for (String key : o.keys()) {
            // Keys are checked in written order and the first mismatch fails the filter; an
            // unknown field on an event without a raw object throws instead of failing.
            if (!Match.matches(field(f.event, key), o.text(key))) return false;
        }
        return true;
    }

    private static boolean isEvent(EventData e, String name) {
        if (e.name.equalsIgnoreCase(name)) return true;
        // Walks the raw object's class chain, so a filter may name a superclass by its simple or
        // full name.
        for (Class<?> c = e.raw == null ? null : e.raw.getClass(); c != null; c = c.getSuperclass())
            if (c.getSimpleName().equals(name) || c.getName().equals(name)) return true;
        return false;
    }

    private static Object field(EventData e, String key) {
        // fields are searched before roles, so a name present in both gives the field's value;
        // keys compare ignoring case.
        for (Map<String, ?> m : java.util.List.of(e.fields, e.roles))
            for (Map.Entry<String, ?> en : m.entrySet())
                if (en.getKey().equalsIgnoreCase(key)) return en.getValue();
        if (e.raw == null) throw new GalrizaException("the " + e.name + " event has no field '" + key + "'");
        return Reflect.get(e.raw, key);
    }
}
