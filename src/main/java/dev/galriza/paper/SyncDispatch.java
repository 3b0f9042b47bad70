package dev.galriza.paper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;

/**
 * Makes {@code dispatchCommand} run the command immediately even when called
 * from inside a command already running.
 *
 * <p>Before dispatching, it clears a static {@code ThreadLocal} in
 * {@code net.minecraft.commands.Commands} (preferring one named
 * {@code CURRENT_EXECUTION_CONTEXT}, otherwise the first static
 * {@code ThreadLocal} field found) and restores it afterwards.
 * {@code Bukkit.dispatchCommand} is still the dispatch call.
 *
 * <p>If the field cannot be found or set up, a warning is logged and
 * commands started inside a function run after the current command finishes.
 */
final class SyncDispatch {
    /**
     * Set only by init(). While active is false, dispatch makes the plain API call.
     */
    private static ThreadLocal<Object> context;
    private static boolean active;

    private SyncDispatch() {}

    /** Find the marker field. Safe to call on any server. */
    static void init(Logger log) {
        try {
            Class<?> c = Class.forName("net.minecraft.commands.Commands");
            Field found = null;
            // A field named CURRENT_EXECUTION_CONTEXT wins immediately. Otherwise the first static
            // ThreadLocal found is kept.
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == ThreadLocal.class) {
                    if (f.getName().equals("CURRENT_EXECUTION_CONTEXT")) { found = f; break; }
                    if (found == null) found = f;
                }
            }
            if (found == null) throw new NoSuchFieldException("no ThreadLocal in net.minecraft.commands.Commands");
            found.setAccessible(true);
            @SuppressWarnings("unchecked")
            ThreadLocal<Object> tl = (ThreadLocal<Object>) found.get(null);
            context = tl;
            active = true;
            log.info("Commands started inside a function run immediately (" + found.getName() + ").");
        } catch (Throwable t) {
            active = false;
            log.warning("Could not set up immediate command execution (" + t
                    + "). Inside functions, commands then run after the current command finishes, "
                    + "so 'execute store' and 'return' may act one line late. Please report this "
                    + "with your server version.");
        }
    }

    /**
     * Dispatch {@code command} as {@code sender}. With no context set this is
     * the plain API call; otherwise the context is cleared for the call and
     * restored afterwards.
     */
    static boolean dispatch(CommandSender sender, String command) {
        ThreadLocal<Object> tl = context;
        if (!active || tl == null) return Bukkit.dispatchCommand(sender, command);
        Object saved = tl.get();
        // No command is running on this thread, so there is nothing to clear.
        if (saved == null) return Bukkit.dispatchCommand(sender, command);
        tl.set(null);
        try {
            return Bukkit.dispatchCommand(sender, command);
        } finally {
            // Restored in finally so the outer command keeps its context even if dispatch throws.
            // Nested calls each save and restore their own value.
            tl.set(saved);
        }
    }
}
