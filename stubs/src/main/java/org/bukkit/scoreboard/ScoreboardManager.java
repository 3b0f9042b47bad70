/* Stand-in of the Paper API for Galriza's stand-in server: the main scoreboard and new ones. */
package org.bukkit.scoreboard;

public interface ScoreboardManager {
    Scoreboard getMainScoreboard();

    Scoreboard getNewScoreboard();
}
