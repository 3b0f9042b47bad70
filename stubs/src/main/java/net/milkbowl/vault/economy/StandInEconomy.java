/* Stand-in of the Vault plugin for Galriza's stand-in server: balances kept in memory by UUID, starting at 0. */
package net.milkbowl.vault.economy;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.OfflinePlayer;

public final class StandInEconomy implements Economy {
    private final Map<UUID, Double> balances = new ConcurrentHashMap<>();

    @Override
    public double getBalance(OfflinePlayer player) {
        return balances.getOrDefault(player.getUniqueId(), 0.0);
    }

    @Override
    public synchronized double depositPlayer(OfflinePlayer player, double amount) {
        if (amount < 0) throw new IllegalArgumentException("Cannot deposit negative funds");
        double now = getBalance(player) + amount;
        balances.put(player.getUniqueId(), now);
        return now;
    }

    /**
     * Vault's withdrawPlayer reports failure in an EconomyResponse; this stub returns the new
     * balance and throws when funds fall short.
     */
    @Override
    public synchronized double withdrawPlayer(OfflinePlayer player, double amount) {
        if (amount < 0) throw new IllegalArgumentException("Cannot withdraw negative funds");
        double balance = getBalance(player);
        if (amount > balance)
            throw new IllegalArgumentException("Insufficient funds: " + player.getName() + " has " + balance
                + ", cannot withdraw " + amount);
        balances.put(player.getUniqueId(), balance - amount);
        return balance - amount;
    }
}
