/* Stand-in of the Paper server: a scoreboard with its objectives, scores and teams. */
package dev.galriza.standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.text.Component;

import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

public final class StandInScoreboard implements Scoreboard {
    private final Map<String, Obj> objectives = new LinkedHashMap<>();
    private final Map<String, TeamImpl> teams = new LinkedHashMap<>();

    @Override
    public synchronized Objective registerNewObjective(String name, Criteria criteria, Component displayName) {
        if (name == null || name.isEmpty()) throw new IllegalArgumentException("Objective name cannot be empty");
        if (criteria == null) throw new IllegalArgumentException("Criteria cannot be null");
        if (objectives.containsKey(name)) throw new IllegalArgumentException("An objective of name '" + name + "' already exists");
        Obj o = new Obj(name, criteria, displayName == null ? Component.text(name) : displayName);
        objectives.put(name, o);
        return o;
    }

    @Override public synchronized Objective getObjective(String name) { return objectives.get(name); }

    @Override
    public synchronized Objective getObjective(DisplaySlot slot) {
        for (Obj o : objectives.values()) if (o.slot == slot) return o;
        return null;
    }

    @Override public synchronized Set<Objective> getObjectives() { return new LinkedHashSet<>(objectives.values()); }

    @Override
    public synchronized Team registerNewTeam(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("Team name '" + name + "' is already in use");
        TeamImpl t = new TeamImpl(name);
        teams.put(name, t);
        return t;
    }

    @Override public synchronized Team getTeam(String name) { return teams.get(name); }

    @Override
    public synchronized Team getEntryTeam(String entry) {
        for (TeamImpl t : teams.values()) if (t.entries.contains(entry)) return t;
        return null;
    }

    @Override public synchronized Set<Team> getTeams() { return new LinkedHashSet<>(teams.values()); }

    /** {@code <title>: <line>, <line>} for the sidebar objective (lines by score, highest first), or null when none. */
    synchronized String sidebarText() {
        Obj o = (Obj) getObjective(DisplaySlot.SIDEBAR);
        if (o == null) return null;
        List<Map.Entry<String, Integer>> rows = new ArrayList<>(o.scores.entrySet());
        rows.sort(Map.Entry.<String, Integer>comparingByValue(Comparator.reverseOrder()));
        List<String> lines = new ArrayList<>();
        for (Map.Entry<String, Integer> row : rows) {
            Team t = getEntryTeam(row.getKey());
            String entry = row.getKey().replaceAll("\u00a7.", "");
            lines.add(t == null ? entry
                : StandInServer.plain(t.prefix()) + entry + StandInServer.plain(t.suffix()));
        }
        return StandInServer.plain(o.displayName) + ": " + String.join(", ", lines);
    }

    /** An objective: its scores by entry, in the order they were first set. */
    private final class Obj implements Objective {
        private final String name;
        private final Criteria criteria;
        private final Component displayName;
        private final Map<String, Integer> scores = new LinkedHashMap<>();
        private DisplaySlot slot;
        private boolean registered = true;

        Obj(String name, Criteria criteria, Component displayName) {
            this.name = name;
            this.criteria = criteria;
            this.displayName = displayName;
        }

        private void check() {
            if (!registered) throw new IllegalStateException("Unregistered scoreboard component");
        }

        /**
         * The name, display name, criteria and display slot getters answer even after unregister
         * here, whereas Paper's objective throws IllegalStateException for them once unregistered.
         */
        @Override public String getName() { return name; }

        @Override public Component displayName() { return displayName; }

        @Override public Criteria getTrackedCriteria() { return criteria; }

        @Override public Scoreboard getScoreboard() { return StandInScoreboard.this; }

        @Override public Score getScore(String entry) {
            check();
            if (entry == null) throw new IllegalArgumentException("Entry cannot be null");
            return new ScoreImpl(this, entry);
        }

        @Override public void setDisplaySlot(DisplaySlot slot) {
            check();
            synchronized (StandInScoreboard.this) {
                if (slot != null) for (Obj o : objectives.values()) if (o.slot == slot) o.slot = null;
                this.slot = slot;
            }
        }

        @Override public DisplaySlot getDisplaySlot() { return slot; }

        @Override public void unregister() {
            check();
            synchronized (StandInScoreboard.this) {
                objectives.remove(name);
                registered = false;
            }
        }

        @Override public String toString() { return "Objective{" + name + ", " + criteria.getName() + ", " + scores + "}"; }
    }

    /** One entry's score on an objective, read and written through to the objective. */
    private final class ScoreImpl implements Score {
        private final Obj objective;
        private final String entry;

        ScoreImpl(Obj objective, String entry) {
            this.objective = objective;
            this.entry = entry;
        }

        @Override public String getEntry() { return entry; }

        @Override public Objective getObjective() { return objective; }

        /**
         * Reading, isScoreSet and resetScore never check that the objective is still registered,
         * so they keep working after unregister, whereas Paper throws IllegalStateException for
         * them on an unregistered objective.
         */
        @Override public int getScore() {
            synchronized (StandInScoreboard.this) {
                return objective.scores.getOrDefault(entry, 0);
            }
        }

        @Override public void setScore(int score) {
            objective.check();
            synchronized (StandInScoreboard.this) {
                objective.scores.put(entry, score);
            }
        }

        @Override public boolean isScoreSet() {
            synchronized (StandInScoreboard.this) {
                return objective.scores.containsKey(entry);
            }
        }

        @Override public void resetScore() {
            synchronized (StandInScoreboard.this) {
                objective.scores.remove(entry);
            }
        }
    }

    /** A team: entries, prefix and suffix. */
    private static final class TeamImpl implements Team {
        private final String name;
        private final Set<String> entries = new LinkedHashSet<>();
        private Component prefix = Component.empty();
        private Component suffix = Component.empty();

        TeamImpl(String name) {
            this.name = name;
        }

        @Override public String getName() { return name; }

        /**
         * Adding an entry never takes it out of another team here, so one entry can sit in several
         * teams and getEntryTeam answers with the first one registered. In Paper an entry belongs
         * to at most one team per scoreboard, and joining a team leaves the old one.
         */
        @Override public void addEntry(String entry) { entries.add(entry); }

        @Override public boolean removeEntry(String entry) { return entries.remove(entry); }

        @Override public boolean hasEntry(String entry) { return entries.contains(entry); }

        @Override public Set<String> getEntries() { return new LinkedHashSet<>(entries); }

        @Override public Component prefix() { return prefix; }

        @Override public void prefix(Component prefix) { this.prefix = prefix == null ? Component.empty() : prefix; }

        @Override public Component suffix() { return suffix; }

        @Override public void suffix(Component suffix) { this.suffix = suffix == null ? Component.empty() : suffix; }
    }
}
