package dev.galriza.paper;

import java.lang.reflect.Field;
import java.util.logging.Logger;

/**
 * Reads the {@code /execute anchored} anchor off a command source by reflection,
 * so {@code anchored eyes} can follow a command into a function.
 *
 * <p>The anchor field is found by its declared type's name ending with
 * {@code "EntityAnchorArgument$Anchor"}, searching the source's class and its
 * superclasses. The field is cached; if reading ever fails, a warning is logged
 * once and every later call reports false.
 */
final class Anchors {

    private Anchors() {}

    /**
     * Static, so the cache and the failed flag are shared by every source.
     */
    private static Field field;      // the cached anchor field
    private static Class<?> fieldOwner;
    private static boolean failed;   // set once reflection fails; no further attempts

    /** True when {@code source} is anchored at the eyes ({@code /execute anchored eyes}). */
    static boolean isEyes(Object source) {
        if (source == null || failed) return false;
        try {
            // locate the anchor field on the source's class hierarchy, unless the cached one already fits
            if (field == null || !fieldOwner.isInstance(source)) {
                Field found = null;
                // Walks from the concrete class upward; the first declaring class found wins.
                for (Class<?> c = source.getClass(); c != null && found == null; c = c.getSuperclass())
                    for (Field f : c.getDeclaredFields())
                        if (f.getType().getName().endsWith("EntityAnchorArgument$Anchor"))
                            { found = f; fieldOwner = c; break; }
                // Finding no field counts as a failure and disables every later read.
                if (found == null)
                    throw new NoSuchFieldException("no anchor field in " + source.getClass().getName());
                // Needed because the field may not be public.
                found.setAccessible(true);
                field = found;
            }
            Object v = field.get(source);
            // Matched by constant name because the anchor type is only known by name; a null value
            // reads as not eyes.
            return v instanceof Enum<?> e && e.name().equals("EYES");
        } catch (Throwable t) {
            // warn once and fall back to not anchoring at the eyes
            failed = true;
            Logger.getLogger("Galriza").warning("Could not read 'anchored' from a command (" + t + "). "
                + "'anchored eyes' will not carry into functions; please report this with your server version.");
            return false;
        }
    }
}
