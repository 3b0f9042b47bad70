/*
 * Converts a parsed JSON map into a GuiSpec menu, checking every map against an allowed key list
 * and turning item, text and command values into strings through TextJson and Parser. Both build
 * and fromScript go through convert, which reads the menu fields and then the "slots", "body" and
 * "actions" entries. Entries that name slots are copied into g.slots at once; the others are
 * queued and, once all three are read, placed into free slots, with a chest's rows chosen to fit
 * when "rows" is left out. A script patch refuses queued entries, and build adds range and type
 * checks that apply only to gui files.
 */
package dev.galriza.script;

import dev.galriza.lang.GalrizaException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The gui file: builds GuiSpec menus from JSON, also used by the gui script builtin. */
final class PackGui {
    private PackGui() {}

    // Which keys each kind of map may use; anything else is refused
    // (catches typos like "item_id" instead of ignoring them).

    private static final String[] MENU_KEYS = {"type", "title", "rows", "locked",
        "fill", "border", "at", "on_open", "on_close", "on_input",
        "slots", "body", "actions", "of"};
    /**
     * "name"/"label" and "lore"/"tooltip" are alternative spellings of one field; slot() refuses
     * an entry that gives both of a pair.
     */
    private static final String[] SLOT_KEYS = {"slot", "item", "count", "name",
        "label", "lore", "tooltip", "glow", "close", "action", "on_click",
        "click_event", "run", "left", "right", "shift", "middle", "drop", "width"};
    /**
     * Used only for body entries of type plain_message.
     */
    private static final String[] BODY_PLAIN_KEYS = {"type", "contents", "width", "slot", "item"};
    /**
     * Used only for body entries of type item.
     */
    private static final String[] BODY_ITEM_KEYS = {"type", "item", "description",
        "show_decorations", "show_tooltip", "width", "height", "slot", "count"};

    /**
     * Keys are compared by their String.valueOf text, so a non-string key is refused unless its
     * text matches. The error lists every allowed key, not just the nearest one.
     */
    private static void only(Map<?, ?> m, String what, String[] allowed) {
        Set<String> ok = Set.of(allowed);
        for (Object k : m.keySet())
            if (!ok.contains(String.valueOf(k)))
                throw new GalrizaException("unknown key \"" + k + "\" in " + what
                    + " (allowed: " + String.join(", ", allowed) + ")");
    }

    /** A button action as text: "give @s stone", "function galriza:x",
     *  `{"type":"run_command","command":"..."}`, or `{"action":"run_command","command":"..."}`;
     *  every other action kind is refused. */
    private static String command(Object v, String what) {
        String s = null;
        if (v instanceof String str) {
            s = str;
        } else if (v instanceof Map<?, ?> m) {
            // "type" wins over "action" whenever the key exists. A map with neither, or with a
            // null kind, counts as run_command.
            Object kind = m.containsKey("type") ? m.get("type") : m.get("action");
            String k = kind == null ? "run_command"
                : String.valueOf(kind).replace("minecraft:", "");
            if (!k.equals("run_command"))
                throw new GalrizaException("\"" + what + "\": only run_command actions work in a gui"
                    + " (not \"" + k + "\"); write {\"type\":\"run_command\",\"command\":\"function galriza:x\"}");
            // A non-string "command" leaves s null and falls into the error below, as does any
            // value that is neither a string nor a map.
            if (m.get("command") instanceof String c) s = c;
        }
        if (s == null || s.isBlank())
            throw new GalrizaException("\"" + what + "\" must be a command like \"give @s diamond\""
                + " or \"function galriza:x\", or {\"type\":\"run_command\",\"command\":\"...\"}");
        // Surrounding whitespace and one leading slash are removed, so " /give @s stone " becomes
        // "give @s stone".
        String cmd = s.strip().startsWith("/") ? s.strip().substring(1) : s.strip();
        // The parse result is thrown away; the call only proves the command parses, and its
        // message is prefixed with the field name.
        try { Parser.single(cmd, "gui"); } // reject broken syntax here
        catch (GalrizaException e) { throw new GalrizaException("\"" + what + "\": " + e.getMessage()); }
        return cmd;
    }

    /** A text component as minimessage; a component that does not set italic itself
     *  gets an explicit <!italic>. */
    private static String text(Object component) {
        // For example, a component that sets no italic comes back as "<!italic>" followed by its
        // minimessage text.
        return (TextJson.setsItalic(component) ? "" : "<!italic>")
            + TextJson.toMini(component);
    }

