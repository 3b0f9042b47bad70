package dev.galriza.lang;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The variable store: global, self and storage scopes, with the per-call
 *  overlay living on the {@link Ctx}. Entry points that touch the maps take the
 *  store lock. */
public final class Vars {

    /**
     * Checked in set against the number of top-level global keys only, and only after the value
     * has been stored.
     */
    public static final int MAX_ENTRIES = 100_000;

    /** true once anything is written; volatile so it is visible across threads. */
    private volatile boolean dirty;

    private final Map<String, Object> global = new LinkedHashMap<>();
    /**
     * Keyed by the ctx self key; unlike the other maps this one does not keep insertion order, so
     * saved self entries come out in hash order.
     */
    private final Map<String, Map<String, Object>> self = new ConcurrentHashMap<>();
    /** storage compounds: server-global ones by id, and per owner by id. */
    private final Map<String, Map<String, Object>> storageGlobal = new LinkedHashMap<>();
    private final Map<String, Map<String, Map<String, Object>>> storageOwned = new LinkedHashMap<>();

    /**
     * The live map, not a copy; writes made through it do not set dirty.
     */
    public synchronized Map<String, Object> global() { return global; }

    public synchronized Map<String, Object> self(String key) {
        // A plain read creates an empty map here; toJson skips empty self maps, so such reads are
        // never saved.
        return self.computeIfAbsent(key, k -> new LinkedHashMap<>());
    }

    /** The storage compound for {@code id} — global (owner == null) or owned
     *  (owner = owner key). Created when {@code create} is set, else null if missing. */
    public synchronized Map<String, Object> storage(String id, String owner, boolean create) {
        // Without create, an unknown owner yields null and no owner map is made.
        Map<String, Map<String, Object>> m = owner == null ? storageGlobal
            : (create ? storageOwned.computeIfAbsent(owner, k -> new LinkedHashMap<>())
                      : storageOwned.get(owner));
        if (m == null) return null;
        if (create) return m.computeIfAbsent(id, k -> new LinkedHashMap<>());
        return m.get(id);
    }

    public void touch() { dirty = true; }
    public boolean isDirty() { return dirty; }
    public void clearDirty() { dirty = false; }

    // -- reads ---------------------------------------------------------------

    /** A bare name: overlay wins, 'global'/'self' are scopes, else global. */
    public synchronized Object lookup(Ctx ctx, String name) {
        // The overlay is checked first, so a per-call variable named global or self hides those
        // scopes.
        if (ctx.overlayHas(name)) return ctx.overlayGet(name);
        return switch (name) {
            case "global" -> global;
            case "self" -> self(ctx.selfKey);
            default -> global.get(name);
        };
    }

    /** A parsed access: root, then literal keys and [expr] index steps. */
    public record Path(String root, List<Object> steps) {
        @Override public String toString() {
            StringBuilder sb = new StringBuilder(root);
            for (Object s : steps) {
                if (s instanceof String k) sb.append('.').append(k);
                else sb.append('[').append(s).append(']');
            }
            return sb.toString();
        }
    }

    /** A parsed index expression inside [...], evaluated against the ctx at resolve. */
    public record IndexStep(Expr.Node expr) {
        @Override public String toString() { return ".."; }
    }

    private Map<String, Object> rootMap(Ctx ctx, Path path) {
        String r = path.root();
        // A bare self or global has no steps; get answers that itself and set/remove reject it, so
        // this fallback never serves a bare scope name.
        if (r.equals("self") && !path.steps().isEmpty()) return self(ctx.selfKey);
        if (r.equals("global") && !path.steps().isEmpty()) return global;
        // any other root is a key in the global map
        return global;
    }

    private List<Object> effective(Ctx ctx, Path path) {
        List<Object> out = new ArrayList<>();
        String r = path.root();
        // self/global roots are consumed by rootMap; any other root is itself the first key.
        boolean scoped = r.equals("self") || r.equals("global");
        // For example a.b[1+1] gives steps a, b, 2 against global, while self.x gives the single
        // step x against the self map.
        if (!scoped) out.add(r);
        for (Object s : path.steps())
            out.add(s instanceof IndexStep is ? Expr.eval(is.expr(), ctx) : s);
        return out;
    }

    public synchronized Object get(Ctx ctx, Path path) {
        List<Object> steps = effective(ctx, path);
        // A bare scope name yields the live scope map itself.
        if (path.steps().isEmpty() && (path.root().equals("self") || path.root().equals("global")))
            return path.root().equals("self") ? self(ctx.selfKey) : global;
        Object cur = rootMap(ctx, path);
        for (Object s : steps) {
            // A missing intermediate value makes the whole read null rather than an error.
            if (cur == null) return null;
            cur = Ops.index(cur, s);
        }
        return cur;
    }

    // -- writes --------------------------------------------------------------

    public synchronized void set(Ctx ctx, Path path, Object value) {
        List<Object> steps = effective(ctx, path);
        if (steps.isEmpty())
            throw new GalrizaException("Cannot assign to '" + path.root() + "' directly");
        Object cur = rootMap(ctx, path);
        for (int i = 0; i < steps.size() - 1; i++) {
            Object key = steps.get(i);
            Object next = Ops.index(cur, key);
            // A scalar or missing value on the way is replaced: with x = 5, setting x.y = 1 leaves
            // x as {y: 1}.
            if (!(next instanceof Map) && !(next instanceof List)) {
                next = new LinkedHashMap<String, Object>();
                put(cur, key, next);
            }
            cur = next;
        }
        put(cur, steps.get(steps.size() - 1), Ops.copy(value));
        // Set only after put succeeds; a failed put leaves dirty unchanged.
        dirty = true;
        // Thrown after the write, so the write that crossed the limit stays in place.
        if (global.size() > MAX_ENTRIES) throw new GalrizaException("Too many variables");
    }

