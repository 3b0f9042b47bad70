/* Stand-in of the Paper server: a block position in a stand-in world. */
package dev.galriza.standin;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.inventory.Inventory;

/** Reads and writes the world's block at its position; equal to another block at the same place. */
final class StandInBlock implements Block {
    private final StandInWorld world;
    private final int x, y, z;

    StandInBlock(StandInWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override public Material getType() { return world.type(x, y, z); }

    @Override public void setType(Material type) { world.type(x, y, z, type); }

    @Override public int getX() { return x; }

    @Override public int getY() { return y; }

    @Override public int getZ() { return z; }

    @Override public World getWorld() { return world; }

    @Override public Location getLocation() { return new Location(world, x, y, z); }

    @Override
    public BlockState getState() {
        Material m = getType();
        // Only chests and barrels give a Container state here; in Bukkit other container blocks,
        // such as furnaces, hoppers and shulker boxes, give one too.
        if (m == Material.CHEST || m == Material.BARREL) return new ContainerState(this, m, world.container(x, y, z, m));
        return new State(this, m);
    }

    @Override public boolean equals(Object o) {
        return o instanceof StandInBlock b && b.world == world && b.x == x && b.y == y && b.z == z;
    }

    @Override public int hashCode() { return java.util.Objects.hash(world.getName(), x, y, z); }

    @Override public String toString() { return "Block{" + world.getName() + " " + x + " " + y + " " + z + " " + getType() + "}"; }

    /** The state of a block when it was read. */
    private static class State implements BlockState {
        private final StandInBlock block;
        private final Material type;

        State(StandInBlock block, Material type) {
            this.block = block;
            this.type = type;
        }

        @Override public Block getBlock() { return block; }

        @Override public Material getType() { return type; }

        @Override public World getWorld() { return block.world; }

        @Override public Location getLocation() { return block.getLocation(); }

        @Override public int getX() { return block.x; }

        @Override public int getY() { return block.y; }

        @Override public int getZ() { return block.z; }
    }

    /** A chest or barrel: its live inventory. */
    private static final class ContainerState extends State implements Container {
        private final StandInInventory inventory;

        ContainerState(StandInBlock block, Material type, StandInInventory inventory) {
            super(block, type);
            this.inventory = inventory;
        }

        @Override public Inventory getInventory() { return inventory; }
    }
}