    /** A menu from a gui file; every slot must fit the menu. */
    static GuiSpec build(String id, Map<String, Object> m) {
        // Gui files are never patches, so entries without a slot are placed automatically here.
        GuiSpec g = convert(id, m, false, false);
        int size = g.size();
        // Negative slots are always refused. The upper bound is checked only when size() is
        // positive, and in that case the message shows 63 as the top.
        for (int n : g.slots.keySet())
            if (n < 0 || (size > 0 && n >= size))
                throw new GalrizaException("slot " + n + " is outside this " + g.type
                    + " menu (0.." + (size > 0 ? size - 1 : 63) + ")");
        // Only a container menu needs a block position; "at" on other types is accepted and kept.
        if (g.type.equals("container") && g.at == null)
            throw new GalrizaException("gui type \"container\" needs \"at\": [x, y, z]");
        // Files can never open this type; "of" is also refused in files by convert's key check.
        if (g.type.equals("inventory"))
            throw new GalrizaException("gui type \"inventory\" shows another player's inventory,"
                + " so it can only be opened from a script: gui show @s {type:\"inventory\",of:\"Name\"}");
        return g;
    }

    /** A menu from the gui script builtin. */
    static GuiSpec fromScript(String id, Map<String, Object> m, boolean patch) {
        // The patch flag has one effect here: it makes convert refuse any entry that lacks a
        // "slot".
        return convert(id, m, true, patch);
    }