    /** Remove a key; whole scopes go through clear(). */
    public synchronized Object remove(Ctx ctx, Path path) {
        List<Object> steps = effective(ctx, path);
        if (steps.isEmpty()) throw new GalrizaException("Cannot delete '" + path.root() + "'");
        Object cur = rootMap(ctx, path);
        for (int i = 0; i < steps.size() - 1; i++) {
            cur = Ops.index(cur, steps.get(i));
            // A missing intermediate value removes nothing and does not set dirty.
            if (cur == null) return null;
        }
        Object key = steps.get(steps.size() - 1);
        // Set even when the key turns out to be absent.
        dirty = true;
        if (cur instanceof Map<?, ?> m) return m.remove(Ops.str(key));
        if (cur instanceof List<?> l) {
            int i = Ops.toInt(key);
            // Negative indexes count from the end: -1 on a list of size 3 removes index 2;
            // anything still out of range returns null without error.
            if (i < 0) i += l.size();
            return i >= 0 && i < l.size() ? l.remove(i) : null;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static void put(Object container, Object key, Object value) {
        if (container instanceof Map<?, ?> m) ((Map<String, Object>) m).put(Ops.str(key), value);
        else if (container instanceof List<?> l) {
            List<Object> list = (List<Object>) l;
            int i = Ops.toInt(key);
            if (i < 0) i += list.size();
            // An index equal to the size appends: on a list of size 3, index 3 appends, -1
            // replaces index 2, and 4 or -4 throws.
            if (i == list.size()) list.add(value);
            else if (i >= 0 && i < list.size()) list.set(i, value);
            else throw new GalrizaException("List index " + key + " out of range (size " + list.size() + ")");
        } else throw new GalrizaException("Cannot assign into " + Ops.typeName(container));
    }

    /** Empty a scope: global, one self map, or both. */
    public synchronized void clear(String scope, String selfKey) {
        switch (scope) {
            case "global" -> global.clear();
            // Drops the whole self map; the next self() call recreates it empty. Storage compounds
            // are never cleared here, not even by all.
            case "self" -> self.remove(selfKey);
            case "all" -> { global.clear(); self.clear(); }
            default -> throw new GalrizaException("Unknown scope '" + scope + "' (global, self, all)");
        }
        dirty = true;
    }

    // -- persistence (one blob for the whole store) ---------------------------

    /** The whole store as plain maps; empty self and owned-storage maps are skipped. */
    public synchronized Map<String, Object> toJson() {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("global", Ops.copy(global));
        Map<String, Object> selves = new LinkedHashMap<>();
        self.forEach((k, v) -> { if (!v.isEmpty()) selves.put(k, Ops.copy(v)); });
        out.put("self", selves);
        Map<String, Object> storage = new LinkedHashMap<>();
        // Global storage compounds are written even when empty; only owned ones are filtered.
        storage.put("global", Ops.copy(storageGlobal));
        Map<String, Object> owned = new LinkedHashMap<>();
        storageOwned.forEach((k, v) -> { if (!v.isEmpty()) owned.put(k, Ops.copy(v)); });
        // fromJson reads owned storage back from this same "player" key.
        storage.put("player", owned);
        out.put("storage", storage);
        return out;
    }

    @SuppressWarnings("unchecked")
    public synchronized void fromJson(Object json) {
        // The store is emptied first, so input that is not a map leaves it empty.
        global.clear();
        self.clear();
        storageGlobal.clear();
        storageOwned.clear();
        if (!(json instanceof Map<?, ?> root)) return;
        if (root.get("storage") instanceof Map<?, ?> st) {
            if (st.get("global") instanceof Map<?, ?> g)
                g.forEach((k, v) -> { if (v instanceof Map<?,?>) storageGlobal.put(String.valueOf(k), asCompound(v)); });
            if (st.get("player") instanceof Map<?, ?> pl) {
                pl.forEach((owner, ids) -> {
                    if (!(ids instanceof Map<?, ?> im)) return;
                    Map<String, Map<String, Object>> inner = new LinkedHashMap<>();
                    im.forEach((k, v) -> { if (v instanceof Map<?,?>) inner.put(String.valueOf(k), asCompound(v)); });
                    storageOwned.put(String.valueOf(owner), inner);
                });
            }
        }
        if (root.get("global") instanceof Map<?, ?> g)
            g.forEach((k, v) -> global.put(String.valueOf(k), v));
        if (root.get("self") instanceof Map<?, ?> s)
            s.forEach((k, v) -> {
                if (v instanceof Map<?, ?>) {
                    Map<String, Object> m = new LinkedHashMap<>();
                    ((Map<?, ?>) v).forEach((ik, iv) -> m.put(String.valueOf(ik), iv));
                    self.put(String.valueOf(k), m);
                }
            });
        // A freshly loaded store counts as unchanged.
        dirty = false;
    }

    /** A stored value as an isolated compound, copied via Nbt.copy. */
    private static Map<String, Object> asCompound(Object o) {
        return (Map<String, Object>) dev.galriza.lang.Nbt.copy(o);
    }
}
