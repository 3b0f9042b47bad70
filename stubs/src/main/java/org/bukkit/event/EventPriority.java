/* Stand-in of the Paper API for Galriza's stand-in server: the order listeners are called in, LOWEST first. */
package org.bukkit.event;

public enum EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }
