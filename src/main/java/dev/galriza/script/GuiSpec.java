package dev.galriza.script;

import dev.galriza.lang.GalrizaException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/** A GUI description: its type, layout, slots and callbacks. */
public final class GuiSpec {

    /** Every accepted gui type, each with a short description. Keys are
     *  canonical; {@link #normalizeType} also takes the shorthands. */
    public static final Map<String, String> TYPES = new LinkedHashMap<>();
    static {
        TYPES.put("chest", "chest menu, 1-6 rows (rows N, default 3)");
        TYPES.put("double_chest", "large chest, 6 rows");
        TYPES.put("ender_chest", "the player's own ender chest (or of <target>)");
        TYPES.put("shulker_box", "shulker box menu, 27 slots");
        TYPES.put("barrel", "barrel menu, 27 slots");
        TYPES.put("hopper", "hopper menu, 5 slots");
        TYPES.put("dispenser", "dispenser menu, 9 slots");
        TYPES.put("dropper", "dropper menu, 9 slots");
        TYPES.put("furnace", "furnace screen");
        TYPES.put("blast_furnace", "blast furnace screen");
        TYPES.put("smoker", "smoker screen");
        TYPES.put("brewing_stand", "brewing stand screen");
        TYPES.put("crafting", "crafting table");
        TYPES.put("anvil", "anvil");
        TYPES.put("enchanting", "enchanting table");
        TYPES.put("grindstone", "grindstone");
        TYPES.put("loom", "loom");
        TYPES.put("smithing", "smithing table");
        TYPES.put("stonecutter", "stonecutter");
        TYPES.put("cartography", "cartography table");
        TYPES.put("inventory", "another player's inventory (of <target>)");
        TYPES.put("container", "the container block at <x y z> (at x y z)");
    }

    /** Map a written type to its canonical form, or throw. Accepts common
     *  synonyms (doublechest, enderchest, …) and ignores case, dashes,
     *  spaces, and a leading minecraft:. */
    public static String normalizeType(String written) {
        // Case, dashes and spaces are folded before the prefix strip and the switch, so
        // "Double-Chest" and "minecraft:Ender Chest" arrive as double_chest and ender_chest.
        String t = written.toLowerCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
        if (t.startsWith("minecraft:")) t = t.substring("minecraft:".length());
        t = switch (t) {
            case "doublechest", "large_chest", "big_chest", "large", "double" -> "double_chest";
            case "enderchest", "ender", "echest" -> "ender_chest";
            case "shulker" -> "shulker_box";
            case "workbench", "crafting_table" -> "crafting";
            case "enchant", "enchanting_table", "enchantment" -> "enchanting";
            case "stone_cutter" -> "stonecutter";
            case "smithing_table" -> "smithing";
            case "cartography_table" -> "cartography";
            case "brewing" -> "brewing_stand";
            case "inv", "player_inventory" -> "inventory";
            case "block", "container_block" -> "container";
            // Vanilla's own menu-type names:
            case "multi_action", "notice", "confirmation",
                 "generic_9x1", "generic_9x2", "generic_9x3",
                 "generic_9x4", "generic_9x5", "generic_9x6" -> "chest";
            // A 3x3 grid maps to dispenser, which has the same 9 slots.
            case "generic_3x3" -> "dispenser";
            // Anything not listed falls through unchanged and is checked against TYPES below.
            default -> t;
        };
        if (!TYPES.containsKey(t)) {
            // The error lists the canonical keys in insertion order and never the shorthands.
            throw new GalrizaException("unknown gui type '" + written + "' " +
                "(" + String.join(", ", TYPES.keySet()) + ")");
        }
        return t;
    }

    public static final class Slot {
        public String item;
        public String name;
        public List<String> lore = new ArrayList<>();
        public int amount = 1;
        public boolean glow;
        public boolean close;
        /** Click kind → action; "run" is the fallback for any kind. */
        public final Map<String, String> actions = new LinkedHashMap<>();

        /**
         * Lore and actions get new containers, so editing the copy's lists leaves the original
         * alone.
         */
        public Slot copy() {
            Slot c = new Slot();
            c.item = item; c.name = name; c.lore = new ArrayList<>(lore);
            c.amount = amount; c.glow = glow; c.close = close;
            c.actions.putAll(actions);
            return c;
        }

        /**
         * Returns null when neither the kind nor "run" is bound.
         */
        public String actionFor(String kind) {
            String a = actions.get(kind);
            return a != null ? a : actions.get("run");
        }
    }

    /** The click kinds a slot action may be bound to. */
    public static final List<String> CLICKS =
        List.of("run", "left", "right", "shift", "middle", "drop");

    public String id;
    public String type = "chest";
    public int rows = 3;
    public String title;
    public Object of;                        // target for the inventory and ender_chest types
    public double[] at;                      // block position for the container type
    public Boolean locked;                   // null → locked when any slot, fill or border is set
    public String fill; public String border;
    public String onOpen;
    public String onClose;
    public String onInput;
    public final Map<Integer, Slot> slots = new TreeMap<>();

    /**
     * Chest size follows rows unclamped: rows 4 gives 36. -1 also covers ender_chest, inventory
     * and container, which have no built grid.
     */
    public int size() {
        return switch (type) {
            case "chest" -> rows * 9; case "double_chest" -> 54;
            case "shulker_box", "barrel" -> 27;
            case "hopper" -> 5; case "dispenser", "dropper" -> 9;
            default -> -1;            // screens have no inventory grid
        };
    }

    /** False for types that show an existing inventory instead of building one. */
    public boolean isBuilt() {
        return switch (type) {
            case "ender_chest", "inventory", "container" -> false;
            default -> true;
        };
    }

    /** The explicit lock if set, else locked whenever the layout has content. */
    public boolean isLocked() {
        // An explicit false keeps a filled or bordered menu unlocked.
        return locked != null ? locked : (!slots.isEmpty() || fill != null || border != null);
    }

    public GuiSpec copy() {
        GuiSpec c = new GuiSpec();
        c.id = id; c.type = type; c.rows = rows; c.title = title;
        // of and at are shared with the copy, not cloned, so changing the at array changes both.
        c.of = of; c.at = at; c.locked = locked;
        c.fill = fill; c.border = border; c.onOpen = onOpen; c.onInput = onInput;
        c.onClose = onClose;
        // Slots are deep-copied one by one, so editing a copied slot never reaches this spec.
        for (var e : slots.entrySet()) c.slots.put(e.getKey(), e.getValue().copy());
        return c;
    }

    /** The complete layout: fill underneath, border on top, slots over all. */
    public Map<Integer, Slot> resolved() {
        int size = size();
        Map<Integer, Slot> out = new TreeMap<>();
        // With no grid (size -1), fill and border are ignored and only the explicit slots come
        // out.
        if (size > 0) {
            if (fill != null) for (int i = 0; i < size; i++) out.put(i, plain(fill));
            // The border applies only to chest types, which are always 9 columns wide.
            if (border != null && (type.equals("chest") || type.equals("double_chest"))) {
                // For example, double_chest gives 54 / 9 = 6 rows, so the border is slots 0-8,
                // slots 45-53, and columns 0 and 8 in between.
                int rows = size / 9;
                for (int i = 0; i < size; i++) {
                    int r = i / 9, c = i % 9;
                    if (r == 0 || r == rows - 1 || c == 0 || c == 8) out.put(i, plain(border));
                }
            }
        }
        // Explicit slots overwrite fill and border at the same index. Indexes outside the grid are
        // passed through unchecked.
        out.putAll(slots);
        return out;
    }

    /**
     * The one-space name means filler shows a blank label rather than the item's own name.
     */
    private static Slot plain(String item) {
        Slot s = new Slot(); s.item = item; s.name = " "; return s;
    }
}
