/*
 * Each constant's one kind letter alone decides isBlock, isSolid and isItem. Bukkit instead
 * answers these from its own per-material tables, so a material marked 'N' here, such as
 * LIGHTNING_ROD, is never solid in this stub.
 */
package org.bukkit;

import java.util.Locale;
import org.bukkit.block.data.BlockData;

/** Stand-in for Paper's {@code Material}: a subset of the 1.21 names, each a solid block, other block or item. */
public enum Material {
    AIR('X'), CAVE_AIR('X'), VOID_AIR('X'), WATER('X'), LAVA('X'), FIRE('X'), SOUL_FIRE('X'), REDSTONE_WIRE('X'),
    WALL_TORCH('X'), STONE('S'), GRANITE('S'), POLISHED_GRANITE('S'), DIORITE('S'), POLISHED_DIORITE('S'),
    ANDESITE('S'), POLISHED_ANDESITE('S'), DEEPSLATE('S'), COBBLED_DEEPSLATE('S'), TUFF('S'), CALCITE('S'),
    COBBLESTONE('S'), MOSSY_COBBLESTONE('S'), STONE_BRICKS('S'), SMOOTH_STONE('S'), BEDROCK('S'), DIRT('S'),
    COARSE_DIRT('S'), GRASS_BLOCK('S'), DIRT_PATH('S'), PODZOL('S'), MUD('S'), CLAY('S'), SAND('S'), RED_SAND('S'),
    GRAVEL('S'), SANDSTONE('S'), NETHERRACK('S'), SOUL_SAND('S'), BASALT('S'), BLACKSTONE('S'),
    POLISHED_BLACKSTONE('S'), END_STONE('S'), OBSIDIAN('S'), CRYING_OBSIDIAN('S'), MAGMA_BLOCK('S'), GLOWSTONE('S'),
    SHROOMLIGHT('S'), SNOW_BLOCK('S'), ICE('S'), PACKED_ICE('S'), BRICKS('S'), PRISMARINE('S'), AMETHYST_BLOCK('S'),
    COAL_ORE('S'), DEEPSLATE_COAL_ORE('S'), IRON_ORE('S'), DEEPSLATE_IRON_ORE('S'), COPPER_ORE('S'),
    DEEPSLATE_COPPER_ORE('S'), GOLD_ORE('S'), DEEPSLATE_GOLD_ORE('S'), REDSTONE_ORE('S'),
    DEEPSLATE_REDSTONE_ORE('S'), EMERALD_ORE('S'), DEEPSLATE_EMERALD_ORE('S'), LAPIS_ORE('S'),
    DEEPSLATE_LAPIS_ORE('S'), DIAMOND_ORE('S'), DEEPSLATE_DIAMOND_ORE('S'), NETHER_GOLD_ORE('S'),
    NETHER_QUARTZ_ORE('S'), ANCIENT_DEBRIS('S'), RAW_IRON_BLOCK('S'), RAW_COPPER_BLOCK('S'), RAW_GOLD_BLOCK('S'),
    COAL_BLOCK('S'), IRON_BLOCK('S'), COPPER_BLOCK('S'), GOLD_BLOCK('S'), REDSTONE_BLOCK('S'), EMERALD_BLOCK('S'),
    LAPIS_BLOCK('S'), DIAMOND_BLOCK('S'), NETHERITE_BLOCK('S'), QUARTZ_BLOCK('S'), OAK_LOG('S'), SPRUCE_LOG('S'),
    BIRCH_LOG('S'), JUNGLE_LOG('S'), ACACIA_LOG('S'), DARK_OAK_LOG('S'), MANGROVE_LOG('S'), CHERRY_LOG('S'),
    OAK_PLANKS('S'), SPRUCE_PLANKS('S'), BIRCH_PLANKS('S'), JUNGLE_PLANKS('S'), ACACIA_PLANKS('S'),
    DARK_OAK_PLANKS('S'), MANGROVE_PLANKS('S'), CHERRY_PLANKS('S'), OAK_LEAVES('S'), SPRUCE_LEAVES('S'),
    BIRCH_LEAVES('S'), OAK_SLAB('S'), OAK_STAIRS('S'), OAK_FENCE('S'), OAK_DOOR('S'), OAK_TRAPDOOR('S'), GLASS('S'),
    GLASS_PANE('S'), TINTED_GLASS('S'), GREEN_STAINED_GLASS('S'), PISTON('S'), STICKY_PISTON('S'), OBSERVER('S'),
    DISPENSER('S'), DROPPER('S'), HOPPER('S'), TARGET('S'), DAYLIGHT_DETECTOR('S'), REDSTONE_LAMP('S'), TNT('S'),
    NOTE_BLOCK('S'), CHEST('S'), TRAPPED_CHEST('S'), BARREL('S'), ENDER_CHEST('S'), SHULKER_BOX('S'), FURNACE('S'),
    BLAST_FURNACE('S'), SMOKER('S'), CRAFTING_TABLE('S'), CRAFTER('S'), ANVIL('S'), BEACON('S'), LECTERN('S'),
    BOOKSHELF('S'), CAULDRON('S'), ENCHANTING_TABLE('S'), SMITHING_TABLE('S'), GRINDSTONE('S'), STONECUTTER('S'),
    BREWING_STAND('S'), COMPOSTER('S'), LOOM('S'), CARTOGRAPHY_TABLE('S'), FLETCHING_TABLE('S'), JUKEBOX('S'),
    SPAWNER('S'), LIGHTNING_ROD('N'), IRON_BARS('S'), IRON_DOOR('S'), IRON_TRAPDOOR('S'), LANTERN('S'), CAMPFIRE('S'), SPONGE('S'),
    WET_SPONGE('S'), SLIME_BLOCK('S'), HONEY_BLOCK('S'), HAY_BLOCK('S'), LODESTONE('S'), RESPAWN_ANCHOR('S'),
    COPPER_CHEST('S'), MELON('S'), PUMPKIN('S'), CACTUS('S'), BARRIER('S'), WHITE_WOOL('S'),
    WHITE_STAINED_GLASS_PANE('S'), WHITE_CONCRETE('S'), ORANGE_WOOL('S'), ORANGE_STAINED_GLASS_PANE('S'),
    ORANGE_CONCRETE('S'), MAGENTA_WOOL('S'), MAGENTA_STAINED_GLASS_PANE('S'), MAGENTA_CONCRETE('S'),
    LIGHT_BLUE_WOOL('S'), LIGHT_BLUE_STAINED_GLASS_PANE('S'), LIGHT_BLUE_CONCRETE('S'), YELLOW_WOOL('S'),
    YELLOW_STAINED_GLASS_PANE('S'), YELLOW_CONCRETE('S'), LIME_WOOL('S'), LIME_STAINED_GLASS_PANE('S'),
    LIME_CONCRETE('S'), PINK_WOOL('S'), PINK_STAINED_GLASS_PANE('S'), PINK_CONCRETE('S'), GRAY_WOOL('S'),
    GRAY_STAINED_GLASS_PANE('S'), GRAY_CONCRETE('S'), LIGHT_GRAY_WOOL('S'), LIGHT_GRAY_STAINED_GLASS_PANE('S'),
    LIGHT_GRAY_CONCRETE('S'), CYAN_WOOL('S'), CYAN_STAINED_GLASS_PANE('S'), CYAN_CONCRETE('S'), PURPLE_WOOL('S'),
    PURPLE_STAINED_GLASS_PANE('S'), PURPLE_CONCRETE('S'), BLUE_WOOL('S'), BLUE_STAINED_GLASS_PANE('S'),
    BLUE_CONCRETE('S'), BROWN_WOOL('S'), BROWN_STAINED_GLASS_PANE('S'), BROWN_CONCRETE('S'), GREEN_WOOL('S'),
    GREEN_STAINED_GLASS_PANE('S'), GREEN_CONCRETE('S'), RED_WOOL('S'), RED_STAINED_GLASS_PANE('S'),
    RED_CONCRETE('S'), BLACK_WOOL('S'), BLACK_STAINED_GLASS_PANE('S'), BLACK_CONCRETE('S'), OAK_SAPLING('N'),
    OAK_BUTTON('N'), OAK_PRESSURE_PLATE('N'), REDSTONE_TORCH('N'), REPEATER('N'), COMPARATOR('N'), LEVER('N'),
    STONE_BUTTON('N'), STONE_PRESSURE_PLATE('N'), TRIPWIRE_HOOK('N'), RAIL('N'), POWERED_RAIL('N'),
    DETECTOR_RAIL('N'), LADDER('N'), TORCH('N'), SOUL_TORCH('N'), SCAFFOLDING('N'), SUGAR_CANE('N'), LIGHT('N'),
    SHORT_GRASS('N'), TALL_GRASS('N'), DEAD_BUSH('N'), POPPY('N'), DANDELION('N'), COBWEB('N'), FERN('N'),
    LARGE_FERN('N'), COAL('I'), CHARCOAL('I'), DIAMOND('I'), EMERALD('I'), LAPIS_LAZULI('I'), QUARTZ('I'),
    AMETHYST_SHARD('I'), RAW_IRON('I'), RAW_COPPER('I'), RAW_GOLD('I'), IRON_INGOT('I'), COPPER_INGOT('I'),
    GOLD_INGOT('I'), NETHERITE_INGOT('I'), NETHERITE_SCRAP('I'), IRON_NUGGET('I'), GOLD_NUGGET('I'), GUNPOWDER('I'),
    REDSTONE('I'), GLOWSTONE_DUST('I'), BLAZE_POWDER('I'), BLAZE_ROD('I'), STICK('I'), STRING('I'), FEATHER('I'),
    FLINT('I'), LEATHER('I'), INK_SAC('I'), MAGMA_CREAM('I'), FERMENTED_SPIDER_EYE('I'), LEATHER_HELMET('I', 1),
    LEATHER_CHESTPLATE('I', 1), LEATHER_LEGGINGS('I', 1), LEATHER_BOOTS('I', 1), PAPER('I'), BOOK('I'), MAP('I'), FILLED_MAP('I'), COMPASS('I'), CLOCK('I'), BONE('I'),
    BONE_MEAL('I'), SLIME_BALL('I'), CLAY_BALL('I'), BRICK('I'), NETHER_BRICK('I'), ENDER_EYE('I'), NETHER_STAR('I'),
    PRISMARINE_SHARD('I'), PRISMARINE_CRYSTALS('I'), SUGAR('I'), WHEAT('I'), WHEAT_SEEDS('I'), BREAD('I'),
    APPLE('I'), GOLDEN_APPLE('I'), COOKED_BEEF('I'), FIRE_CHARGE('I'), FIREWORK_ROCKET('I'), ARROW('I'),
    SPECTRAL_ARROW('I'), TIPPED_ARROW('I'), GLASS_BOTTLE('I'), ITEM_FRAME('I'), GLOW_ITEM_FRAME('I'),
    EXPERIENCE_BOTTLE('I'), VILLAGER_SPAWN_EGG('I'), WHITE_DYE('I'), ORANGE_DYE('I'), MAGENTA_DYE('I'),
    LIGHT_BLUE_DYE('I'), YELLOW_DYE('I'), LIME_DYE('I'), PINK_DYE('I'), GRAY_DYE('I'), LIGHT_GRAY_DYE('I'),
    CYAN_DYE('I'), PURPLE_DYE('I'), BLUE_DYE('I'), BROWN_DYE('I'), GREEN_DYE('I'), RED_DYE('I'), BLACK_DYE('I'),
    ENDER_PEARL('I', 16), EGG('I', 16), SNOWBALL('I', 16), BUCKET('I', 16), WRITTEN_BOOK('I', 16),
    ARMOR_STAND('I', 16), OAK_SIGN('S', 16), WRITABLE_BOOK('I', 1), ENCHANTED_BOOK('I', 1), FLINT_AND_STEEL('I', 1),
    BOW('I', 1), CROSSBOW('I', 1), SHIELD('I', 1), WATER_BUCKET('I', 1), LAVA_BUCKET('I', 1), MILK_BUCKET('I', 1),
    POWDER_SNOW_BUCKET('I', 1), POTION('I', 1), MINECART('I', 1), TNT_MINECART('I', 1), HOPPER_MINECART('I', 1),
    CHEST_MINECART('I', 1), SHEARS('I', 1), FISHING_ROD('I', 1), ELYTRA('I', 1), WOODEN_SWORD('I', 1),
    WOODEN_SHOVEL('I', 1), WOODEN_PICKAXE('I', 1), WOODEN_AXE('I', 1), WOODEN_HOE('I', 1), STONE_SWORD('I', 1),
    STONE_SHOVEL('I', 1), STONE_PICKAXE('I', 1), STONE_AXE('I', 1), STONE_HOE('I', 1), IRON_SWORD('I', 1),
    IRON_SHOVEL('I', 1), IRON_PICKAXE('I', 1), IRON_AXE('I', 1), IRON_HOE('I', 1), GOLDEN_SWORD('I', 1),
    GOLDEN_SHOVEL('I', 1), GOLDEN_PICKAXE('I', 1), GOLDEN_AXE('I', 1), GOLDEN_HOE('I', 1), DIAMOND_SWORD('I', 1),
    DIAMOND_SHOVEL('I', 1), DIAMOND_PICKAXE('I', 1), DIAMOND_AXE('I', 1), DIAMOND_HOE('I', 1),
    NETHERITE_SWORD('I', 1), NETHERITE_SHOVEL('I', 1), NETHERITE_PICKAXE('I', 1), NETHERITE_AXE('I', 1),
    NETHERITE_HOE('I', 1), IRON_HELMET('I', 1), IRON_CHESTPLATE('I', 1), IRON_LEGGINGS('I', 1), IRON_BOOTS('I', 1),
    GOLDEN_HELMET('I', 1), GOLDEN_CHESTPLATE('I', 1), GOLDEN_LEGGINGS('I', 1), GOLDEN_BOOTS('I', 1),
    DIAMOND_HELMET('I', 1), DIAMOND_CHESTPLATE('I', 1), DIAMOND_LEGGINGS('I', 1), DIAMOND_BOOTS('I', 1),
    NETHERITE_HELMET('I', 1), NETHERITE_CHESTPLATE('I', 1), NETHERITE_LEGGINGS('I', 1), NETHERITE_BOOTS('I', 1);

