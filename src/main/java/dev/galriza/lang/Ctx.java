package dev.galriza.lang;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Evaluation context: a global {@link Vars} namespace, a stack of local overlays (lookups check the innermost
 * frame first), host-function dispatch, a step limit so runaway expressions cannot hang the thread, and a
 * nesting-depth limit that fails with a GalrizaException.
 */
public final class Ctx {

    public static final int MAX_STEPS = 200_000;
    public static final int MAX_DEPTH = 100;

    public final Vars vars;
    /** Key of the caller; "console" when none is given. */
    public final String selfKey;
    public final HostFns host;
    public final Random random;

    /** Local variable frames; the most recently pushed frame is searched first. */
    private final Deque<Map<String, Object>> overlays = new ArrayDeque<>();

    private int steps;
    private int depth;

    public Ctx(Vars vars, String selfKey, HostFns host, Random random) {
        this.vars = vars;
        // A null caller key is stored as "console".
        this.selfKey = selfKey == null ? "console" : selfKey;
        this.host = host;
        this.random = random == null ? new Random() : random;
    }

    /** Same as above with a new unseeded Random. */
    public Ctx(Vars vars, String selfKey, HostFns host) {
        this(vars, selfKey, host, null);
    }

    /**
     * Counts across the whole evaluation until resetSteps; the 200,001st step throws.
     */
    void step() {
        if (++steps > MAX_STEPS) {
            throw new GalrizaException("Expression too expensive (step limit " + MAX_STEPS + ")");
        }
    }

    /**
     * The increment happens before the check, so every enter needs a matching exit even when enter
     * throws, or depth stays raised.
     */
    void enter() {
        if (++depth > MAX_DEPTH) {
            throw new GalrizaException("Expression nested too deeply");
        }
    }

    void exit() {
        depth--;
    }

    /** Resets the step counter - call once at the start of every top-level evaluation. Depth must balance on its own. */
    public void resetSteps() {
        steps = 0;
    }

    // --- Local overlay management ---

    public void pushOverlay(Map<String, Object> frame) {
        overlays.push(frame);
    }

    public void popOverlay() {
        overlays.pop();
    }

    public Map<String, Object> newOverlay() {
        return new HashMap<>();
    }

    boolean overlayHas(String name) {
        // ArrayDeque iterates from the head, where push inserts, so the innermost frame shadows
        // outer ones.
        for (Map<String, Object> frame : overlays) {
            if (frame.containsKey(name)) {
                return true;
            }
        }
        return false;
    }

    Object overlayGet(String name) {
        for (Map<String, Object> frame : overlays) {
            // containsKey rather than a null check, so a local bound to null still shadows outer
            // frames. A null return is ambiguous, so callers can use overlayHas.
            if (frame.containsKey(name)) {
                return frame.get(name);
            }
        }
        return null;
    }

    // --- Convenience: parse + evaluate a standalone expression ---

    public Object eval(String expression) {
        // Each standalone evaluation gets a fresh step budget.
        resetSteps();
        return Expr.eval(Expr.parse(expression), this);
    }

    /** Functions provided by the host environment. */
    public interface HostFns {

        boolean has(String name);

        Object call(String name, List<Object> args);
    }
}