    /** The conversion shared by {@code build} and the script; a patch may not leave
     *  entries without a slot. */
    private static GuiSpec convert(String id, Map<String, Object> m, boolean script, boolean patch) {
        // "of" is accepted only from scripts; gui files use the key list without it.
        only(m, script ? "the gui" : "a gui file",
            script ? MENU_KEYS : without(MENU_KEYS, "of"));
        GuiSpec g = new GuiSpec();
        g.id = id;
        // Fields left out keep whatever GuiSpec sets by default.
        if (m.get("type") != null) g.type = GuiSpec.normalizeType(String.valueOf(m.get("type")));
        if (m.get("title") != null) g.title = TextJson.toMini(m.get("title"));
        // This is remembered so place() knows whether it may pick the chest's row count itself.
        boolean rowsGiven = m.get("rows") != null;
        if (rowsGiven) {
            // intValue truncates, so 2.7 is read as 2 and passes.
            if (!(m.get("rows") instanceof Number n) || n.intValue() < 1 || n.intValue() > 6)
                throw new GalrizaException("\"rows\" must be a number from 1 to 6");
            g.rows = n.intValue();
        }
        if (m.get("locked") != null) {
            if (!(m.get("locked") instanceof Boolean b))
                throw new GalrizaException("\"locked\" must be true or false");
            g.locked = b;
        }
        if (m.get("fill") != null) g.fill = TextJson.itemText(m.get("fill"), "\"fill\" item");
        // A border also changes which slots free() offers to auto-placed entries in chest menus.
        if (m.get("border") != null) g.border = TextJson.itemText(m.get("border"), "\"border\" item");
        if (m.get("at") != null) {
            // Each of the three values must be a Number. Integers are widened to doubles, so [1,
            // 64, -3] becomes {1.0, 64.0, -3.0}.
            if (!(m.get("at") instanceof List<?> l) || l.size() != 3
                    || !l.stream().allMatch(o -> o instanceof Number))
                throw new GalrizaException("\"at\" must be three numbers: [x, y, z]");
            g.at = new double[] {((Number) l.get(0)).doubleValue(), ((Number) l.get(1)).doubleValue(),
                ((Number) l.get(2)).doubleValue()};
        }
        // Each command is checked against the parser now, so a syntax error surfaces while loading
        // rather than when it is clicked.
        if (m.get("on_open") != null) g.onOpen = command(m.get("on_open"), "on_open");
        if (m.get("on_close") != null) g.onClose = command(m.get("on_close"), "on_close");
        if (m.get("on_input") != null) g.onInput = command(m.get("on_input"), "on_input");

        // Entries without a "slot" wait and are placed afterwards: body first, then "slots",
        // then "actions", each in the order written.
        List<GuiSpec.Slot> pendBody = new ArrayList<>(), pendSlots = new ArrayList<>(),
            pendActions = new ArrayList<>();
        Object slots = m.get("slots");
        // The object form is keyed by a slot spelling such as "11" or "0-8"; the list form carries
        // "slot" inside each entry.
        if (slots instanceof Map<?, ?> legacy) {
            for (var e : legacy.entrySet())
                put(g, slotNumbers(String.valueOf(e.getKey())),
                    slot("slot \"" + e.getKey() + "\"", e.getValue(), false), pendSlots);
        } else if (slots instanceof List<?> list) {
            // Counting from 1 makes the first entry report as "slots entry 1".
            int n = 0;
            for (Object e : list) {
                n++;
                String where = "slots entry " + n;
                // A plain item string cannot carry a "slot", so it is always queued for automatic
                // placement.
                put(g, slotNumbers(e instanceof Map<?, ?> em ? em.get("slot") : null, where),
                    slot(where, e, false), pendSlots);
            }
        } else if (slots != null)
            throw new GalrizaException("\"slots\" must be a list like [{\"slot\": 11, \"item\": \"minecraft:apple\"}] (or an object keyed by slot number)");
        // A single object is accepted in place of a one-element list.
        for (Object b : asList(m.get("body"), "body")) {
            Map<?, ?> bm = asMap(b, "a \"body\" entry");
            // An entry without "type" is treated as plain_message; the minecraft: prefix is
            // optional.
            String bt = bm.get("type") == null ? "plain_message"
                : String.valueOf(bm.get("type")).replace("minecraft:", "");
            GuiSpec.Slot s = new GuiSpec.Slot();
            switch (bt) {
                case "item" -> {
                    only(bm, "an item body entry", BODY_ITEM_KEYS);
                    if (bm.get("item") == null) throw new GalrizaException("an item body entry needs an \"item\"");
                    s.item = TextJson.itemText(bm.get("item"), "body item");
                    // The count written on the item is used first; an explicit "count" replaces
                    // it.
                    s.amount = TextJson.count(bm.get("item"));
                    if (bm.get("count") instanceof Number c) s.amount = c.intValue();
                    Object d = bm.get("description"); // {"contents":...} or the text itself
                    // For example, {"contents": {"text": "Hi"}} and {"text": "Hi"} both give the
                    // name from {"text": "Hi"}.
                    Object contents = d instanceof Map<?, ?> dm && dm.containsKey("contents")
                        ? dm.get("contents") : d;
                    if (contents != null) s.name = text(contents);
                }
                case "plain_message" -> {
                    only(bm, "a plain_message body entry", BODY_PLAIN_KEYS);
                    if (bm.get("contents") == null)
                        throw new GalrizaException("a plain_message body entry needs \"contents\": {\"text\": \"...\"}");
                    // Without "item", a plain message is shown on paper.
                    s.item = bm.get("item") != null ? TextJson.itemText(bm.get("item"), "body item")
                        : "minecraft:paper";
                    s.name = text(bm.get("contents"));
                }
                default -> throw new GalrizaException("unknown body type \"" + bt
                    + "\" (plain_message, item)");
            }
            // The amount is range-checked whatever its source, including the Slot default for
            // plain messages.
            checkCount(s, "body entry");
            // The slot is read only after the entry is built, so content errors are reported
            // before slot errors.
            put(g, slotNumbers(bm.get("slot"), "body entry"), s, pendBody);
        }
        // This is a 1-based position used in the error text for each entry.
        int count = 0;
        for (Object a : asList(m.get("actions"), "actions")) {
            count++;
            String where = "actions entry " + count;
            Map<?, ?> am = asMap(a, "an \"actions\" entry");
            // Action entries are built in button mode: they may leave out "item" and cannot be a
            // bare string.
            put(g, slotNumbers(am.get("slot"), where), slot(where, am, true), pendActions);
        }
        // Queued entries are placed in a fixed order: every body entry first, then slots, then
        // actions, each in file order.
        List<GuiSpec.Slot> pending = new ArrayList<>(pendBody);
        pending.addAll(pendSlots);
        pending.addAll(pendActions);
        if (!pending.isEmpty()) {
            if (patch) throw new GalrizaException(
                "gui update cannot place entries automatically: give each one a \"slot\"");
            place(g, pending, rowsGiven);
        }
        return g;
    }

    /**
     * Returns a new array, leaving MENU_KEYS itself unchanged.
     */
    private static String[] without(String[] a, String drop) {
        return Arrays.stream(a).filter(s -> !s.equals(drop)).toArray(String[]::new);
    }

