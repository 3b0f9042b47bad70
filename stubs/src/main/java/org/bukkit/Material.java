/* Stand-in of the Paper API for Galriza's stand-in server: a plain set of common block and item ids. */
package org.bukkit;

import java.util.Locale;

/** Block and item ids; each constant's key is {@code minecraft:<lowercased name>}. */
public enum Material implements Keyed {
    /**
     * Only these constants exist, so matchMaterial gives null for any other id, unlike Paper's
     * Material, which lists every block and item.
     */
    AIR, STONE, GRANITE, DIRT, GRASS_BLOCK, COBBLESTONE, OAK_PLANKS, SPRUCE_PLANKS, BIRCH_PLANKS,
    OAK_LOG, SPRUCE_LOG, BIRCH_LOG, SAND, GRAVEL, GLASS, OBSIDIAN, BEDROCK, WHITE_WOOL,
    CHEST, BARREL, FURNACE, CRAFTING_TABLE, HOPPER, ANVIL, ENCHANTING_TABLE, BOOKSHELF,
    DIAMOND, EMERALD, IRON_INGOT, GOLD_INGOT, NETHERITE_INGOT, COAL, REDSTONE, LAPIS_LAZULI,
    DIAMOND_BLOCK, EMERALD_BLOCK, IRON_BLOCK, GOLD_BLOCK,
    STICK, STRING, FEATHER, LEATHER, PAPER, BOOK, APPLE, GOLDEN_APPLE, BREAD, BEEF, COOKED_BEEF,
    CHICKEN, COOKED_CHICKEN, CARROT, POTATO, EGG, BUCKET, WATER_BUCKET, ENDER_PEARL,
    WOODEN_SWORD, STONE_SWORD, IRON_SWORD, DIAMOND_SWORD, NETHERITE_SWORD,
    IRON_PICKAXE, DIAMOND_PICKAXE, NETHERITE_PICKAXE, BOW, ARROW, SHIELD,
    OAK_BUTTON, STONE_BUTTON, LEVER, TORCH, OAK_SIGN,
    GRAY_STAINED_GLASS_PANE, BLACK_STAINED_GLASS_PANE, WHITE_STAINED_GLASS_PANE, BARRIER,
    COMPASS, CLOCK, NAME_TAG, PLAYER_HEAD, NETHERITE_UPGRADE_SMITHING_TEMPLATE;

    private final NamespacedKey key = NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));

    @Override public NamespacedKey getKey() { return key; }

    public boolean isAir() { return this == AIR; }

    public boolean isItem() { return true; }

    public boolean isLegacy() { return false; }

    /** {@code stone}, {@code minecraft:stone} or {@code STONE}; null when unknown. */
    public static Material matchMaterial(String name) {
        if (name == null) return null;
        String n = name.strip();
        if (n.toLowerCase(Locale.ROOT).startsWith("minecraft:")) n = n.substring("minecraft:".length());
        n = n.toUpperCase(Locale.ROOT).replace(' ', '_');
        try {
            return valueOf(n);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
