/* Stand-in of the Paper API for Galriza's stand-in server: one entry's score on an objective. */
package org.bukkit.scoreboard;

public interface Score {
    String getEntry();

    Objective getObjective();

    /** The score, 0 when unset. */
    int getScore();

    void setScore(int score);

    boolean isScoreSet();

    void resetScore();
}