    /**
     * A null value means the key is absent, so the loops over it simply run zero times.
     */
    private static List<?> asList(Object v, String what) {
        if (v == null) return List.of();
        if (v instanceof List<?> l) return l;
        if (v instanceof Map) return List.of(v); // one entry on its own
        throw new GalrizaException("\"" + what + "\" must be a list");
    }

    private static Map<?, ?> asMap(Object v, String what) {
        if (v instanceof Map<?, ?> m) return m;
        throw new GalrizaException(what + " must be an object like {\"type\": \"minecraft:plain_message\", ...}");
    }

    /**
     * Bounds are inclusive: 1 and 99 pass, while 0 and 100 fail.
     */
    private static void checkCount(GuiSpec.Slot s, String where) {
        if (s.amount < 1 || s.amount > 99) throw new GalrizaException(where + ": count must be 1 to 99");
    }

    /** A "slot" spelling as numbers: a number, a range like "0-8", a key like "row1", or a list
     *  (null when left out). */
    private static List<Integer> slotNumbers(Object v, String where) {
        // A null result tells put() to queue the entry for automatic placement.
        if (v == null) return null;
        // Each element names the entry in its own error, so a list is read outside the catch.
        if (v instanceof List<?> l) {
            List<Integer> out = new ArrayList<>();
            // Nested lists are flattened in order, and each element is parsed on its own.
            for (Object o : l) out.addAll(slotNumbers(o, where));
            return out;
        }
        try {
            // Numbers are truncated by intValue; the range check happens later in build.
            if (v instanceof Number n) return List.of(n.intValue());
            if (v instanceof String s) return Extras.slotKey(s);
        } catch (GalrizaException e) {
            // The "gui: " prefix from slotKey's message is swapped for the entry's own location.
            throw new GalrizaException(where + ": " + e.getMessage().replace("gui: ", ""));
        }
        throw new GalrizaException(where + ": \"slot\" must be a number like 11, a range like \"0-8\","
            + " \"row1\" or a list of numbers");
    }

    /** A key of the "slots" object as slot numbers. */
    private static List<Integer> slotNumbers(String key) {
        // Used only for the object form of "slots", whose keys are always strings.
        try { return Extras.slotKey(key); }
        catch (GalrizaException ex) {
            // The prefix is rewritten to "slot: " so the message points at the slot key.
            throw new GalrizaException(ex.getMessage().replace("gui: ", "slot: "));
        }
    }

    private static void put(GuiSpec g, List<Integer> where, GuiSpec.Slot s,
            List<GuiSpec.Slot> pending) {
        // For a slot list, Map.put replaces any earlier entry on the same number. Because "slots"
        // is read before "body" and "actions", a later entry wins a clash.
        if (where == null) { pending.add(s); return; } // no slot: placed later
        for (int n : where) g.slots.put(n, s.copy());  // each slot gets its own copy
    }

    /** Auto-placed entries take the free slots in order; a chest without "rows" uses the
     *  fewest rows (up to 6) that leave enough free slots. */
    private static void place(GuiSpec g, List<GuiSpec.Slot> pending, boolean rowsGiven) {
        // Only a chest with no written "rows" is resized. Other types, and chests with "rows",
        // keep their size and fail below if they are too small.
        if (g.type.equals("chest") && !rowsGiven) {
            // try each row count from the highest used row up to 6
            int rows = 0, highest = g.slots.isEmpty() ? 0
                : Collections.max(g.slots.keySet()) / 9 + 1;
            // Each try sets g.rows before free(g) recounts, and the first fitting count is kept.
            // If the highest used slot already needs more than 6 rows, the loop never runs and the
            // error below is thrown.
            for (int r = Math.max(1, highest); r <= 6 && rows == 0; r++) {
                g.rows = r;
                if (free(g).size() >= pending.size()) rows = r;
            }
            if (rows == 0)
                throw new GalrizaException("too many entries for one menu: " + pending.size()
                    + " without a \"slot\" (a chest has 54 slots)");
        }
        List<Integer> free = free(g);
        // A negative size marks a menu type without a slot grid; free() then returns nothing.
        if (g.size() < 0)
            throw new GalrizaException("this " + g.type + " menu cannot place entries automatically"
                + ": give each one a \"slot\"");
        if (free.size() < pending.size())
            throw new GalrizaException(pending.size() + " entries without a \"slot\" but only "
                + free.size() + " free slots (raise \"rows\" or give them a \"slot\")");
        // Queued entries fill the free slots in ascending order, one entry per slot.
        for (int i = 0; i < pending.size(); i++)
            g.slots.put(free.get(i), pending.get(i));
    }

