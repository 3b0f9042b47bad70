/* Stand-in of the Paper API for Galriza's stand-in server: a named set of scores. */
package org.bukkit.scoreboard;

import net.kyori.adventure.text.Component;

public interface Objective {
    String getName();

    Component displayName();

    Criteria getTrackedCriteria();

    Scoreboard getScoreboard();

    /** The entry's score (a player name, a UUID text, or any name such as {@code #fake}). */
    Score getScore(String entry);

    void setDisplaySlot(DisplaySlot slot);

    DisplaySlot getDisplaySlot();

    /** Removes the objective and its scores from its scoreboard. */
    void unregister();
}
