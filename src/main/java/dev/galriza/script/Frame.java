/*
 * Holds the state of one run of a script body. A root frame creates the deferred-work queue and
 * the pending-step map, and every child frame reuses those same two objects, so work queued
 * anywhere in a chain lands on the root. child adds one to the depth for a call nested in Java.
 * flatChild and tailChild keep the depth for work that runs from the queue. addPending numbers the
 * steps that nillarun names by root id and step id.
 */
package dev.galriza.script;

import dev.galriza.lang.Ctx;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One run of a script body: who runs it, where, with which arguments and event. A root frame (a command,
 * an event, a timer) owns the queue of deferred work that every frame of its chain shares, and the pending
 * steps that {@code nillarun <root id> <step id>} runs.
 */
public final class Frame {

    /**
     * One counter for all frames, so ids are unique within the process. The first frame gets 1.
     */
    private static final AtomicInteger IDS = new AtomicInteger();

    /** Work waiting in a root's queue: a deferred exec step, a queued function call, the rest of a block. */
    public sealed interface Work permits Deferred, Call, Rest {
    }

    /** An exec step the server handed back through nillarun, to run for {@code executor} at {@code origin}. */
    public record Deferred(Frame owner, Stmt stmt, Object executor, Origin origin) implements Work {
    }

    /** A function call queued by a pausable statement, run flat instead of nesting. */
    public record Call(Frame owner, Script target, List<String> args, Map<String, Object> named) implements Work {
    }

    /** The statements of {@code body} from {@code from} on, after a statement suspended {@code frame}. */
    public record Rest(Frame frame, List<Stmt> body, int from) implements Work {
    }

    /** A statement waiting for the server to run it per executor; a tail step continues through the queue. */
    public record Pending(Frame owner, Stmt stmt, boolean tail) {
    }

    /** The number {@code nillarun} names a root by. */
    public final int id = IDS.incrementAndGet();
    /**
     * For a root this is the frame itself. A child copies its parent's root, so every frame in a
     * chain points at the same root.
     */
    public final Frame root;
    public final String scriptName;
    public final Object sender;
    public final Object self;
    /**
     * Not final and not set by the root constructor, so it stays null on a root until someone
     * assigns it.
     */
    public Origin origin;
    public final EventData event;
    public final List<String> args;
    /** Named arguments: {@code $(name)} macros and {@code arg.name}. */
    public Map<String, Object> named = new LinkedHashMap<>();
    /** The evaluation context, built by the runner on first use. */
    public Ctx ctx;
    /** The result of the last command: 1 for success, 0 for failure, or a returned value. */
    public long result;
    /** How many Java-nested calls deep this frame runs. */
    public int depth;
    /** Statements run so far; counted on the root for the whole run. */
    public long steps;
    public long loopCount;
    /** Whether the statement running now may defer its work and suspend the frame. */
    public boolean suspendable;
    public boolean suspended;
    public boolean cancelled;
    /** A return met inside a nillarun step, rethrown once the owner's command has been dispatched. */
    public RuntimeException pendingReturn;
    /** The root's queue, shared by the whole chain. */
    public final Deque<Work> deferred;
    /** The root's pending steps by id, shared by the whole chain. */
    public final Map<Integer, Pending> pending;

    /** A root frame. */
    public Frame(String scriptName, Object sender, Object self, EventData event, List<String> args) {
        // Setting root to this is what makes this frame a root. addPending and the shared queue
        // rely on it.
        this.root = this;
        this.scriptName = scriptName;
        this.sender = sender;
        this.self = self;
        this.event = event;
        this.args = args;
        // Only the root constructor creates the queue and the map. Children receive references to
        // them.
        this.deferred = new ArrayDeque<>();
        this.pending = new HashMap<>();
    }

    private Frame(Frame parent, String scriptName, Object self, Origin origin, List<String> args, int depth) {
        // A child shares the root, sender and event of its parent. Its ctx, result, steps and
        // flags start fresh.
        this.root = parent.root;
        this.scriptName = scriptName;
        this.sender = parent.sender;
        this.self = self;
        this.origin = origin;
        this.event = parent.event;
        this.args = args;
        // The child gets the same named map object as its parent, not a copy, so a named value
        // written in the child is visible to the parent until one of them assigns a new map.
        this.named = parent.named;
        this.depth = depth;
        this.deferred = parent.deferred;
        this.pending = parent.pending;
    }

    /** The frame a nested call runs in: one Java call deeper. */
    public Frame child(String scriptName, Object self, Origin origin, List<String> args) {
        // The depth grows by one here and nowhere else, so depth counts only Java-nested calls.
        return new Frame(this, scriptName, self, origin, args, depth + 1);
    }

    /** The frame a queued function call runs in: it runs from the queue, so no deeper. */
    public Frame flatChild(String scriptName, Object self, Origin origin, List<String> args) {
        return new Frame(this, scriptName, self, origin, args, depth);
    }

    /** The frame a deferred step of this frame runs in, for the executor the server gave it. */
    public Frame tailChild(String scriptName, Object self, Origin origin, List<String> args) {
        // The same as flatChild; it adds no depth of its own.
        return flatChild(scriptName, self, origin, args);
    }

    /** Registers a statement for {@code nillarun <root id> <step id>}; returns the step id. */
    public int addPending(Stmt stmt, Frame owner) {
        // A step registered this way is not a tail step.
        return addPending(stmt, owner, false);
    }

    public int addPending(Stmt stmt, Frame owner, boolean tail) {
        // Ids count up from 1 with the size of the root's map. With two steps registered, the next
        // gets 3. The map is the root's, whichever frame of the chain calls this.
        int stepId = root.pending.size() + 1;
        root.pending.put(stepId, new Pending(owner, stmt, tail));
        return stepId;
    }
}
