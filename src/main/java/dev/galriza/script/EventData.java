/*
 * Collects what a script can read and change about one event. The host fills it through chained
 * role, field and setter calls. Scripts read the roles, fields and setters by name and reach the
 * raw object for cancelling. subject picks the entity a script runs as from the roles.
 */
package dev.galriza.script;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

/**
 * What a script sees of one event: its name, the raw event object, the entities taking part
 * (roles, such as "player" or "killer"), plain fields, and setters that write back into the event.
 * Built fluently by the host, e.g. {@code new EventData("chat", e).role("player", p).field("message", m)}.
 */
public final class EventData {
    /** The script event name, e.g. "join", or the class name a script bound to. */
    public final String name;
    /** The live event object; {@code cancel <value>} and {@code event set} reach it by reflection. */
    public final Object raw;
    /** Plain values by name, in the order they were added. */
    public final Map<String, Object> fields = new LinkedHashMap<>();
    /** Entities by role name, in the order they were added. A role may hold null (e.g. no killer). */
    public final Map<String, Object> roles = new LinkedHashMap<>();
    /** Write-back hooks by lower-cased name, for {@code event set <name> <value>}. */
    public final Map<String, Consumer<Object>> setters = new LinkedHashMap<>();
    /** Cancels the event; null unless the event can be cancelled. */
    public Runnable cancel;

    public EventData(String name, Object raw) {
        this.name = name;
        this.raw = raw;
    }

    /** Adds (or replaces) a role. A null entity is kept, and skipped by whoever reads the roles. */
    public EventData role(String name, Object entity) {
        // Replacing an existing role keeps its original position in the LinkedHashMap, which
        // matters for subject's search order.
        roles.put(name, entity);
        return this;
    }

    /**
     * Like role, a repeated name overwrites the value but keeps its first position.
     */
    public EventData field(String name, Object value) {
        fields.put(name, value);
        return this;
    }

    /** Adds a setter under the lower-cased name, since {@code event set} looks names up lower-cased. */
    public EventData setter(String name, Consumer<Object> setter) {
        // Locale.ROOT keeps the lower-casing the same under any default locale, so "Message" and
        // "message" share one entry.
        setters.put(name.toLowerCase(Locale.ROOT), setter);
        return this;
    }

    /**
     * Who the script runs as: the "player" role when it holds someone, else the first non-null role
     * that {@link Adapters#isEntity} accepts, else null.
     */
    public Object subject() {
        // The "player" role wins without an isEntity check, as long as it is not null.
        Object player = roles.get("player");
        if (player != null) return player;
        // The other roles are tried in the order they were added. A null role or one that
        // Adapters.isEntity rejects is skipped.
        for (Object v : roles.values())
            if (v != null && Adapters.isEntity(v)) return v;
        return null;
    }
}
