/* Stand-in of the Paper API for Galriza's stand-in server: where an objective is shown. */
package org.bukkit.scoreboard;

public enum DisplaySlot { BELOW_NAME, PLAYER_LIST, SIDEBAR }
