package dev.galriza.script;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One Galriza script: its body, its named sections and its declared handlers.
 */
public final class Script {
    public final String name;
    public final List<Stmt> body = new ArrayList<>();
    // named sections, each a separate script sharing this one's file
    public final Map<String, Script> sections = new LinkedHashMap<>();

    /** This script followed by every section. */
    public List<Script> all() {
        // Sections follow in insertion order. The list is new on each call, but the scripts in it
        // are shared.
        List<Script> out = new ArrayList<>();
        out.add(this);
        out.addAll(sections.values());
        return out;
    }

    /**
     * Insertion-ordered; a repeated event name is kept once, at its first position.
     */
    public final Set<String> events = new LinkedHashSet<>();
    public String command;                       // slash command name, or null
    public String permission;
    public String description = "";
    public long tickEvery;
    public boolean onLoad;
    public final List<String> aliases = new ArrayList<>();
    public final List<ArgSpec> argSpecs = new ArrayList<>();
    public String priority = "normal";
    public final Map<String, String> objectives = new LinkedHashMap<>();
    public boolean ignoreCancelled;

    public Script(String name) {
        this.name = name;
    }
}