    /** 'S' solid block, 'N' other block, 'X' block without an item, 'I' item only. */
    private final char kind;
    private final int maxStack;
    private NamespacedKey key;

    Material(char kind) {
        this(kind, 64);
    }

    Material(char kind, int maxStack) {
        this.kind = kind;
        this.maxStack = maxStack;
    }

    public boolean isBlock() {
        return kind != 'I';
    }

    public boolean isSolid() {
        return kind == 'S';
    }

    public boolean isAir() {
        return this == AIR || this == CAVE_AIR || this == VOID_AIR;
    }

    public boolean isItem() {
        return kind != 'X';
    }

    public int getMaxStackSize() {
        return maxStack;
    }

    public NamespacedKey getKey() {
        if (key == null) {
            key = new NamespacedKey("minecraft", name().toLowerCase(Locale.ROOT));
        }
        return key;
    }

    public BlockData createBlockData() {
        return BlockData.standInCreate(this);
    }

    /** By name, with or without "minecraft:", any case; null when unknown. */
    public static Material matchMaterial(String name) {
        // A null name throws NullPointerException at startsWith, whereas Bukkit's matchMaterial
        // rejects null with IllegalArgumentException.
        String filtered = name.startsWith("minecraft:") ? name.substring(10) : name;
        filtered = filtered.toUpperCase(Locale.ROOT).replaceAll("\\s+", "_").replaceAll("\\W", "");
        try {
            return valueOf(filtered);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
