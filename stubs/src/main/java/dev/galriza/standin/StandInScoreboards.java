/* Stand-in of the Paper server: the scoreboard manager and criteria. */
package dev.galriza.standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;

/** One main scoreboard per server; new scoreboards on request. Criteria of any name, one object per name. */
public final class StandInScoreboards implements ScoreboardManager {
    private static final Map<String, Criteria> CRITERIA = new ConcurrentHashMap<>();

    private final StandInScoreboard main = new StandInScoreboard();

    /** The criteria of that name. */
    public static Criteria criteria(String name) {
        if (name == null || name.isEmpty()) throw new IllegalArgumentException("Criteria name cannot be empty");
        return CRITERIA.computeIfAbsent(name, Named::new);
    }

    private record Named(String name) implements Criteria {
        @Override public String getName() { return name; }
    }

    @Override public StandInScoreboard getMainScoreboard() { return main; }

    @Override public Scoreboard getNewScoreboard() { return new StandInScoreboard(); }
}
