package dev.galriza.script;

import dev.galriza.lang.Config;
import dev.galriza.lang.Ctx;
import dev.galriza.lang.Fs;
import dev.galriza.lang.Http;
import dev.galriza.lang.GalrizaException;
import dev.galriza.lang.Ops;
import dev.galriza.lang.Shapes;
import dev.galriza.lang.Vars;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Galriza's script runtime: runs parsed statements ({@link Stmt}) against a {@link Host}.
 *
 * <p>A command line is expanded (macros, accessor groups, {@code ${ }} interpolation) and dispatched
 * to the server; galriza's own statements run here.
 *
 * <p>{@link #vars} is one store for the whole runner. {@link #scripts} maps names to parsed scripts
 * so {@code call} can run them; loops are capped by {@link #maxLoop} so a bad {@code while} or {@code
 * repeat} can't hang the server thread, and {@code call} by {@link #maxDepth}.
 *
 * <p>{@code delay} and repeating timers run on the host scheduler through {@link Host#runLater}/{@link
 * Host#runTimer}, so they never sleep on a server thread. A delay body runs as a new root frame with
 * the capturing frame's sender and self; its {@code return} just ends that body. A repeating timer
 * without an id gets an automatic one; re-running its id replaces the old timer.
 */
public final class Runner {

    /** Command that runs a deferred exec step: {@code nillarun <root id> <step id>} */
    public static final String RUN_COMMAND = "nillarun";

    private static final java.util.regex.Pattern UUID = java.util.regex.Pattern.compile(
        "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");

    /** Thrown (without a stack trace) by return/break to unwind to the call site or loop */
    private static final class Signal extends RuntimeException {
        final boolean isBreak;
        /**
         * Zero for a break and for a bare return. Only hasValue says whether it means anything.
         */
        final long value;           // return <int>; meaningless when break or !hasValue
        final boolean hasValue;     // set by return <int> and return fail
        Signal(boolean isBreak) {
            // No suppression and no writable stack trace, which keeps throwing cheap when used for
            // control flow.
            super(null, null, false, false);
            this.isBreak = isBreak;
            this.value = 0;
            this.hasValue = false;
        }
        Signal(long value) {
            super(null, null, false, false);
            this.isBreak = false;
            this.value = value;
            this.hasValue = true;
        }
    }

    /** A script error already carrying its location; rethrown unchanged */
    private static final class Located extends GalrizaException {
        Located(String msg) { super(msg); }
    }

    public final Host host;

    public final Vars vars = new Vars();
    public final Random random = new Random();
    public final Map<String, Script> scripts = new LinkedHashMap<>();
    public final Map<String, GuiSpec> menus = new LinkedHashMap<>();   // menus from the installed pack
    public Config config = new Config();
    public Fs fs;
    public Http http;
    final Extras extras;
    public int maxLoop = 100_000;
    public long maxSteps = 500_000;     // statement executions per script run (a runaway guard)
    public int maxTimers = 1_000;       // live repeating timers at once
    public int maxDepth = 1024;

    /** Objectives declared by the installed pack: name -> the value they are created with. */
    private final Map<String, String> declared = new java.util.concurrent.ConcurrentHashMap<>();
    final Data data = new Data(this);                   // galriza: storage

    private final Map<Integer, Frame> live = new java.util.concurrent.ConcurrentHashMap<>();
    /** repeat id -> a handle that stops the timer. */
    private final Map<String, Runnable> timers = new java.util.LinkedHashMap<>();
    // cooldown key (prefixed with the executing entity) -> tick at which it expires
    private final Map<String, Long> cooldowns = new java.util.concurrent.ConcurrentHashMap<>();
    private int timerSeq;

    public Runner(Host host) {
        // This is a static hook on Accessor. The runner constructed last is the one whose ctx()
        // every accessor expression evaluates through.
        Accessor.evaluator = (src, fr) -> ctx(fr).eval(src);
        this.host = host;
        this.extras = new Extras(this);
    }

    /** Builds the frame of a command script, with its named arguments bound from its arg specs. */
    public Frame commandFrame(Script script, Object sender, Object self, List<String> args) {
        // Named arguments are bound only when the script declares arg specs. Otherwise f.named
        // keeps whatever the Frame constructor gave it.
        Frame f = new Frame(script.name, sender, self, null, args);
        if (!script.argSpecs.isEmpty()) {
            f.named = dev.galriza.script.ArgSpec.bind(
                script.command == null ? script.name : script.command, script.argSpecs, args);
        }
        return f;
    }

    /** Runs a script body as a root in the given frame. */
    public void trigger(Script script, Frame frame) {
        runRoot(frame, script.body);
    }

    public void runText(String text, Object sender, Object self, EventData event) {
        Frame f = new Frame("inline", sender, self, event, java.util.List.of());
        Stmt s;
        try { s = Parser.single(text, "inline"); }
        catch (GalrizaException e) { host.log("error", "inline command: " + e.getMessage()); return; }
        runRoot(f, java.util.List.of(s));
    }

    /** Parses one galriza line and runs it as a root inside an existing frame. */
    public void runBodyPublic(Frame f, String text) {
        runRoot(f, java.util.List.of(Parser.single(text, "inline")));
    }

    /** Runs a root body then drains the deferred queue. */
    void runBody(Frame f, List<Stmt> body) {
        runRoot(f, body);
    }

    /**
     * Runs the root's deferred work queue: deferred exec steps, queued function calls and the rest of
     * suspended blocks. Work an item queues runs before the items that were already waiting.
     */
    private void drain(Frame f) {
        // Every frame in a chain shares the root's queue, so a nested function's deferred work
        // lands in the same deque. Example: with [A, B] waiting, A runs and queues X then Y. The
        // deque is then [B, X, Y]. The loop below moves them back to [X, Y, B].
        Frame root = f.root;            // the whole chain shares one queue, including nested functions
        while (!root.deferred.isEmpty()) {
            Frame.Work w = root.deferred.pollFirst();
            // The size after polling marks where this item's own work starts. Everything added
            // past it was queued while the item ran.
            int before = root.deferred.size();           // anything beyond this was queued by this item
            // The owning frame is resolved before the try so the stack overflow handler can name
            // its script.
            Frame who = w instanceof Frame.Deferred dd ? dd.owner()
                : w instanceof Frame.Call c ? c.owner() : ((Frame.Rest) w).frame();
            try {
                if (w instanceof Frame.Deferred dd) {
                    // The deferred step runs in a child frame with the executor and origin the
                    // server supplied, not the owner's.
                    Frame child = dd.owner().tailChild(dd.owner().scriptName, dd.executor(), dd.origin(), dd.owner().args);
                    child.suspendable = true;       // a deferred step may defer again
                    exec(dd.stmt(), child);
                } else if (w instanceof Frame.Call c) {
                    // a queued function call runs its body in a flat child frame
                    Frame child = c.owner().flatChild(c.target().name, c.owner().self, c.owner().origin, c.args());
                    if (!c.named().isEmpty()) {     // the caller's named args, overlaid with the call's
                        java.util.Map<String, Object> m = new java.util.LinkedHashMap<>(c.owner().named);
                        m.putAll(c.named());
                        child.named = m;
                    }
                    // maySuspend is true, so the queued body may suspend again and queue its own rest.
                    execBody(c.target().body, 0, child, true);
                } else {
                    Frame.Rest r = (Frame.Rest) w;
                    execBody(r.body(), r.from(), r.frame(), true);   // the rest of a suspended block, in its own frame
                }
            } catch (Signal ignored) {
                // a return or stray break ends only this item
            } catch (GalrizaException e) {
                host.log("error", e.getMessage());      // one bad deferred item stops only that item, never the drain
            } catch (StackOverflowError e) {
                // A delayed or deferred body that recurses can still exhaust the stack.
                host.log("error", who.scriptName + ": too many nested calls (stack overflow)");
            }
            // An item may have queued more work (a call inside its continuation): that work
            // must run before the items that were already waiting beneath it.
            java.util.ArrayList<Frame.Work> fresh = new java.util.ArrayList<>();
            while (root.deferred.size() > before) fresh.add(root.deferred.pollLast());
            for (Frame.Work x : fresh) root.deferred.addFirst(x);
        }
    }

    /** Statements that may defer their work: exec chains, macro lines and function calls. */
    private static boolean pausable(Stmt s) {
        return s instanceof Stmt.Exec
            || s instanceof Stmt.Macro
            || s instanceof Stmt.Ours o && o.name().equals("function");
    }

    /**
     * Executes a block from index {@code from}. Returns true if a statement suspended the frame; the
     * rest of the block is then queued behind the work that statement queued.
     */
    private boolean execBody(List<Stmt> body, int from, Frame f, boolean maySuspend) {
        for (int i = from; i < body.size(); i++) {
            Stmt s = body.get(i);
            // Only a pausable statement may suspend the frame. The finally resets the flag, so a
            // throw cannot leave the frame suspendable for the next line.
            f.suspendable = maySuspend && pausable(s);    // set per statement; only this statement can defer
            try {
                exec(s, f);
            } finally {
                f.suspendable = false;
            }
            if (f.suspended) {
                f.suspended = false;
                // queue the rest AFTER the work this statement queued, so source order holds
                if (i + 1 < body.size()) f.root.deferred.addLast(new Frame.Rest(f, body, i + 1));
                return true;
            }
        }
        return false;
    }

    /** Runs a body in a root frame (event, command): drains its queue and logs errors. */
    private void runRoot(Frame f, List<Stmt> body) {
        live.put(f.id, f);
        try {
            execBody(body, 0, f, true);
            drain(f);
        } catch (Signal ignored) {
            // a return or stray break ends the run
        } catch (GalrizaException e) {
            host.log("error", e.getMessage());
        } catch (StackOverflowError e) {
            host.log("error", f.scriptName + ": too many nested calls (stack overflow). "
                + "A function that calls itself should make that a top-level line of its body (not "
                + "inside an if/while block) so it can run flat.");
        } catch (RuntimeException e) {
            host.log("error", f.scriptName + ": internal error: " + e);
        } finally {
            // Clearing on the way out drops items left behind when an error ended the run early.
            f.deferred.clear();
            // keep the root findable briefly for nillarun steps that are still on their way
            host.runLater(200L, () -> live.remove(f.id));
        }
        // This runs after the catches, so an event the script cancelled is still cancelled even if
        // the script later failed with a logged error.
        if (f.cancelled && f.event != null && f.event.cancel != null) f.event.cancel.run();
    }

    /** Runs a deferred exec step from {@code nillarun <root> <id>}. */
    public long runPending(int rootId, int stmtId, Object executor, Origin origin) {
        Frame root = live.get(rootId);
        Frame.Pending p = root == null ? null : root.pending.get(stmtId);
        // The root is looked up by id and may already have been removed, 200 ticks after its run
        // ended. A late step then just reports 0.
        if (p == null) {                    // root already finished
            host.log("warn", "A queued script command expired before it ran");
            return 0;
        }
        Frame owner = p.owner();            // the frame whose block continues
        // A tail step joins the shared queue and suspends its owner, so deep self-recursion runs
        // one item at a time instead of nesting Java frames. It reports 1 because the result is
        // not known yet.
        if (p.tail()) {
            // a tail function call continues the owner's block through the queue instead of nesting
            root.deferred.addLast(new Frame.Deferred(owner, p.stmt(), executor != null ? executor : owner.self, origin));
            owner.suspended = true;
            return 1;
        }
        Frame child = owner.child(owner.scriptName, executor != null ? executor : owner.self,
            origin, owner.args);
        try {
            exec(p.stmt(), child);
        } catch (Signal sig) {
            if (sig.hasValue) child.result = sig.value;     // return/fail inside the step sets its result
            // a return is rethrown in the owner once its command has been dispatched
            if (!sig.isBreak) owner.pendingReturn = sig;
        } catch (GalrizaException e) {
            host.log("error", e.getMessage());
            return 0;
        }
        return child.result;
    }

    // === Context =====================================================================================

    /** The evaluation context bound to a frame: its variables, identity and host functions. */
    public Ctx ctx(Frame f) {
        // The context is built once per frame and cached. args, argc, arg and event are snapshots
        // taken at that moment, and later changes to the frame's named map are not seen.
        if (f.ctx != null) return f.ctx;
        // Set on every new context, so a changed config.reflectPackages takes effect on the next
        // frame.
        Reflect.setExtraPackages(config.reflectPackages);
        String selfKey = f.self != null ? Adapters.text(f.self) : "console";
        Ctx c = new Ctx(vars, selfKey, new Fns(f), random);
        // One overlay per frame with its arguments and event.
        java.util.Map<String, Object> o = c.newOverlay();
        o.put("args", new java.util.ArrayList<>(f.args));
        o.put("argc", (long) f.args.size());
        o.put("arg", new java.util.LinkedHashMap<>(f.named));
        if (f.event != null) o.put("event", eventMap(f.event));
        c.pushOverlay(o);
        f.ctx = c;
        return c;
    }

    /** Event fields as plain data, so {@code ${event.player} ${event.block} ${event.playerUuid}}.
     * Roles are names plus their uuid. */
    private java.util.Map<String, Object> eventMap(EventData e) {
        java.util.Map<String, Object> m = new java.util.LinkedHashMap<>();
        m.put("name", e.name);
        for (var en : e.fields.entrySet()) m.put(en.getKey(), simple(en.getValue()));
        for (var en : e.roles.entrySet()) {
            if (en.getValue() == null) continue;
            m.put(en.getKey(), host.name(en.getValue()));
            m.put(en.getKey() + "Uuid", Adapters.text(en.getValue()));
        }
        return m;
    }

    private static Object simple(Object v) {
        if (v == null || v instanceof Boolean || v instanceof String || v instanceof Long || v instanceof Double) return v;
        // Floats widen to double. Every other non-Long Number becomes a long, so any fractional
        // part of such a value is dropped.
        if (v instanceof Number n) return n instanceof Float ? (Object) n.doubleValue() : (Object) n.longValue();
        return Adapters.text(v);
    }

    /** Fills in the {@code $( )} macros, then the accessor groups, then the {@code ${ }} interpolation. */
    public String expandText(String text, Frame f) {
        // The order matters. Text produced by a macro is still scanned for accessor tokens and
        // then for ${ } interpolation.
        return interp(substitute(macros(text, f), f), f);
    }

    /**
     * The macro substitution: {@code $(name)} takes the frame's named argument {@code name}, and
     * {@code $(galriza:...)} reads galriza: storage. Nested parentheses and brackets are tracked to find
     * the closing {@code )}.
     */
    String macros(String text, Frame f) {
        int at = text.indexOf("$(");
        if (at < 0) return text;                // the hot path: most lines have none
        StringBuilder sb = new StringBuilder();
        int from = 0;
        for (; at >= 0; at = text.indexOf("$(", from)) {
            int depth = 0;
            int end = -1;
            // The scan starts on the '(' of "$(" so that character opens depth 1. Brackets count
            // as well. In "$(galriza:stats[player] kills)" the depth goes 1, 2, 1, 0 and the final
            // ')' closes it.
            for (int i = at + 1; i < text.length(); i++) {
                char c = text.charAt(i);
                if (c == '(' || c == '[') depth++;
                if (c == ')' || c == ']') {
                    // Only a ')' that brings the depth back to zero ends the macro. A ']' reaching
                    // zero does not.
                    if (--depth == 0 && c == ')') { end = i; break; }
                }
            }
            if (end < 0) throw new GalrizaException("macro starting at '"
                + text.substring(at, Math.min(text.length(), at + 12)) + "' is missing its ')'");
            String inside = text.substring(at + 2, end).strip();
            sb.append(text, from, at);
            // A bare name reads the frame's named argument. Its absence is an error, never an
            // empty substitution.
            if (inside.matches("[A-Za-z0-9_]+")) {
                Object v = f.named.get(inside);
                if (v == null) throw new GalrizaException("macro $(" + inside + ") has no value "
                    + "(pass it as: function galriza:name {" + inside + ":...}, "
                    + "or declare it as a command argument)");
                sb.append(dev.galriza.lang.Ops.str(v));
            } else if (inside.startsWith("galriza:")) {
                // a storage read
                sb.append(data.macro(inside, f));
            } else {
                throw new GalrizaException("macro $(" + inside + ") is not a name or a storage "
                    + "(like $(galriza:stats[player] kills))");
            }
            // Scanning resumes after the ')', so text a macro inserted is never itself scanned for
            // "$(".
            from = end + 1;
        }
        sb.append(text, from, text.length());
        return sb.toString();
    }

    public String interp(String text, Frame f) {
        return dev.galriza.lang.Interp.hasInterpolation(text)
            ? dev.galriza.lang.Interp.expand(text, ctx(f))
            : text;
    }

    /** Replaces each substitutable accessor token (like {@code getSender[...]}) with its value's text. */
    private String substitute(String text, Frame f) {
        // Only a line with a [ or getSender can hold an accessor, most do not.
        if (text.indexOf('[') < 0 && !text.contains("getSender")) return text;
        StringBuilder sb = new StringBuilder(text.length());
        int n = text.length();
        int i = 0;
        while (i < n) {
            char c = text.charAt(i);
            // Whitespace is copied character by character, so spacing between tokens is kept
            // exactly.
            if (Character.isWhitespace(c)) { sb.append(c); i++; continue; }
            int end = Tokenizer.end(text, i);
            String tok = text.substring(i, end);
            if (Accessor.substitutable(tok)) {
                sb.append(Adapters.text(Accessor.parse(tok).eval(f)));
            } else sb.append(tok);
            i = end;
        }
        return sb.toString();
    }

    // === Cooldowns ===================================================================================

    /** Whether a cooldown slot is free on the server tick; claims it for {@code ticks} if so. Keyed by
     * the executing entity so one player never blocks another. */
    public boolean cooldownReady(Frame f, String key, long ticks) {
        // The console shares the single key prefix "console".
        String k = (f.self != null ? Adapters.text(f.self) : "console") + ":" + key;
        long now = host.tick();
        Long exp = cooldowns.get(k);
        // Expiry is exclusive. A 20-tick cooldown claimed at tick 100 stores 120 and is free again
        // at tick 120.
        if (exp != null && now < exp) return false;
        // A cooldown is only claimed when it is ready. A refused attempt does not extend it.
        cooldowns.put(k, now + ticks);
        return true;
    }

    /** Evaluates a token as a whole number, rejecting anything that is not numeric. */
    long number(String token, Frame f) {
        Object v = ctx(f).eval(Tokenizer.unquote(interp(token, f)));
        if (!dev.galriza.lang.Ops.isNumeric(v))
            throw new GalrizaException("expected a number, got " + dev.galriza.lang.Ops.str(v));
        return dev.galriza.lang.Ops.toLong(v);
    }

    /** Sets a variable by name in the frame's context. */
    void set(Frame f, String name, Object value) {
        vars.set(ctx(f), new Vars.Path(name, java.util.List.of()), value);
    }

    // === Execution ===================================================================================

    private void execAll(List<Stmt> body, Frame f) {
        for (Stmt s : body) exec(s, f);
    }

    private void exec(Stmt s, Frame f) {
        // The step count lives on the root, so nested calls, function children and deferred items
        // all draw from one budget of maxSteps per run. It is thrown as Located so the catch below
        // does not prefix the location a second time.
        if (++f.root.steps > maxSteps)
            throw new Located(f.scriptName + ":" + s.line()
                + ": script stopped after " + maxSteps + " steps (infinite loop?)");
        try {
            run(s, f);
        } catch (Located | Signal e) {
            throw e;
        } catch (GalrizaException e) {
            throw new Located(f.scriptName + ":" + s.line() + ": " + e.getMessage());
        }
    }

    private void run(Stmt s, Frame f) {
        switch (s) {
            case Stmt.Vanilla v -> vanilla(expandText(v.text(), f), f);
            case Stmt.Ours o -> ours(o, f);
            case Stmt.Exec e -> execChain(e, f);
            case Stmt.Macro m -> {
                // Fill in the macros, then parse the resulting line (cached by its text) and run it.
                String text = macros(m.text(), f);
                // Parsed lines are cached by their filled-in text, so identical expansions share
                // one Stmt and are parsed only once.
                Stmt inner = macroLines.get(text);
                if (inner == null) {
                    try {
                        inner = Parser.single(text, f.scriptName);
                    } catch (ScriptException e) {
                        throw new GalrizaException("the line is not valid once the macros are filled in ("
                            + text.strip() + "): "
                            + String.join("; ", e.errors).replaceAll("[^:]*:\\d+: ", ""));
                    }
                    macroLines.put(text, inner);
                }
                // the filled-in line may only defer if it is itself a pausable statement
                if (!pausable(inner)) f.suspendable = false;
                run(inner, f);
            }
            case Stmt.If i -> {
                if (all(i.conds(), f)) execAll(i.then(), f);
                else execAll(i.otherwise(), f);
            }
            case Stmt.Repeat r -> {
                // The count is evaluated once, before the first iteration.
                long n = number(r.count(), f);
                loop(f, () -> {
                    for (long k = 0; k < n; k++) {
                        // The loop variable takes 0 to n-1. A count of zero or less runs no
                        // iterations.
                        if (r.var() != null) set(f, r.var(), k);
                        if (!iteration(r.body(), f)) return;   // break ends the loop
                    }
                });
            }
            case Stmt.For l -> {
                long from = number(l.from(), f);
                long to = number(l.to(), f);
                // Bounds are inclusive. "for 5 to 1" with no step counts 5, 4, 3, 2, 1. An
                // explicit step pointing away from the bound runs no iterations.
                long step = l.step() == null ? (from <= to ? 1 : -1) : number(l.step(), f);
                if (step == 0) throw new GalrizaException("for: step cannot be 0");
                loop(f, () -> {
                    for (long k = from; step > 0 ? k <= to : k >= to; k += step) {
                        set(f, l.var(), k);
                        if (!iteration(l.body(), f)) return;
                    }
                });
            }
            case Stmt.Foreach e -> {
                Object src = ctx(f).eval(interp(e.list(), f));
                List<Object> items;
                // The list is copied first, so a body that changes the list does not change what
                // is iterated.
                if (src instanceof List<?> li) items = new ArrayList<>(dev.galriza.lang.Ops.asList(dev.galriza.lang.Ops.copy(li)));
                else if (src instanceof Map<?, ?> m) items = new ArrayList<>(m.keySet()); // iterate a map by keys
                else if (src == null) items = List.of();
                else throw new GalrizaException("foreach needs a list or map, got "
                    + dev.galriza.lang.Ops.typeName(src));
                loop(f, () -> {
                    for (Object item : items) {
                        set(f, e.var(), item);
                        if (!iteration(e.body(), f)) return;
                    }
                });
            }
            case Stmt.While w -> loop(f, () -> {
                // The conditions are re-evaluated before every iteration. Only maxLoop and
                // maxSteps bound the loop.
                while (all(w.conds(), f)) {
                    if (!iteration(w.body(), f)) return;
                }
            });
            case Stmt.Delay d -> delay(d, f);
            case Stmt.Http h -> extras.http(h, f);
            case Stmt.Shim sh -> shim(sh, f);
        }
    }

    // Parsed macro lines by their filled-in text; the least recently used are dropped past 4096.
    private final Map<String, Stmt> macroLines = java.util.Collections.synchronizedMap(
        new java.util.LinkedHashMap<String, Stmt>(256, 0.75f, true) {
            @Override protected boolean removeEldestEntry(Map.Entry<String, Stmt> e) { return size() > 4096; }
        });
    /** The score holder a store clause writes to, and the value meaning nothing was stored. */
    private static final String STORE_HOLDER = "#galriza_store";
    /**
     * This equals Integer.MIN_VALUE + 1. A command that really stores this value cannot be told
     * apart from one that stored nothing.
     */
    private static final long STORE_NONE = -2147483647L;

    private boolean all(List<Cond> conds, Frame f) {
        for (Cond c : conds) {
            if (!c.test(this, f)) return false;
        }
        return true;
    }

    /** Runs a loop with its own iteration count, restoring the enclosing loop's count afterwards. */
    private void loop(Frame f, Runnable body) {
        // Each loop gets its own budget of maxLoop iterations. Nested loops are therefore bounded
        // only by maxSteps.
        long saved = f.loopCount;
        f.loopCount = 0;
        try {
            body.run();
        } finally {
            f.loopCount = saved;
        }
    }

    /** Runs one loop iteration; false when a break ended the loop. */
    private boolean iteration(List<Stmt> body, Frame f) {
        // The count is checked before the body runs, so iteration maxLoop + 1 throws.
        if (++f.loopCount > maxLoop) throw new GalrizaException("loop stopped after " + maxLoop + " iterations");
        try {
            execAll(body, f);
            return true;
        } catch (Signal sig) {
            if (sig.isBreak) return false;
            throw sig;
        }
    }

    /** Dispatches a server command, creating the scoreboard objectives it names first. */
    void vanilla(String command, Frame f) {
        String c = command.strip();
        if (c.isEmpty()) return;
        // A leading slash is accepted and removed before dispatch; the pack's item ids become their stacks.
        String line = FixUps.apply(c.startsWith("/") ? c.substring(1) : c);
        Set<String> triggers = ScoreRefs.triggers(line);
        // Objectives named in the command are created before it runs. A declared objective uses
        // its declared value, an objective referenced as a trigger becomes a trigger, and any
        // other becomes a plain objective.
        for (String objective : ScoreRefs.of(line)) {
            String declared = this.declared.get(objective);
            if (declared != null) host.ensureObjective(objective, declared);
            else if (triggers.contains(objective)) host.ensureTrigger(objective);
            else host.ensureObjective(objective);
        }
        // f.result reads 1 on success and 0 otherwise. This is what "return run" and the nillarun
        // step report.
        f.result = host.dispatch(f.self, f.origin, line) ? 1L : 0L;
        if (f.pendingReturn != null) {
            // a return inside a nillarun step ends this frame once the command is done
            RuntimeException r = f.pendingReturn;
            f.pendingReturn = null;
            throw r;
        }
    }

    // Builds one execute command from the chain's clauses and runs its tail.
    private void execChain(Stmt.Exec e, Frame f) {
        List<String> out = new ArrayList<>();
        out.add("execute");
        Stmt.Part.Store store = null;
        boolean executorChanged = false;
        for (int idx = 0; idx < e.parts().size(); idx++) {
            Stmt.Part part = e.parts().get(idx);
            switch (part) {
                case Stmt.Part.Test t -> {
                    // After the executor changed, scoped storage and function tests must run per
                    // executor: the rest of the chain becomes a pending step.
                    if (executorChanged && (t.cond().kind == Cond.Kind.DATA && dev.galriza.script.Data.isScoped(t.cond().arg)
                        || t.cond().kind == Cond.Kind.FUNCTION)) {
                        deferRest(e, idx, out, f, store);
                        return;
                    }
                    // A failed test ends the chain without dispatching anything, and f.result is
                    // left as it was.
                    if (!t.cond().test(this, f)) return;   // a failed test stops the chain
                }
                case Stmt.Part.Sub sub -> {
                    Object v = sub.accessor().eval(f);
                    if (!sub.keyword().isEmpty()) out.add(sub.keyword());
                    out.add(subText(sub.keyword(), v, sub.accessor()));
                    // Only an "as" accessor changes the executor. "at" and "in" change position or
                    // dimension only.
                    if (sub.keyword().equals("as")) executorChanged = true;
                }
                case Stmt.Part.Store st -> {
                    if (executorChanged && dev.galriza.script.Data.isScoped(st.ref())) {   // scoped write per executor
                        deferRest(e, idx, out, f, store);
                        return;
                    }
                    if (store != null)
                        throw new GalrizaException("only one 'store ... storage' per line is possible");
                    store = st;
                    out.addAll(List.of("store", st.kind(), "score", STORE_HOLDER, "galriza"));
                }
                case Stmt.Part.Raw raw -> {
                    String tok = interp(raw.token(), f);
                    out.add(tok);
                    if (tok.equals("as") || tok.equals("on") || tok.equals("summon")) executorChanged = true;
                }
            }
        }
        // out always starts with "execute", so a size above 1 means at least one clause was added.
        boolean clauses = out.size() > 1;
        Stmt tail = e.tail();
        Stmt.Part.Store st = store;
        // With no tail and no clauses the line runs nothing.
        if (tail == null) { if (clauses) stored(st, f, () -> vanilla(String.join(" ", out), f)); return; }
        // Without clauses the tail runs directly, with no execute wrapper and no store.
        if (!clauses) { exec(tail, f); return; }    // no clauses: just the tail
        String prefix = String.join(" ", out);
        if (tail instanceof Stmt.Vanilla v) {
            // a command reading scoped storage must see the new executor: defer it
            if (executorChanged && usesScopedStorage(v.text())) { deferTail(e, out, f, st); return; }
            String text = expandText(v.text(), f);
            stored(st, f, () -> vanilla(prefix + " run " + text, f));
            return;
        }
        // A function call tail in a pausable frame without a store continues this block through the
        // queue instead of nesting, so recursion runs flat.
        boolean isTail = st == null && f.suspendable && tail instanceof Stmt.Ours o && o.name().equals("function");
        int id = f.root.addPending(tail, f, isTail);
        // The server runs "nillarun <root id> <step id>" once per matched executor. Each run goes
        // to runPending.
        stored(st, f, () -> vanilla(prefix + " run " + RUN_COMMAND + " " + f.root.id + " " + id, f));
    }

    /** Whether a command may read galriza: storage with a [ ] scope. */
    private static boolean usesScopedStorage(String text) {
        // This is a plain substring test. Any command containing both "galriza:" and "[" anywhere is
        // deferred.
        return text.contains("galriza:") && text.contains("[");
    }

    /** Queues the chain from {@code idx} onward as a pending step that runs per executor through
     *  nillarun; a store clause already in {@code out} is read back as for any other tail. */
    private void deferRest(Stmt.Exec e, int idx, List<String> out, Frame f, Stmt.Part.Store store) {
        Stmt rest = new Stmt.Exec(e.line(),
            new ArrayList<>(e.parts().subList(idx, e.parts().size())), e.tail());
        int id = f.root.addPending(rest, f);
        stored(store, f, () -> vanilla(String.join(" ", out) + " run " + RUN_COMMAND
            + " " + f.root.id + " " + id, f));
    }

    /** Queues the chain's tail as a pending step that runs per executor through nillarun. */
    private void deferTail(Stmt.Exec e, List<String> out, Frame f, Stmt.Part.Store store) {
        int id = f.root.addPending(e.tail(), f);
        stored(store, f, () -> vanilla(String.join(" ", out) + " run " + RUN_COMMAND
            + " " + f.root.id + " " + id, f));
    }

    private void stored(Stmt.Part.Store st, Frame f, Runnable run) {
        if (st == null) { run.run(); return; }
        // The holder is reset before the command runs, so a command that stores nothing leaves the
        // sentinel, not the previous result.
        vanilla("scoreboard players set " + STORE_HOLDER + " galriza " + STORE_NONE, f);   // clear the slot so a fail reads the sentinel
        run.run();
        // reading the score back needs the host's score function
        Ctx.HostFns fns = host.functions(f);
        if (fns == null || !fns.has("score"))
            throw new GalrizaException("this server cannot read scores, so 'store ... storage' is not available");
        Object v = fns.call("score", List.of("galriza", STORE_HOLDER));
        // A score that is not a Number reads as 0.
        long n = v instanceof Number num ? num.longValue() : 0;
        // When nothing was stored, data.store is skipped and the storage keeps its old value.
        if (n == STORE_NONE) return;                // nothing stored: storage keeps its old value
        data.store(f, st.ref(), st.path(), st.type(), st.scale(), n);
    }

    private String subText(String keyword, Object v, Accessor a) {
        // A null accessor value is always an error, whatever the keyword.
        if (v == null) throw new GalrizaException(a + " is empty here");
        switch (keyword) {
            case "as", "at" -> {
                if (!Adapters.isEntity(v))
                    throw new GalrizaException(keyword + " needs an entity, but " + a + " is " + Adapters.text(v));
                return Adapters.text(v);
            }
            case "in" -> {
                List<String> c = Adapters.candidates(v);
                if (c.isEmpty()) throw new GalrizaException(a + " has no dimension");
                // Only the first dimension candidate is used.
                return c.get(0);
            }
            default -> { return Adapters.text(v); }
        }
    }

    private void shim(Stmt.Shim s, Frame f) {
        String value = expandText(s.value(), f);
        for (Object target : targets(interp(s.selector(), f), f)) {
            if (host.isPlayer(target)) {
                if (!host.shimData(target, s.key(), value))
                    throw new dev.galriza.lang.GalrizaException("cannot set " + s.key() + " on a player");
            } else {
                // Entities take the value as SNBT through the data command.
                host.dispatch(null, null,
                    "data modify entity " + Adapters.text(target) + " " + s.key() + " set value " + value);
            }
        }
    }

    /** Resolves an accessor token ({@code getSender}, or one with a [ ] group) or a selector, uuid or
     * player name to entities. */
    List<Object> targets(String token, Frame f) {
        // A bare accessor name without brackets, other than getSender, falls through to selector
        // or name lookup.
        if (Accessor.looksLike(token) && (token.indexOf('[') > 0 || token.equals("getSender"))) {
            Object v = Accessor.parse(token).eval(f);
            if (v instanceof List<?> l) return new ArrayList<>(l);
            return v == null ? List.of() : List.of(v);
        }
        return select(f, token);
    }

    private List<Object> select(Frame f, String sel) {
        if (sel.equals("@s")) {
            if (f.self == null) throw new dev.galriza.lang.GalrizaException("@s used but there is no executing entity");
            return List.of(f.self);
        }
        // A uuid that is not loaded yields no targets rather than an error.
        if (UUID.matcher(sel).matches()) {       // a uuid: the entity, or none when it is not loaded
            Object e = host.entityByUuid(sel);
            return e == null ? List.of() : List.of(e);
        }
        // Selectors resolve relative to the executing entity, or to the sender when there is none.
        if (sel.startsWith("@")) return host.selectEntities(f.self != null ? f.self : f.sender, sel);
        Object p = host.playerByName(sel);
        return p == null ? List.of() : List.of(p);
    }

    // === delay and repeat ============================================================================

    private void delay(Stmt.Delay d, Frame f) {
        long ticks = dev.galriza.lang.Dur.parseTicks(interp(d.time(), f));
        // Self and origin are captured now. Sender, event, args and named are read from the
        // capturing frame when the job runs.
        Object self = f.self;
        Origin origin = f.origin;
        Runnable job = () -> {
            Frame nf = new Frame(f.scriptName, f.sender, self, f.event, f.args);
            nf.origin = origin;              // a delayed body keeps the origin
            nf.named = f.named;              // ...and the function's keyword arguments
            // The body runs as its own root, with its own step budget and queue.
            runRoot(nf, d.body());          // return exits this body only
        };
        if (!d.repeat()) { host.runLater(ticks, job); return; }
        // Ids without a name are "t1", "t2" and so on, taken from a counter that only grows.
        String id = d.id() != null ? interp(d.id(), f) : "t" + (++timerSeq);
        Runnable old = timers.remove(id);
        // The old timer is stopped before the new one is scheduled, so two timers never run under
        // one id.
        if (old != null) old.run();         // re-running a repeat: replace the old timer
        if (timers.size() >= maxTimers)
            throw new dev.galriza.lang.GalrizaException("too many timers (" + maxTimers + ")");
        // The first run comes after ticks, and then again every ticks.
        timers.put(id, host.runTimer(ticks, ticks, job));
    }

    /**
     * {@code stop <id>} stops the named repeating timer, {@code stop all} stops every timer.
     * Returns how many timers were stopped.
     */
    public int stopTimers(String id) {
        // "all" is handled before lookup, so a timer with the id "all" is only stopped along with
        // every other timer.
        if (id.equals("all")) {
            int n = timers.size();
            timers.values().forEach(Runnable::run);
            timers.clear();
            return n;
        }
        Runnable r = timers.remove(id);
        if (r == null) return 0;
        r.run();
        return 1;
    }

    /** Splits off the first token: {first token, the stripped rest}. */
    static String[] splitFirst(String s) {
        String t = s.strip();
        // Empty input gives two empty strings, never null, so callers can test isEmpty().
        if (t.isEmpty()) return new String[]{"", ""};
        int end = Tokenizer.end(t, 0);
        return new String[]{t.substring(0, end), t.substring(end).strip()};
    }

    // === galriza: statements ==========================================================================

    private void ours(Stmt.Ours written, Frame f) {
        // Fill in the macros first when the line or its block has any.
        Stmt.Ours o = !written.rest().contains("$(")
            && !written.block().stream().anyMatch(l -> l.contains("$("))
            ? written
            : new Stmt.Ours(written.line(), written.name(),
                macros(written.rest(), f),
                written.block().stream().map(l -> macros(l, f)).toList());
        switch (o.name()) {
            case "cancel" -> extras.cancel(o.rest(), f);
            case "break" -> throw new Signal(true);
            case "return" -> ret(interp(o.rest(), f).strip(), f);
            case "var" -> var(expandText(o.rest(), f), f);

            // call <script-name> [args...]: run another script in a child frame.
            // The callee's return/fail ends the callee only.
            // Depth is guarded separately from loops because each call adds a Java frame.
            case "call" -> call(expandText(o.rest(), f), f);

            case "invoke" -> invoke(o.rest(), f);

            case "stop" -> {
                String id = interp(o.rest(), f).strip();
                if (id.isEmpty()) throw new GalrizaException("usage: stop <timer id>|all   "
                    + "(the server's own stop command runs when it is written alone)");
                stopTimers(id);
            }
            case "log" -> {
                // log <level> <text>
                String[] p = splitFirst(expandText(o.rest(), f));
                if (!java.util.List.of("info", "warn", "error").contains(p[0]))
                    throw new GalrizaException("usage: log info|warn|error <text>");
                host.log(p[0], p[1]);
            }
            case "mm" -> mm(o.rest(), f);
            case "shape" -> shape(expandText(o.rest(), f), f);
            default -> {
                if (extras.NAMES.contains(o.name())) extras.run(o, f);
                else throw new GalrizaException("unknown engine command " + o.name());
            }
        }
    }

    /** {@code var set|add|sub|mul|div|mod|inc|dec|del|push|pop|get <path> [expression]} */
    private void var(String rest, Frame f) {
        String[] sp = splitFirst(rest);
        String sub = sp[0];
        String[] pr = splitFirst(sp[1]);
        Ctx ctx = ctx(f);
        if (pr[0].isEmpty()) throw new GalrizaException("usage: var " + sub + " <path> ...");
        Vars.Path path = dev.galriza.lang.Expr.parsePath(pr[0]);
        switch (sub) {
            case "set" -> {
                if (pr[1].isEmpty()) throw new GalrizaException("usage: var set <path> <expression>");
                vars.set(ctx, path, ctx.eval(pr[1]));
            }
            case "add", "sub", "mul", "div", "mod" -> {
                if (pr[1].isEmpty()) throw new GalrizaException("usage: var " + sub + " <path> <expression>");
                Object cur = vars.get(ctx, path);
                // An unset slot starts from 0, so "var add x 5" on an unset x leaves 5.
                if (cur == null) cur = 0L;                 // an unset slot starts from zero
                Object rhs = ctx.eval(pr[1]);
                Object v = switch (sub) {
                    case "add" -> dev.galriza.lang.Ops.add(cur, rhs);
                    case "sub" -> dev.galriza.lang.Ops.sub(cur, rhs);
                    case "mul" -> dev.galriza.lang.Ops.mul(cur, rhs);
                    case "div" -> dev.galriza.lang.Ops.div(cur, rhs);
                    default -> dev.galriza.lang.Ops.mod(cur, rhs);
                };
                vars.set(ctx, path, v);
            }
            case "inc", "dec" -> {
                Object cur = vars.get(ctx, path);
                if (cur == null) cur = 0L;
                vars.set(ctx, path, dev.galriza.lang.Ops.add(cur, sub.equals("inc") ? 1L : -1L));
            }
            case "del" -> vars.remove(ctx, path);
            case "push" -> {
                if (pr[1].isEmpty()) throw new GalrizaException("usage: var push <path> <expression>");
                Object cur = vars.get(ctx, path);
                // Push and pop write a new list back and never change the stored one in place.
                List<Object> list = cur == null
                    ? new ArrayList<>()
                    : new ArrayList<>(dev.galriza.lang.Ops.asList(cur));
                list.add(ctx.eval(pr[1]));
                vars.set(ctx, path, list);
            }
            case "pop" -> {
                Object cur = vars.get(ctx, path);
                // Pop discards the last item and does not return it.
                if (cur == null) return;                   // popping an unset slot is a no-op
                List<Object> list = new ArrayList<>(dev.galriza.lang.Ops.asList(cur));
                if (!list.isEmpty()) list.remove(list.size() - 1);
                vars.set(ctx, path, list);
            }
            case "get" -> host.tell(f.sender, path + " = " + dev.galriza.lang.Ops.str(vars.get(ctx, path)));
            default -> throw new GalrizaException("unknown var operation '" + sub
                + "' (set add sub mul div mod inc dec del push pop get)");
        }
    }

    /** {@code call <script> [args...]}: runs another script in a child frame. */
    private void call(String rest, Frame f) {
        List<String> t = Tokenizer.split(rest);
        if (t.isEmpty()) throw new GalrizaException("usage: call <script> [args...]");
        Script target = scripts.get(t.get(0));
        if (target == null) throw new GalrizaException("no script named '" + t.get(0) + "' "
            + "(scripts: " + String.join(", ", scripts.keySet()) + ")");
        if (f.depth >= maxDepth) throw new GalrizaException("call depth limit (" + maxDepth + ") reached");
        List<String> args = new ArrayList<>();
        // Arguments are unquoted but not evaluated. The callee gets them as text.
        for (int i = 1; i < t.size(); i++) args.add(Tokenizer.unquote(t.get(i)));
        Frame child = f.child(target.name, f.self, f.origin, args);
        try {
            // The callee runs in a child frame one call deeper, which is what maxDepth counts.
            execAll(target.body, child);
        } catch (Signal sig) {
            // return/fail ended the callee; a break goes on to the caller's loop
            if (!sig.isBreak) return;
            throw sig;
        }
    }

    /**
     * {@code return} ends the body; {@code return <int>} gives that value, {@code return fail} gives 0,
     * and {@code return run <cmd>} runs the command and gives its result.
     */
    private void ret(String arg, Frame f) {
        // A bare return carries no value. runFunction then gives 0.
        if (arg.isEmpty()) throw new Signal(false);
        // fail is a value of 0 with hasValue set, so it also sets a nillarun step's result to 0.
        if (arg.equals("fail")) throw new Signal(0);
        if (!arg.equals("run") && !arg.startsWith("run ")) {
            try {
                throw new Signal(Long.parseLong(arg));
            } catch (NumberFormatException e) {
                throw new GalrizaException("return needs a whole number, fail, or run <command> (got '" + arg + "')");
            }
        }
        // The leading "run" is cut off. "run" alone leaves an empty command, which is rejected
        // below.
        String cmd = arg.substring(3).strip();
        if (cmd.isEmpty()) throw new GalrizaException("usage: return run <command>");
        Stmt st = Parser.single(cmd, f.scriptName);
        // Preset to 1 so a statement that never sets f.result still reports success.
        f.result = 1;
        exec(st, f);                    // a command sets result to its success
        throw new Signal(f.result);
    }

    /** A function as an {@code if} test: passes when it returns a value other than 0. */
    boolean functionPasses(Script target, Frame f) {
        // A test cannot suspend: it runs to completion.
        boolean was = f.suspendable;
        // A function used as a test must return its value now, so queuing is turned off for the
        // duration and restored afterwards.
        f.suspendable = false;
        try { return runFunction(target, f, java.util.List.of(), java.util.Map.of()) != 0; }
        finally { f.suspendable = was; }
    }

    /**
     * Runs a function script in a child frame and returns the value its {@code return} gave (0 when
     * none). In a pausable frame the call is queued instead and the frame suspends. {@code break}
     * propagates to the caller's loop.
     */
    long runFunction(Script target, Frame f, List<String> args, Map<String, Object> named) {
        if (f.depth >= maxDepth) throw new GalrizaException("function depth limit (" + maxDepth + ") reached");
        if (f.suspendable) {
            // The call is queued and the frame suspends. The returned 0 is a placeholder, not the
            // function's result.
            f.root.deferred.addLast(new Frame.Call(f, target, args, named));
            f.suspended = true;
            return 0;
        }
        Frame child = f.child(target.name, f.self, f.origin, args);
        if (!named.isEmpty()) {
            Map<String, Object> merged = new LinkedHashMap<>(f.named);
            merged.putAll(named);
            child.named = merged;
        }
        try {
            // f.suspendable is false here because the branch above has already returned, so the
            // callee runs to completion.
            if (execBody(target.body, 0, child, f.suspendable)) f.suspended = true;
            return 0;
        } catch (Signal sig) {
            if (!sig.isBreak) return sig.hasValue ? sig.value : 0;
            throw sig;
        }
    }

    /** Installs a pack: its objectives, scripts, menus, permissions, worlds and recipes. */
    public void install(Pack pack) {
        // The declared objectives are replaced. Scripts and menus are merged, so entries from an
        // earlier install stay unless a new pack reuses their names.
        declared.clear();
        declared.putAll(pack.objectives);
        for (Map.Entry<String, String> o : pack.objectives.entrySet()) {
            try {
                // Each registration is wrapped on its own, so one failing entry is logged and the
                // rest of the pack still installs.
                host.ensureObjective(o.getKey(), o.getValue());
            } catch (RuntimeException e) {
                host.log("warn", "objective " + o.getKey() + ": " + e.getMessage());
            }
        }
        scripts.putAll(pack.scripts);
        menus.putAll(pack.guis);
        for (Pack.PermissionDef d : pack.permissions) {
            try {
                host.registerPermission(d.name(), d.description(), d.def(), d.children());
            } catch (RuntimeException e) {
                host.log("error", "permissions/" + d.name() + ".json: " + e.getMessage());
            }
        }
        for (Pack.WorldDef w : pack.worlds) {
            try {
                host.log("info", host.worldCreate(w.name(), w.env(), w.seed()));
            } catch (RuntimeException e) {
                host.log("error", "worlds/" + w.name() + ".json: " + e.getMessage());
            }
        }
        for (Pack.Recipe r : pack.recipes) {
            try {
                r.register(host);
            } catch (RuntimeException e) {
                host.log("error", "recipes/" + r.key() + ".json: " + e.getMessage());
            }
        }
    }

    /** Runs a script as a root frame; without a sender it runs as the console. */
    void runScheduled(Script target, Object sender, Object self, Origin origin, EventData event, List<String> args,
            Map<String, Object> named) {
        // With no sender the script runs as the console, but self stays null unless one is given.
        Frame fr = new Frame(target.name, sender != null ? sender : host.console(), self, event, args);
        fr.origin = origin;
        fr.named = named;
        runRoot(fr, target.body);
    }

    /** {@code invoke <target> <method> [args...] [as=<variable>]}: calls a method on each target by
     * reflection; with as= the first target's result is stored. */
    private void invoke(String raw, Frame f) {
        List<String> t = Tokenizer.split(raw);
        if (t.size() < 2) throw new GalrizaException("usage: invoke <target> <method> [args...] [as=<variable>]");
        Reflect.setExtraPackages(config.reflectPackages);
        String as = null;
        String last = t.get(t.size() - 1);
        // The [as=...] token is only taken when a target and a method come before it. "invoke @p
        // getName [as=n]" stores into n.
        if (t.size() > 2 && last.matches("\\[as=[^\\]]+\\]")) {
            as = last.substring(4, last.length() - 1).strip();
            t.remove(t.size() - 1);
        }
        List<Object> targets = targets(interp(t.get(0), f), f);
        List<Object> args = new ArrayList<>();
        for (int i = 2; i < t.size(); i++) {
            String tok = t.get(i);
            // a whole ${...} or a function call is passed as written, anything else is interpolated first
            boolean wholeExpr = tok.startsWith("${") && tok.endsWith("}");
            boolean call = tok.matches("^[A-Za-z_][A-Za-z0-9_]*\\(.*\\)$");
            // A whole ${...} or a function call is passed unchanged. Any other token is
            // interpolated first.
            args.add(!wholeExpr && !call ? Accessor.literal(interp(tok, f), f) : Accessor.literal(tok, f));
        }
        Object result = null;
        boolean first = true;
        for (Object target : targets) {
            // The method name is interpolated for each target. Only the first target's result is
            // kept, and with no targets as= stores null.
            Object r = Reflect.invoke(target, interp(t.get(1), f), args);
            if (first) result = r;
            first = false;
        }
        if (as != null) set(f, as, storable(result));
    }

    /** A value a variable can hold: plain values stay, lists are converted item by item, the rest becomes text. */
    private static Object storable(Object v) {
        // Lists are converted item by item, recursively. Maps and other objects become their text.
        if (v == null || v instanceof Boolean || v instanceof Long || v instanceof Double || v instanceof String) return v;
        if (v instanceof List<?> l) {
            List<Object> out = new ArrayList<>();
            for (Object o : l) out.add(storable(o));
            return out;
        }
        return Adapters.text(v);
    }

    /** {@code mm broadcast <text>} or {@code mm send|actionbar <target> <text>}, in MiniMessage. */
    private void mm(String rest, Frame f) {
        String[] sp = splitFirst(rest);
        switch (sp[0]) {
            case "broadcast" -> host.broadcastMini(expandText(sp[1], f));
            case "send", "actionbar" -> {
                String[] tp = splitFirst(sp[1]);
                if (tp[0].isEmpty() || tp[1].isEmpty())
                    throw new GalrizaException("usage: mm " + sp[0] + " <target> <MiniMessage text>");
                String text = expandText(tp[1], f);
                for (Object target : targets(interp(tp[0], f), f)) {
                    if (sp[0].equals("send")) host.sendMini(target, text);
                    else host.actionBar(target, text);
                }
            }
            default -> throw new GalrizaException("usage: mm send|actionbar <target> <text> | mm broadcast <text>");
        }
    }

    /**
     * {@code shape circle|sphere|line|helix[options] <particle>}, or the positional form
     * {@code shape circle <radius> <points> <particle>}: draws particles around the current position.
     */
    private void shape(String rest, Frame f) {
        List<String> t = Tokenizer.split(rest);
        String[] head = t.isEmpty() ? new String[]{"", null} : Bracket.head(t.get(0));
        // Without bracket options the positional form needs a shape name, at least two more values
        // and a particle.
        if (head[1] == null && t.size() < 4)
            throw new GalrizaException("usage: shape circle[radius=2,points=16] <particle>   (also sphere[radius,points], line[to=x y z,points], helix[radius,height,turns,points])");
        // The position is resolved before any option is parsed, so a missing position is reported
        // first.
        double[] at = host.position(f.self, f.origin);
        if (at == null)
            throw new GalrizaException("shape needs a position (run it as an entity or after positioned)");
        List<Shapes.V3> pts;
        String particle;
        if (head[1] != null) {
            if (t.size() < 2) throw new GalrizaException("shape: missing particle");
            Bracket.Opts o = Bracket.parse(head[1]);
            // The particle is every token after the shape, so particle arguments can follow its
            // name.
            particle = Tokenizer.join(t, 1);
            try {
                pts = switch (head[0]) {
                    case "circle" -> {
                        o.only("shape circle", "radius", "points");
                        yield Shapes.circle(option(o, "radius", 1.0, f), (int) option(o, "points", 16.0, f));
                    }
                    case "sphere" -> {
                        o.only("shape sphere", "radius", "points");
                        yield Shapes.sphere(option(o, "radius", 1.0, f), (int) option(o, "points", 32.0, f));
                    }
                    case "line" -> {
                        o.only("shape line", "to", "points");
                        // The target defaults to "0 1 0". Its numbers may be separated by spaces
                        // or commas.
                        String[] to = Tokenizer.unquote(o.raw("to") == null ? "0 1 0" : o.raw("to")).strip()
                            .split("[\\s,]+");
                        if (to.length != 3)
                            throw new GalrizaException("shape line: to needs three numbers, like to=0 3 0");
                        // Every shape is built as offsets from the current position. A line
                        // therefore starts exactly there.
                        yield Shapes.line(new Shapes.V3(0.0, 0.0, 0.0),
                            new Shapes.V3(num(to[0], f), num(to[1], f), num(to[2], f)),
                            (int) option(o, "points", 8.0, f));
                    }
                    case "helix" -> {
                        o.only("shape helix", "radius", "height", "turns", "points");
                        yield Shapes.helix(option(o, "radius", 1.0, f), option(o, "height", 3.0, f), option(o, "turns", 2.0, f),
                            (int) option(o, "points", 32.0, f));
                    }
                    default -> throw new GalrizaException("unknown shape '" + head[0] + "' (circle, sphere, line, helix)");
                };
            } catch (NumberFormatException e) {
                throw new GalrizaException("shape: bad number in '" + rest + "'");
            }
        } else {
            try {
                switch (t.get(0)) {
                    case "circle" -> {
                        pts = Shapes.circle(Double.parseDouble(t.get(1)), Integer.parseInt(t.get(2)));
                        particle = Tokenizer.join(t, 3);
                    }
                    case "sphere" -> {
                        pts = Shapes.sphere(Double.parseDouble(t.get(1)), Integer.parseInt(t.get(2)));
                        particle = Tokenizer.join(t, 3);
                    }
                    case "line" -> {
                        pts = Shapes.line(new Shapes.V3(0.0, 0.0, 0.0),
                            new Shapes.V3(Double.parseDouble(t.get(1)), Double.parseDouble(t.get(2)),
                                Double.parseDouble(t.get(3))), Integer.parseInt(t.get(4)));
                        particle = Tokenizer.join(t, 5);
                    }
                    case "helix" -> {
                        pts = Shapes.helix(Double.parseDouble(t.get(1)), Double.parseDouble(t.get(2)),
                            Double.parseDouble(t.get(3)), Integer.parseInt(t.get(4)));
                        particle = Tokenizer.join(t, 5);
                    }
                    default -> throw new GalrizaException("unknown shape '" + t.get(0) + "' (circle, sphere, line, helix)");
                }
            } catch (NumberFormatException | IndexOutOfBoundsException e) {
                throw new GalrizaException("shape: bad or missing number in '" + rest + "'");
            }
        }
        if (particle.isBlank()) throw new GalrizaException("shape: missing particle");
        for (Shapes.V3 p : pts) {
            // The coordinates are absolute, as the position plus the offset. At (10, 64, 5) with
            // offset (1, 0, 0) the command ends in "11.0 64.0 5.0 0 0 0 0 1 force".
            host.dispatch(f.self, f.origin,
                "particle " + particle + " " + (at[0] + p.x()) + " " + (at[1] + p.y()) + " " + (at[2] + p.z())
                + " 0 0 0 0 1 force");
        }
    }

    /** A numeric shape option, or its default when absent. */
    private double option(Bracket.Opts o, String key, double def, Frame f) {
        return o.has(key) ? num(o.raw(key), f) : def;
    }

    /** Evaluates a token as a number, rejecting anything that is not numeric. */
    private double num(String token, Frame f) {
        Object v = ctx(f).eval(Tokenizer.unquote(interp(token, f)));
        if (!Ops.isNumeric(v)) throw new GalrizaException("expected a number, got " + Ops.str(v));
        return Ops.toDouble(v);
    }

    /** The functions an expression can call: acc(), static(), sender(), self() and the host's own. */
    private final class Fns implements Ctx.HostFns {
        private final Frame frame;
        private final Ctx.HostFns extra;

        Fns(Frame frame) {
            this.frame = frame;
            // This may be null. has() checks it before asking it.
            this.extra = host.functions(frame);
        }

        @Override
        public boolean has(String name) {
            return name.equals("acc") || name.equals("static") || name.equals("sender") || name.equals("self")
                || extra != null && extra.has(name);
        }

        @Override
        public Object call(String name, List<Object> args) {
            switch (name) {
                case "acc" -> {
                    if (args.size() != 1) throw new GalrizaException("acc(\"getSender[getName]\") takes one string");
                    // The accessor result is reduced to plain data, in the same way as event
                    // fields.
                    return simple(Accessor.parse(Ops.str(args.get(0))).eval(frame));
                }
                case "static" -> {
                    if (args.size() < 2)
                        throw new GalrizaException("static(\"org.bukkit.Bukkit\", \"getOnlinePlayers\", args...) takes a class name and a method name");
                    return Reflect.invokeStatic(Ops.str(args.get(0)), Ops.str(args.get(1)),
                        new ArrayList<>(args.subList(2, args.size())), host::loadClass);
                }
                case "sender" -> {
                    return host.name(frame.sender);
                }
                case "self" -> {
                    return frame.self == null ? null : host.name(frame.self);
                }
                default -> {
                    return extra.call(name, args);
                }
            }
        }
    }
}
