/* Stand-in of the Vault plugin for Galriza's stand-in server: the plugin "Vault", which provides the economy. */
package net.milkbowl.vault;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.StandInEconomy;

import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/** Registers an in-memory {@link Economy} with the services manager when enabled. */
public final class VaultPlugin extends JavaPlugin {
    @Override
    public void onEnable() {
        // Real Vault registers no economy itself; other plugins do.
        getServer().getServicesManager().register(Economy.class, new StandInEconomy(), this, ServicePriority.Normal);
    }
}
