package dev.galriza.paper;

import dev.galriza.script.Adapters;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.key.Keyed;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;

/** Bukkit types as script values: entities, items, blocks, worlds and the like, each with the selector
 *  and alias text a script may address them by. */
final class PaperAdapters {
    private PaperAdapters() {}

    static void register() {
        // Registration starts from an empty set, so calling register again does not stack a second
        // copy of each adapter.
        Adapters.clear();

        Adapters.registerEntityTest(o -> o instanceof Entity);
        Adapters.registerTypeOf(o -> o instanceof Entity e ? e.getType().key().asString() : null);

        // Registries (entity types, items, potions, sounds…): a script gets the namespaced id back.
        Adapters.register(new Adapters.Adapter() {
            // A World is Keyed too, so it is excluded here and matched by the world adapter below,
            // which also offers its dimension id and name.
            @Override public boolean handles(Object v) { return v instanceof Keyed && !(v instanceof World); }
            @Override public java.util.List<String> candidates(Object v) { return java.util.List.of(((Keyed) v).key().asString()); }
            @Override public String text(Object v) { return ((Keyed) v).key().asString(); }
        });

        Adapters.register(new Adapters.Adapter() {
            @Override public boolean handles(Object v) { return v instanceof Component; }
            @Override public java.util.List<String> candidates(Object v) { return java.util.List.of(text(v)); }
            @Override public String text(Object v) { return PlainTextComponentSerializer.plainText().serialize((Component) v); }
        });

        Adapters.register(new Adapters.Adapter() {
            // Items and blocks both reduce to their material id, so a block's position is not part
            // of its text.
            @Override public boolean handles(Object v) { return v instanceof ItemStack || v instanceof Block; }
            @Override public java.util.List<String> candidates(Object v) { return java.util.List.of(text(v)); }
            @Override public String text(Object v) {
                if (v instanceof ItemStack i) return i.getType().key().asString();
                return ((Block) v).getType().key().asString();
            }
        });

        // Worlds and locations are matched by dimension id, world key or world name;
        // a location's text is its coordinates.
        Adapters.register(new Adapters.Adapter() {
            @Override public boolean handles(Object v) { return v instanceof World || v instanceof Location; }
            @Override public java.util.List<String> candidates(Object v) {
                // A location may carry no world; it then yields no candidates at all.
                World w = v instanceof Location l ? l.getWorld() : (World) v;
                List<String> out = new ArrayList<>();
                if (w == null) return out;
                // The dimension id comes first, then the world key, then the world name.
                out.add(dimension(w));
                out.add(w.key().asString());
                out.add(w.getName());
                return out;
            }
            @Override public String text(Object v) {
                // The coordinates are doubles joined by spaces, e.g. "10.5 64.0 -3.5".
                if (v instanceof Location l) return l.getX() + " " + l.getY() + " " + l.getZ();
                return dimension((World) v);
            }
        });

        // A command sender that is not an entity is the console, or a command block: the name speaks for it.
        Adapters.register(new Adapters.Adapter() {
            // Players are command senders as well, so entities are left to the entity adapter
            // below.
            @Override public boolean handles(Object v) { return v instanceof CommandSender && !(v instanceof Entity); }
            @Override public java.util.List<String> candidates(Object v) { return java.util.List.of(((CommandSender) v).getName()); }
            @Override public String text(Object v) { return ((CommandSender) v).getName(); }
        });

        // Any other entity is matched by type id or name; its text is its UUID.
        Adapters.register(new Adapters.Adapter() {
            @Override public boolean handles(Object v) { return v instanceof Entity; }
            @Override public java.util.List<String> candidates(Object v) {
                Entity e = (Entity) v;
                return java.util.List.of(e.getType().key().asString(), e.getName());
            }
            // The UUID stays the same across renames, unlike the name offered as a candidate.
            @Override public String text(Object v) { return ((Entity) v).getUniqueId().toString(); }
        });
    }

    /** Find a world by the words a script uses: a world key or a world name. */
    static World world(String dimension) {
        // NamespacedKey.fromString returns null for text that is not a valid key; a bare name such
        // as "world" is read as "minecraft:world".
        NamespacedKey k = NamespacedKey.fromString(dimension);
        World w = k == null ? null : Bukkit.getWorld(k);
        // Falls back to a lookup by name, and returns null if neither lookup finds a world.
        if (w == null) w = Bukkit.getWorld(dimension);
        return w;
    }

    /** A world's dimension as scripts name it: vanilla's own id for a vanilla dimension, the world's key otherwise. */
    static String dimension(World w) {
        // The server's own overworld, nether and end carry vanilla's ids as their keys.
        return w.key().asString();
    }
}
