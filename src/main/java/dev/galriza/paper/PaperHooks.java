/*
 * Connects scripts to the Vault economy and PlaceholderAPI, reaching both only by reflection.
 * classOf loads a plugin's class through that plugin's own class loader, and methods are then
 * found and invoked reflectively. eco gets the economy provider from the services manager, reads
 * the player's balance, applies the change and reads the balance again; papi calls the static
 * placeholder expander. A missing plugin, class or provider, a non-player holder and reflective
 * failures are reported as GalrizaException with a message for the script author.
 */
package dev.galriza.paper;

import dev.galriza.lang.GalrizaException;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Optional plugin hooks, located through the Bukkit plugin manager and reached
 * by reflection. A missing plugin is a script error naming what is needed.
 */
final class PaperHooks {
    private PaperHooks() {}

    /** The class {@code className} from a plugin, or a GalrizaException saying what to install. */
    private static Class<?> classOf(String plugin, String className) {
        // A disabled plugin counts as not installed.
        org.bukkit.plugin.Plugin p = Bukkit.getPluginManager().getPlugin(plugin);
        if (p == null || !p.isEnabled())
            throw new GalrizaException(plugin + " is not installed on this server");
        try {
            // Loading through the plugin's own class loader resolves the class as that plugin sees
            // it; passing true also runs its static initialisers.
            return Class.forName(className, true, p.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new GalrizaException(plugin + " is installed but " + className + " was not found");
        }
    }

    /**
     * Only OfflinePlayer instances, including Player, are accepted; null or any other entity
     * throws.
     */
    private static OfflinePlayer player(Object who) {
        if (who instanceof OfflinePlayer p) return p;
        throw new GalrizaException("this needs a player");
    }

    /**
     * getMethod finds only public methods, inherited ones included, by exact parameter types;
     * setAccessible lets the call succeed even when the provider's runtime class itself is not
     * public.
     */
    private static Object call(Object target, String method, Class<?>[] types, Object... args)
            throws ReflectiveOperationException {
        java.lang.reflect.Method m = target.getClass().getMethod(method, types);
        m.setAccessible(true);
        return m.invoke(target, args);
    }

    /** Vault economy, fetched through its ServicesManager registration. */
    static double eco(String op, Object who, double amount) {
        // The player is checked before the plugin lookup, so a non-player caller fails with "this
        // needs a player" even when Vault is absent.
        OfflinePlayer p = player(who);
        Class<?> economy = classOf("Vault", "net.milkbowl.vault.economy.Economy");
        RegisteredServiceProvider<?> reg = Bukkit.getServicesManager().getRegistration(economy);
        if (reg == null) throw new GalrizaException("Vault is installed but no economy plugin is registered with it");
        Object eco = reg.getProvider();
        Class<?>[] pd = {OfflinePlayer.class, double.class};
        try {
            // The balance is read first so "set" can move by the difference: setting 50 on 80
            // withdraws 30, setting 100 on 80 deposits 20, and equal amounts do nothing. Other
            // operations, such as "balance", change nothing. The result is read again after the
            // change, so it shows the balance the economy ends up with.
            double bal = ((Number) call(eco, "getBalance", new Class<?>[]{OfflinePlayer.class}, p)).doubleValue();
            switch (op) {
                case "give" -> call(eco, "depositPlayer", pd, p, amount);
                case "take" -> call(eco, "withdrawPlayer", pd, p, amount);
                case "set" -> {
                    if (amount > bal) call(eco, "depositPlayer", pd, p, amount - bal);
                    else if (amount < bal) call(eco, "withdrawPlayer", pd, p, bal - amount);
                }
                default -> { }
            }
            return ((Number) call(eco, "getBalance", new Class<?>[]{OfflinePlayer.class}, p)).doubleValue();
        } catch (ReflectiveOperationException e) {
            // InvocationTargetException carries the plugin's own exception as its cause;
            // unwrapping reports that message instead of the reflection wrapper.
            Throwable c = e.getCause() != null ? e.getCause() : e;
            throw new GalrizaException("eco " + op + ": " + c.getMessage());
        }
    }

    /** PlaceholderAPI: expand {@code %placeholders%} in a string for a player. */
    static String papi(Object who, String text) {
        Class<?> api = classOf("PlaceholderAPI", "me.clip.placeholderapi.PlaceholderAPI");
        try {
            java.lang.reflect.Method m = api.getMethod("setPlaceholders", OfflinePlayer.class, String.class);
            // A Player is also an OfflinePlayer, so both branches pass the object through;
            // anything else, including null, expands with no player.
            Object o = who instanceof org.bukkit.entity.Player pl ? pl
                    : who instanceof OfflinePlayer offline ? offline : null;
            // String.valueOf turns a null result into the text "null".
            return String.valueOf(m.invoke(null, o, text));
        } catch (ReflectiveOperationException e) {
            Throwable c = e.getCause() != null ? e.getCause() : e;
            throw new GalrizaException("papi: " + c.getMessage());
        }
    }
}
