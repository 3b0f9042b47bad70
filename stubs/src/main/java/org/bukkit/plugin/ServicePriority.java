/* Stand-in of the Paper API for Galriza's stand-in server: the rank of a service provider. */
package org.bukkit.plugin;

public enum ServicePriority { Lowest, Low, Normal, High, Highest }
