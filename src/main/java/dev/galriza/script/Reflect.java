/*
 * Lets scripts read properties, call instance methods and call static methods on Java objects,
 * limited by package-name prefixes and a set of blocked member names. get and invoke find a public
 * instance method through find, which walks the type's superclasses and interfaces and keeps only
 * public types whose names pass nameAllowed. invokeStatic loads the class by name and tries its
 * public static overloads. Arguments go through coerce to match parameter types, every reflective
 * failure in call becomes a GalrizaException, and out widens each result into script types. The
 * prefix lists are static state shared by every lookup.
 */
package dev.galriza.script;

import dev.galriza.lang.GalrizaException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/**
 * The {@code java:} bridge: lets scripts read properties and call methods on objects and static
 * classes. Access is capped by a package allowlist, which a server can widen via config
 * ({@code reflect.allow-packages}) but a script cannot.
 */
public final class Reflect {

    /**
     * Static helpers only; never instantiated.
     */
    private Reflect() {
    }

    /** Bukkit, Paper, Adventure, and our own test package. */
    public static final List<String> ALLOWED_PACKAGES = new CopyOnWriteArrayList<>(List.of(
        "org.bukkit.", "io.papermc.paper.", "com.destroystokyo.paper.", "net.kyori.adventure.",
        "dev.galriza.test."));

    /** Names a script cannot reach even inside an allowed package. */
    private static final Set<String> BLOCKED = Set.of("getclass", "gethandle", "gethandleraw",
        "getserver", "getpluginmanager", "getscheduler", "wait", "notify", "notifyall", "hashcode",
        "equals", "tostring");

    /**
     * Replaced as a whole by setExtraPackages; volatile so lookups on other threads see the new
     * list, and the list is immutable, so nameAllowed never iterates over a half-changed list.
     */
    private static volatile List<String> extra = List.of();

    /** Server-configured extra package prefixes. */
    public static void setExtraPackages(List<String> prefixes) {
        // List.copyOf throws NullPointerException for a null list or a null element, and the
        // previous prefixes then stay in place.
        extra = List.copyOf(prefixes);
    }

