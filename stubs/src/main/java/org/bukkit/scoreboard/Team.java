/* Stand-in of the Paper API for Galriza's stand-in server: a team of entries with a prefix. */
package org.bukkit.scoreboard;

import java.util.Set;

import net.kyori.adventure.text.Component;

public interface Team {
    String getName();

    void addEntry(String entry);

    boolean removeEntry(String entry);

    boolean hasEntry(String entry);

    Set<String> getEntries();

    Component prefix();

    void prefix(Component prefix);

    Component suffix();

    void suffix(Component suffix);
}
