/* Stand-in of the Paper API for Galriza's stand-in server: what an objective counts. */
package org.bukkit.scoreboard;

import dev.galriza.standin.StandInScoreboards;

public interface Criteria {
    Criteria DUMMY = create("dummy");
    Criteria TRIGGER = create("trigger");

    String getName();

    /** The criteria of that name (the same object for the same name). */
    static Criteria create(String name) {
        return StandInScoreboards.criteria(name);
    }
}