    private static List<Integer> free(GuiSpec g) {
        List<Integer> out = new ArrayList<>();
        int size = g.size();
        // The border ring is skipped only for chest and double_chest; on other types a border
        // leaves every empty slot free.
        boolean ring = g.border != null && (g.type.equals("chest") || g.type.equals("double_chest"));
        for (int i = 0; i < size; i++) {
            if (g.slots.containsKey(i)) continue;
            if (ring) { // the border takes the outer ring of slots
                // For example, with 27 slots there are 3 rows, so slot 10 (row 1, column 1) is
                // free while slot 17 (column 8) is ring. Menus of one or two rows are all ring, so
                // they offer no free slots.
                int rows = size / 9, r = i / 9, c = i % 9;
                if (r == 0 || r == rows - 1 || c == 0 || c == 8) continue;
            }
            out.add(i);
        }
        return out;
    }

    /** A slot or action entry: its item string, or an object like {item, name}. */
    private static GuiSpec.Slot slot(String where, Object v, boolean button) {
        GuiSpec.Slot s = new GuiSpec.Slot();
        Map<?, ?> m;
        // A bare string is shorthand for {"item": ...}, but only for slot entries; action entries
        // must be objects.
        if (v instanceof String && !button) {
            m = Map.of("item", v);
        } else if (v instanceof Map<?, ?> mm) m = mm;
        else throw new GalrizaException(where
            + " must be an item like \"minecraft:apple\" or an object like {\"item\": \"minecraft:apple\", \"name\": \"Apple\"}");
        only(m, where, SLOT_KEYS);
        Object item = m.get("item");
        if (item == null) {
            if (!button) throw new GalrizaException(where + " needs an \"item\"");
            // Actions may leave out the item and get this default.
            item = "minecraft:oak_button"; // actions default to an oak button
        }
        s.item = TextJson.itemText(item, where + " item");
        // As in body entries, the item's own count comes first and an explicit "count" replaces
        // it.
        int count = TextJson.count(item);
        if (m.get("count") instanceof Number n) count = n.intValue();
        s.amount = count;
        checkCount(s, where);
        if (m.get("name") != null && m.get("label") != null)
            throw new GalrizaException(where + ": use \"name\" or \"label\", not both");
        // Whichever of the pair was given is used; the check above ensures at most one is present.
        Object name = m.get("name") != null ? m.get("name") : m.get("label");
        if (name != null) s.name = text(name);
        if (m.get("lore") != null && m.get("tooltip") != null)
            throw new GalrizaException(where + ": use \"lore\" or \"tooltip\", not both");
        Object lore = m.get("lore") != null ? m.get("lore") : m.get("tooltip");
        if (lore != null) {
            // A list adds one lore line per element; a single map or string adds one line.
            if (lore instanceof List<?> lines) for (Object l : lines) s.lore.add(text(l));
            else if (lore instanceof Map || lore instanceof String) s.lore.add(text(lore));
            else throw new GalrizaException(where + ": \"lore\" must be a list of text components");
        }
        // Only Boolean true turns the flag on; any other non-null value, such as "yes", sets it to
        // false.
        if (m.get("glow") != null) s.glow = Boolean.TRUE.equals(m.get("glow"));
        if (m.get("close") != null) s.close = Boolean.TRUE.equals(m.get("close"));
        // Each click kind has its own command; "action", "on_click" and "click_event" all set
        // the plain "run" one, so only one of them may be given.
        for (String click : GuiSpec.CLICKS)
            if (m.get(click) != null) s.actions.put(click, command(m.get(click), where + " " + click));
        // Each of these aliases fills "run". A second one, or one given after "run" is already
        // set, is refused.
        for (String key : new String[] {"action", "on_click", "click_event"})
            if (m.get(key) != null) {
                if (s.actions.containsKey("run")) throw new GalrizaException(
                    where + ": more than one of " + String.join(", ", "run", "action", "on_click", "click_event"));
                s.actions.put("run", command(m.get(key), where + " " + key));
            }
        return s;
    }
}
