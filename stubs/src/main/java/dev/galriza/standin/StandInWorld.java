/* Stand-in of the Paper server: a world: blocks by position and container inventories. */
package dev.galriza.standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.WorldType;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;

/** Blocks are kept by position; an unset block is AIR. Chest and barrel blocks keep a 27-slot inventory. */
public final class StandInWorld implements World {
    record Pos(int x, int y, int z) {
    }

    private final StandInServer server;
    private final String name;
    private final NamespacedKey key;
    private final Environment environment;
    private final WorldType type;
    private final long seed;
    private final UUID uid;
    private final Map<Pos, Material> blocks = new HashMap<>();
    private final Map<Pos, StandInInventory> containers = new HashMap<>();
    private volatile long fullTime;

    StandInWorld(StandInServer server, String name, NamespacedKey key, Environment environment, WorldType type, long seed) {
        this.server = server;
        this.name = name;
        this.key = key;
        this.environment = environment;
        this.type = type;
        this.seed = seed;
        this.uid = UUID.nameUUIDFromBytes(("world:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override public String getName() { return name; }

    @Override public NamespacedKey getKey() { return key; }

    @Override public UUID getUID() { return uid; }

    @Override public Environment getEnvironment() { return environment; }

    @Override public WorldType getWorldType() { return type; }

    @Override public long getSeed() { return seed; }

    @Override public Block getBlockAt(int x, int y, int z) { return new StandInBlock(this, x, y, z); }

    @Override public Block getBlockAt(Location l) { return getBlockAt(l.getBlockX(), l.getBlockY(), l.getBlockZ()); }

    /**
     * Every chunk counts as loaded here, whereas Paper answers true only for chunks currently in
     * memory.
     */
    @Override public boolean isChunkLoaded(int chunkX, int chunkZ) { return true; }

    /**
     * These heights are the same for every environment here, whereas Paper takes the range from
     * the dimension, which gives 0 to 256 in a default nether.
     */
    @Override public int getMinHeight() { return -64; }

    @Override public int getMaxHeight() { return 320; }

    @Override public long getFullTime() { return fullTime; }

    void advanceTime() { fullTime++; }

    @Override public Location getSpawnLocation() { return new Location(this, 0.5, 64, 0.5); }

    @Override
    public List<Player> getPlayers() {
        List<Player> out = new ArrayList<>();
        for (Player p : server.getOnlinePlayers()) if (p.getWorld() == this) out.add(p);
        return out;
    }

    @Override
    public List<Entity> getEntities() {
        List<Entity> out = new ArrayList<>();
        for (Entity e : server.entities()) if (e.getWorld() == this) out.add(e);
        return out;
    }

    @Override
    public boolean createExplosion(Entity source, Location location, float power, boolean setFire, boolean breakBlocks) {
        server.print("[explosion] " + name + " " + location.getX() + " " + location.getY() + " " + location.getZ()
            + " power=" + power + " fire=" + setFire + " break=" + breakBlocks);
        return true;
    }

    synchronized Material type(int x, int y, int z) {
        return blocks.getOrDefault(new Pos(x, y, z), Material.AIR);
    }

    synchronized void type(int x, int y, int z, Material m) {
        Pos p = new Pos(x, y, z);
        if (m == null || m.isAir()) blocks.remove(p);
        else blocks.put(p, m);
        if (m != Material.CHEST && m != Material.BARREL) containers.remove(p);
    }

    /** The inventory of the chest or barrel at the position, created on first use. */
    synchronized StandInInventory container(int x, int y, int z, Material m) {
        InventoryType t = m == Material.BARREL ? InventoryType.BARREL : InventoryType.CHEST;
        return containers.computeIfAbsent(new Pos(x, y, z), p -> new StandInInventory(t, 27, t.defaultTitle(), null));
    }

    @Override public String toString() { return "World{" + name + "}"; }
}
