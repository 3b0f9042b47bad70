/* Stand-in of the PlaceholderAPI plugin for Galriza's stand-in server: expands %player_name%. */
package me.clip.placeholderapi;

import org.bukkit.OfflinePlayer;

public final class PlaceholderAPI {
    private PlaceholderAPI() {
    }

    /** Replaces {@code %player_name%} with the player's name; with no player the text is returned as is. */
    public static String setPlaceholders(OfflinePlayer player, String text) {
        if (player == null || text == null) return text;
        return text.replace("%player_name%", String.valueOf(player.getName()));
    }
}
