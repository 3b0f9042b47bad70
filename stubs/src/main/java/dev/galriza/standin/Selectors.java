/* Stand-in of the Paper server: entity selectors, player names and UUIDs. */
package dev.galriza.standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;

/**
 * {@code @a} (all players), {@code @p} (nearest player), {@code @r} (a random player), {@code @s} (the executor),
 * {@code @e} (all entities), with the options {@code name=}, {@code type=} (either may start with {@code !}) and
 * {@code limit=}; or a player name, or a UUID. Anything else is an IllegalArgumentException.
 */
final class Selectors {
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_]{1,16}");

    private Selectors() {
    }

    static boolean isUuid(String text) {
        try {
            UUID.fromString(text);
            return text.length() == 36;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    static List<Entity> select(StandInServer server, String text, Entity self, Location origin) {
        if (text == null || text.isEmpty()) throw new IllegalArgumentException("Empty selector");
        if (!text.startsWith("@")) {
            if (isUuid(text)) {
                Entity e = server.getEntity(UUID.fromString(text));
                return e == null ? List.of() : List.of(e);
            }
            if (!NAME.matcher(text).matches()) throw new IllegalArgumentException("Invalid player name or selector '" + text + "'");
            Player p = server.getPlayerExact(text);
            return p == null ? List.of() : List.of(p);
        }
        if (text.length() < 2) throw new IllegalArgumentException("Missing selector type");
        char kind = text.charAt(1);
        String options = text.substring(2);
        List<Entity> found = new ArrayList<>();
        Integer limit = null;
        switch (kind) {
            case 'a' -> found.addAll(server.getOnlinePlayers());
            case 'p' -> {
                found.addAll(server.getOnlinePlayers());
                if (origin != null && origin.getWorld() != null) {
                    found.removeIf(e -> e.getWorld() != origin.getWorld());
                    found.sort(Comparator.comparingDouble(e -> e.getLocation().distanceSquared(origin)));
                }
                limit = 1;
            }
            case 'r' -> {
                found.addAll(server.getOnlinePlayers());
                Collections.shuffle(found);
                limit = 1;
            }
            case 's' -> { if (self != null) found.add(self); }
            case 'e' -> found.addAll(server.entities());
            default -> throw new IllegalArgumentException("Unknown selector type '@" + kind + "'");
        }
        if (!options.isEmpty()) {
            if (!options.startsWith("[") || !options.endsWith("]"))
                throw new IllegalArgumentException("Invalid selector '" + text + "'");
            String body = options.substring(1, options.length() - 1).strip();
            if (!body.isEmpty()) for (String option : body.split(",")) {
                int eq = option.indexOf('=');
                if (eq < 0) throw new IllegalArgumentException("Expected value for option '" + option.strip() + "'");
                String key = option.substring(0, eq).strip();
                String value = option.substring(eq + 1).strip();
                boolean not = value.startsWith("!");
                String v = not ? value.substring(1) : value;
                // Vanilla selectors also take options such as distance, tag, scores, sort and x, y
                // and z. Here any option other than name, type and limit throws. Values are taken
                // raw, so a quoted name, which vanilla unquotes, keeps its quotes here, and a
                // comma inside it splits the option list.
                switch (key) {
                    case "name" -> found.removeIf(e -> e.getName().equals(v) == not);
                    case "type" -> {
                        EntityType t = EntityType.fromName(v);
                        if (t == null) throw new IllegalArgumentException("Unknown entity type '" + v + "'");
                        found.removeIf(e -> (e.getType() == t) == not);
                    }
                    case "limit" -> {
                        try {
                            limit = Integer.parseInt(v);
                        } catch (NumberFormatException e) {
                            throw new IllegalArgumentException("Invalid limit '" + v + "'");
                        }
                        if (limit < 1) throw new IllegalArgumentException("Limit must be at least 1");
                    }
                    default -> throw new IllegalArgumentException("Unknown option '" + key + "'");
                }
            }
        }
        if (limit != null && found.size() > limit) found = new ArrayList<>(found.subList(0, limit));
        return found;
    }
}