    /**
     * The fixed denials are checked first, so no configured prefix can admit java., javax., jdk.,
     * sun. or net.minecraft. names. Matching is a plain string prefix test: "org.bukkit." matches
     * org.bukkit.entity.Player but not org.bukkitx.Foo.
     */
    public static boolean nameAllowed(String n) {
        if (n.startsWith("java.") || n.startsWith("javax.") || n.startsWith("jdk.")
            || n.startsWith("sun.") || n.startsWith("net.minecraft.")) {
            return false;
        }
        for (String p : ALLOWED_PACKAGES) {
            if (n.startsWith(p)) {
                return true;
            }
        }
        for (String p : extra) {
            if (n.startsWith(p)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Class.getName gives the binary name, so a nested class such as org.bukkit.A$B is judged by
     * its outer package prefix.
     */
    private static boolean allowed(Class<?> c) {
        return nameAllowed(c.getName());
    }

    // -- instance access ---------------------------------------------------------------------

    /** {@code obj.name}: map key, list index or size, or a no-argument getter. */
    public static Object get(Object obj, String member) {
        if (obj == null) {
            throw new GalrizaException("Cannot read '" + member + "' of null");
        }
        // Keys are compared as strings ignoring case, in the map's iteration order, and the first
        // match wins. A missing key yields null rather than an error, and map reads never reach
        // the blocked-name check or getters.
        if (obj instanceof Map<?, ?> m) {
            for (var e : m.entrySet()) {
                if (String.valueOf(e.getKey()).equalsIgnoreCase(member)) {
                    return e.getValue();
                }
            }
            return null;
        }
        if (obj instanceof List<?> l && member.matches("-?\\d+")) {
            // Negative indexes count from the end. For a 3-element list, "-1" becomes 2 and
            // returns the last element, while "-4" becomes -1 and yields null, as does "3".
            int i = Integer.parseInt(member);
            if (i < 0) {
                i += l.size();
            }
            return i >= 0 && i < l.size() ? l.get(i) : null;
        }
        if (obj instanceof List<?> l && member.equalsIgnoreCase("size")) {
            // Returned as long to match how out widens integer results.
            return (long) l.size();
        }
        String lower = member.toLowerCase(Locale.ROOT);
        if (BLOCKED.contains(lower)) {
            throw new GalrizaException("'" + member + "' is not available to scripts");
        }
        // Example: "health" becomes "Health", so getHealth, isHealth, hasHealth and then health
        // are tried in that order.
        String cap = Character.toUpperCase(member.charAt(0)) + member.substring(1);
        // A name already starting with get, is, has, can or contains is tried only as written, so
        // "isDead" calls isDead and never getIsDead.
        String[] tries = readName(lower) ? new String[]{member}
            : new String[]{"get" + cap, "is" + cap, "has" + cap, member};
        for (String name : tries) {
            // A property name must not reach a blocked getter: "server" would call getServer.
            if (BLOCKED.contains(name.toLowerCase(Locale.ROOT))) {
                throw new GalrizaException("'" + member + "' is not available to scripts");
            }
            // find compares names ignoring case, so "gethealth" still finds getHealth.
            Method m = find(obj.getClass(), name, 0);
            if (m != null) {
                return out(call(m, obj));
            }
        }
        throw new GalrizaException("No readable property '" + member + "' on "
            + obj.getClass().getSimpleName());
    }

    private static boolean readName(String lower) {
        return lower.startsWith("get") || lower.startsWith("is") || lower.startsWith("has")
            || lower.startsWith("can") || lower.startsWith("contains");
    }

    /** {@code obj:method(args)}. */
    public static Object invoke(Object obj, String method, List<Object> args) {
        if (obj == null) {
            throw new GalrizaException("Cannot call '" + method + "' on null");
        }
        if (BLOCKED.contains(method.toLowerCase(Locale.ROOT))) {
            throw new GalrizaException("'" + method + "' is not available to scripts");
        }
        // Only the first public method found with this name and argument count is used. If its
        // arguments fail to convert, coerce's exception propagates and no other overload is tried,
        // unlike invokeStatic.
        Method m = find(obj.getClass(), method, args.size());
        if (m == null) {
            throw new GalrizaException("No method " + method + "/" + args.size() + " on "
                + obj.getClass().getSimpleName());
        }
        Class<?>[] pt = m.getParameterTypes();
        Object[] conv = new Object[pt.length];
        for (int i = 0; i < pt.length; i++) {
            conv[i] = coerce(args.get(i), pt[i], method);
        }
        return out(call(m, obj, conv));
    }

    // -- static access -----------------------------------------------------------------------

    /** {@code class:method(args)} for public static methods on public allowed classes. */
    public static Object invokeStatic(String className, String method, List<Object> args,
                                      Function<String, Class<?>> loader) {
        // The name is checked before any loading, so a rejected class is never initialized by this
        // path.
        if (!nameAllowed(className)) {
            throw new GalrizaException(className + " is not reachable from scripts (add its "
                + "package to reflect.allow-packages in config.properties)");
        }
        if (BLOCKED.contains(method.toLowerCase(Locale.ROOT))) {
            throw new GalrizaException("'" + method + "' is not available to scripts");
        }
        Class<?> c = null;
        // The loader may return null, and the class is then looked up through this class's own
        // class loader.
        if (loader != null) {
            c = loader.apply(className);
        }
        if (c == null) {
            try {
                // Passing true runs the class's static initializers on first load.
                c = Class.forName(className, true, Reflect.class.getClassLoader());
            } catch (ClassNotFoundException | LinkageError e) {
                throw new GalrizaException("No class " + className);
            }
        }
        if (!Modifier.isPublic(c.getModifiers())) {
            throw new GalrizaException(className + " is not public");
        }
        // Inherited public methods are included when their declaring class is allowed too. Each
        // overload with the right name and arity is tried in turn; the first whose arguments all
        // convert is called.
        for (Method m : c.getMethods()) {
            // Class.getMethods returns methods in no particular order, so when several overloads
            // accept the arguments, which one runs is not fixed.
            if (m.getName().equalsIgnoreCase(method) && m.getParameterCount() == args.size()
                && Modifier.isStatic(m.getModifiers()) && allowed(m.getDeclaringClass())) {
                Class<?>[] pt = m.getParameterTypes();
                Object[] conv = new Object[pt.length];
                try {
                    for (int i = 0; i < pt.length; i++) {
                        conv[i] = coerce(args.get(i), pt[i], method);
                    }
                } catch (GalrizaException e) {
                    // A conversion failure only rules out this overload; the loop moves on to the
                    // next candidate.
                    continue;
                }
                // A null target is what Method.invoke expects for a static method.
                return out(call(m, null, conv));
            }
        }
        throw new GalrizaException("No public static method " + method + "/" + args.size()
            + " on " + className);
    }

    // -- mechanics ---------------------------------------------------------------------------

    private static Object call(Method m, Object obj, Object... args) {
        try {
            m.setAccessible(true);
            // Failures here, including one from setAccessible, are reported as GalrizaException by
            // the catches below.
            return m.invoke(obj, args);
        } catch (InvocationTargetException e) {
            // The called method's own exception message is reported rather than the reflective
            // wrapper's.
            Throwable c = e.getCause() == null ? e : e.getCause();
            throw new GalrizaException(m.getName() + " failed: " + c.getMessage());
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Covers IllegalAccessException and RuntimeExceptions such as IllegalArgumentException
            // for mismatched arguments.
            throw new GalrizaException("Cannot call " + m.getName() + ": " + e.getMessage());
        }
    }

    /** Find the first matching public instance method on an allowed public type, interfaces first. */
    private static Method find(Class<?> type, String name, int argc) {
        // The LinkedHashSet keeps discovery order and drops a type reached by more than one
        // inheritance path.
        Set<Class<?>> seen = new LinkedHashSet<>();
        collect(type, seen);
        List<Class<?>> order = new ArrayList<>();
        for (Class<?> c : seen) {
            // Interfaces go first so that a method declared on an allowed public interface is
            // still found when the concrete class is non-public or outside the allowed packages.
            if (c.isInterface()) {
                order.add(c);
            }
        }
        for (Class<?> c : seen) {
            if (!c.isInterface()) {
                order.add(c);
            }
        }
        for (Class<?> c : order) {
            if (!allowed(c) || !Modifier.isPublic(c.getModifiers())) {
                continue;
            }
            // Only methods declared by this type itself are examined, so a method is found through
            // whichever allowed public type in the order declares it.
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equalsIgnoreCase(name) && m.getParameterCount() == argc
                    && Modifier.isPublic(m.getModifiers()) && !Modifier.isStatic(m.getModifiers())) {
                    return m;
                }
            }
        }
        return null;
    }

    private static void collect(Class<?> c, Set<Class<?>> out) {
        // Object is never collected, so its methods never match here, and a type already in the
        // set stops the walk. For C extends B implements I, where B implements J, the set becomes
        // C, B, J, I.
        if (c == null || c == Object.class || !out.add(c)) {
            return;
        }
        collect(c.getSuperclass(), out);
        for (Class<?> i : c.getInterfaces()) {
            collect(i, out);
        }
    }

    /**
     * Returns a value of type t or throws GalrizaException; invokeStatic depends on that exception
     * to skip an overload.
     */
    private static Object coerce(Object v, Class<?> t, String method) {
        if (v == null) {
            if (t.isPrimitive()) {
                throw new GalrizaException(method + ": null for primitive parameter");
            }
            return null;
        }
        // A value that already has the parameter's reference type is passed through unchanged.
        if (t.isInstance(v) && !t.isPrimitive()) {
            return v;
        }
        // Numeric targets narrow through Number. For example, 3.9 becomes int 3, and "300" is
        // parsed as 300.0, which becomes byte 44.
        if (t == int.class || t == Integer.class) {
            return num(v, method).intValue();
        }
        if (t == long.class || t == Long.class) {
            return num(v, method).longValue();
        }
        if (t == double.class || t == Double.class) {
            return num(v, method).doubleValue();
        }
        if (t == float.class || t == Float.class) {
            return num(v, method).floatValue();
        }
        if (t == short.class || t == Short.class) {
            return num(v, method).shortValue();
        }
        if (t == byte.class || t == Byte.class) {
            return num(v, method).byteValue();
        }
        if (t == boolean.class || t == Boolean.class) {
            if (v instanceof Boolean b) {
                return b;
            }
            // Text is compared ignoring case, so "TRUE" is accepted, but anything else such as
            // "yes" or 1 is rejected.
            String s = String.valueOf(v).toLowerCase(Locale.ROOT);
            if (s.equals("true")) {
                return true;
            }
            if (s.equals("false")) {
                return false;
            }
            throw new GalrizaException(method + ": expected true/false, got " + v);
        }
        if (t == String.class) {
            return Adapters.text(v);
        }
        if (t.isEnum()) {
            // Enum constants match by name ignoring case, so "stone" selects STONE.
            for (Object c : t.getEnumConstants()) {
                if (((Enum<?>) c).name().equalsIgnoreCase(String.valueOf(v))) {
                    return c;
                }
            }
            throw new GalrizaException(method + ": '" + v + "' is not a valid " + t.getSimpleName());
        }
        if (t.isAssignableFrom(v.getClass())) {
            return v;
        }
        throw new GalrizaException(method + ": cannot convert " + v + " to " + t.getSimpleName());
    }

    private static Number num(Object v, String method) {
        if (v instanceof Number n) {
            return n;
        }
        try {
            // Any non-Number is parsed from its string form as a double, so "1e3" yields 1000.0.
            return Double.parseDouble(String.valueOf(v));
        } catch (NumberFormatException e) {
            throw new GalrizaException(method + ": expected a number, got '" + v + "'");
        }
    }

    /** Normalize a returned value into the script types. */
    public static Object out(Object r) {
        // int, short and byte become long, float becomes double, and char becomes a one-character
        // string. Every Collection, sets included, is copied recursively into a new list, while
        // maps, arrays and other objects are returned as they are.
        if (r == null || r instanceof Boolean || r instanceof String) {
            return r;
        }
        if (r instanceof Integer || r instanceof Short || r instanceof Byte) {
            return ((Number) r).longValue();
        }
        if (r instanceof Long) {
            return r;
        }
        if (r instanceof Float f) {
            return (double) f;
        }
        if (r instanceof Double) {
            return r;
        }
        if (r instanceof Character c) {
            return String.valueOf(c);
        }
        if (r instanceof Collection<?> c) {
            List<Object> l = new ArrayList<>();
            for (Object o : c) {
                l.add(out(o));
            }
            return l;
        }
        return r;
    }
}
