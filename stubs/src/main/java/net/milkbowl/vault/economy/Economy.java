/* Stand-in of the Vault plugin for Galriza's stand-in server: the economy service. */
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

/** Balances of players. Deposit and withdraw return the new balance. */
public interface Economy {
    /**
     * Real Vault's deposit and withdraw return an EconomyResponse instead.
     */
    double getBalance(OfflinePlayer player);

    /** A negative amount is an IllegalArgumentException. */
    double depositPlayer(OfflinePlayer player, double amount);

    /** A negative amount, or one larger than the balance, is an IllegalArgumentException. */
    double withdrawPlayer(OfflinePlayer player, double amount);
}
