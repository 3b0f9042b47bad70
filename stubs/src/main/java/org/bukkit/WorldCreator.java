/* Stand-in of the Paper API for Galriza's stand-in server: the settings of a world to create. */
package org.bukkit;

/** Name, environment, type and seed of a world; {@link #createWorld()} creates it or returns the loaded one. */
public class WorldCreator {
    private final String name;
    private World.Environment environment = World.Environment.NORMAL;
    private WorldType type = WorldType.NORMAL;
    /**
     * Defaults to 0 here, unlike Bukkit's WorldCreator, which starts with a random seed.
     */
    private long seed;

    public WorldCreator(String name) {
        if (name == null || name.isEmpty()) throw new IllegalArgumentException("World name cannot be empty");
        this.name = name;
    }

    public String name() { return name; }

    public WorldCreator environment(World.Environment environment) { this.environment = environment; return this; }

    public World.Environment environment() { return environment; }

    public WorldCreator type(WorldType type) { this.type = type; return this; }

    public WorldType type() { return type; }

    public WorldCreator seed(long seed) { this.seed = seed; return this; }

    public long seed() { return seed; }

    public World createWorld() { return Bukkit.getServer().createWorld(this); }
}
