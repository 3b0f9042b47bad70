/* Stand-in of the Paper API for Galriza's stand-in server: a player's game mode. */
package org.bukkit;

public enum GameMode { SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR }
