package dev.galriza.script;

import dev.galriza.lang.Ctx;
import dev.galriza.lang.GalrizaException;

import java.util.List;
import java.util.Map;

/**
 * The seam between the script engine and the runtime that hosts it.
 * Optional features default to throwing an "unsupported" error.
 */
public interface Host {

    /** The host-provided functions for a frame. */
    Ctx.HostFns functions(Frame frame);

    void log(String level, String message);

    /** Current server tick. */
    long tick();

    /** Schedule a task; returns a cancel handle. */
    Runnable runLater(long delayTicks, Runnable task);
    /**
     * The repeating form of runLater: the first run comes after delayTicks, then it repeats every
     * periodTicks.
     */
    Runnable runTimer(long delayTicks, long periodTicks, Runnable task);

    /** Dispatch a command. Returns success. */
    boolean dispatch(Object sender, Origin origin, String command);

    /** Register a permission node at runtime. */
    default void registerPermission(String node, String description, String defaultValue,
                                    Map<String, Boolean> children) {
        // unsupported() returns the exception and the caller throws it. That lets value-returning
        // defaults compile without a dummy return.
        throw unsupported("permissions");
    }

    /** Resolve a class by name. Null when the host cannot. */
    default Class<?> loadClass(String name) { return null; }

    /** Make sure a scoreboard objective exists. */
    default void ensureObjective(String name) {}

    /** An objective with an explicit criteria; "trigger" goes to {@link #ensureTrigger}. */
    default void ensureObjective(String name, String criteria) {
        // The match is exact and case-sensitive. Any other criteria is dropped and gives a plain
        // objective.
        if (criteria.equals("trigger")) ensureTrigger(name);
        else ensureObjective(name);
    }

    /** A trigger objective; by default a plain objective. */
    default void ensureTrigger(String name) { ensureObjective(name); }

    /** Permission check, host-native. */
    boolean hasPermission(Object sender, String node);

    /** The console sender. */
    Object console();

    // ---- selectors & live game objects ----

    Object entityByUuid(String uuid);
    Object playerByName(String name);
    List<Object> selectEntities(Object source, String selector);

    String name(Object entity);
    boolean isPlayer(Object entity);
    /**
     * A host without this data reports false through the return value, not an exception.
     */
    boolean shimData(Object entity, String what, String snbt);
    /** Origin of a sender/entity, or null. */
    default Origin originOf(Object entity) { return null; }
    /** Position of a sender/entity, with a fallback origin. */
    double[] position(Object entity, Origin fallback);

    // ---- delivery ----

    void tell(Object who, String plainText);
    /**
     * All delivery calls take markup strings, and the host renders them.
     */
    void sendMini(Object who, String miniMessage);
    void actionBar(Object who, String miniMessage);
    void broadcastMini(String miniMessage);
    /** Open a GUI for a player. */
    void guiShow(Object who, GuiSpec spec);
    /** Refresh an already-open menu from a changed spec. */
    void guiUpdate(Object who, GuiSpec spec);
    /**
     * Closing needs no spec, unlike show and update.
     */
    void guiClose(Object who);

    /** Run a task on the host's thread; by default inline. */
    default void runSync(Runnable r) { r.run(); }

    // ---- batteries ----

    /** Execute a command as the given sender. */
    default boolean dispatchAs(Object who, String command) { throw unsupported("sudo"); }
    /** Execute a command as the console. */
    default boolean dispatchConsole(String command) { throw unsupported("console"); }
    /** Set a permission for a target. */
    default void permSet(Object target, String node, Boolean value) { throw unsupported("perm"); }
    /** Write a persistent data field on a target. */
    default void pdcSet(Object target, String key, String type, String value) { throw unsupported("pdc"); }
    /** Read a persistent data field from a target. */
    default Object pdcGet(Object target, String key) { throw unsupported("pdc"); }
    /** Remove a persistent data field from a target. */
    default void pdcRemove(Object target, String key) { throw unsupported("pdc"); }
    /** Player-list header/footer. */
    default void tablist(Object target, String headerMini, String footerMini) { throw unsupported("tablist"); }
    /** Display name. */
    default void nick(Object target, String nameMini) { throw unsupported("nick"); }
    /** Sidebar title and lines. */
    default void sidebar(Object target, String titleMini, List<String> linesMini) { throw unsupported("sidebar"); }
    /**
     * It shares the "sidebar" feature name, so either call reports the same missing feature.
     */
    default void sidebarClear(Object target) { throw unsupported("sidebar"); }
    /** Set or add velocity. */
    default void velocity(Object e, boolean add, double x, double y, double z) { throw unsupported("velocity"); }
    /** An explosion at an origin. */
    default void explode(Object self, Origin at, double power, boolean setFire, boolean breakBlocks) { throw unsupported("explode"); }
    /** Make the target send a chat message. */
    default void chat(Object who, String text) { throw unsupported("chat"); }

    // ---- worlds, recipes, client nudges ----

    /** Create or load a world. */
    default String worldCreate(String name, String environment, Long seed) { throw unsupported("world"); }
    /** Unload a world; save=true saves first. */
    default String worldUnload(String name, boolean save) { throw unsupported("world"); }
    /**
     * Recipe defaults report "recipe", except stonecutting and smithing, which name their kind.
     */
    default void recipeShaped(String id, String result, int count, List<String> pattern,
                              Map<Character, String> key) { throw unsupported("recipe"); }
    default void recipeShapeless(String id, String result, int count, List<String> ingredients) { throw unsupported("recipe"); }
    /** Walk an entity towards a destination. */
    default void pathfind(Object who, Object dest, double speed) { throw unsupported("pathfind"); }
    /** Send a resource pack. */
    default void resourcePack(Object who, String url, String sha1, boolean required, String prompt) { throw unsupported("resourcepack"); }
    /** Send a player to another server. */
    default void connect(Object who, String server) { throw unsupported("connect"); }
    /** Send a plugin channel message. */
    default void pluginMessage(Object who, String channel, byte[] data) { throw unsupported("channel"); }

    // ---- data, economy, recipes II ----

    /** An economy operation. */
    default double eco(String mode, Object who, double amount) { throw unsupported("eco"); }
    /** Run a query; one map per row. */
    default List<Map<String, Object>> sql(String db, String user, String password, String query, List<Object> params) { throw unsupported("sql"); }
    default void recipeStonecutting(String id, String result, int count, String input) { throw unsupported("recipe stonecutting"); }
    default void recipeSmithing(String id, String result, int count, String template, String base, String addition) { throw unsupported("recipe smithing"); }
    default void recipeCooking(String kind, String id, String result, int count, String input,
                               float experience, int cookTicks) { throw unsupported("recipe"); }
    /**
     * Returns whether a recipe with that id was removed.
     */
    default boolean recipeRemove(String id) { throw unsupported("recipe"); }

    private static GalrizaException unsupported(String what) {
        // For example, unsupported("pdc") gives: 'pdc' is not supported by this host.
        return new GalrizaException("'" + what + "' is not supported by this host");
    }
}
