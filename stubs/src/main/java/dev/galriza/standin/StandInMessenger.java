/* Stand-in of the Paper server: the outgoing plugin-message channels of each plugin. */
package dev.galriza.standin;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.messaging.Messenger;

final class StandInMessenger implements Messenger {
    private final Map<Plugin, Set<String>> outgoing = new ConcurrentHashMap<>();

    @Override
    public void registerOutgoingPluginChannel(Plugin plugin, String channel) {
        if (plugin == null) throw new IllegalArgumentException("Plugin cannot be null");
        // Checks only for null, empty and too long names, unlike Bukkit, which also rejects
        // reserved channels and names not in namespace:name form.
        if (channel == null || channel.isEmpty() || channel.length() > 64)
            throw new IllegalArgumentException("Invalid channel name '" + channel + "'");
        outgoing.computeIfAbsent(plugin, k -> ConcurrentHashMap.newKeySet()).add(channel);
    }

    @Override
    public boolean isOutgoingChannelRegistered(Plugin plugin, String channel) {
        Set<String> s = outgoing.get(plugin);
        return s != null && s.contains(channel);
    }
}
