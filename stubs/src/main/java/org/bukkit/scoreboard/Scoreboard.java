/* Stand-in of the Paper API for Galriza's stand-in server: objectives and teams. */
package org.bukkit.scoreboard;

import java.util.Set;

import net.kyori.adventure.text.Component;

public interface Scoreboard {
    /** A new objective; a name already taken is an IllegalArgumentException. */
    Objective registerNewObjective(String name, Criteria criteria, Component displayName);

    Objective getObjective(String name);

    Objective getObjective(DisplaySlot slot);

    Set<Objective> getObjectives();

    /** A new team; a name already taken is an IllegalArgumentException. */
    Team registerNewTeam(String name);

    Team getTeam(String name);

    Team getEntryTeam(String entry);

    Set<Team> getTeams();
}
