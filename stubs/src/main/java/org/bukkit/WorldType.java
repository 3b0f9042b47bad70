/* Stand-in of the Paper API for Galriza's stand-in server: the terrain kind of a new world. */
package org.bukkit;

public enum WorldType { NORMAL, FLAT, LARGE_BIOMES, AMPLIFIED }
