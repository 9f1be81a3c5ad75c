// Stand-in for Minecraft's Items: the vanilla items this mod names (code, tags, recipes), registered with minecraft ids.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    /**
     * Every entry is a plain Item or BlockItem, without the item classes Minecraft gives arrows,
     * pearls, eyes, bottles, snowballs, shields and the like.
     */
    public static final Item AIR = register("air", new Item.Properties());
    public static final Item AMETHYST_BLOCK = block(Blocks.AMETHYST_BLOCK);
    public static final Item AMETHYST_CLUSTER = block(Blocks.AMETHYST_CLUSTER);
    public static final Item AMETHYST_SHARD = register("amethyst_shard", new Item.Properties());
    public static final Item ARROW = register("arrow", new Item.Properties());
    public static final Item BEACON = block(Blocks.BEACON);
    public static final Item BLAZE_POWDER = register("blaze_powder", new Item.Properties());
    /**
     * A plain Item here, so applying it does nothing; in Minecraft bone meal is a BoneMealItem.
     */
    public static final Item BONE_MEAL = register("bone_meal", new Item.Properties());
    public static final Item BOOK = register("book", new Item.Properties());
    /**
     * No food component on any food here, unlike Minecraft, so none can be eaten.
     */
    public static final Item BREAD = register("bread", new Item.Properties());
    public static final Item CACTUS = block(Blocks.CACTUS);
    public static final Item CLOCK = register("clock", new Item.Properties());
    public static final Item CONDUIT = block(Blocks.CONDUIT);
    public static final Item DIAMOND = register("diamond", new Item.Properties());
    public static final Item DIAMOND_BLOCK = block(Blocks.DIAMOND_BLOCK);
    public static final Item DRAGON_BREATH = register("dragon_breath", new Item.Properties());
    public static final Item DRAGON_EGG = block(Blocks.DRAGON_EGG);
    public static final Item ECHO_SHARD = register("echo_shard", new Item.Properties());
    /**
     * Minecraft gives elytra durability; here only a stack size of 1.
     */
    public static final Item ELYTRA = register("elytra", new Item.Properties().stacksTo(1));
    public static final Item ENCHANTED_GOLDEN_APPLE = register("enchanted_golden_apple", new Item.Properties());
    public static final Item ENDER_EYE = register("ender_eye", new Item.Properties());
    public static final Item ENDER_PEARL = register("ender_pearl", new Item.Properties().stacksTo(16));
    public static final Item END_CRYSTAL = register("end_crystal", new Item.Properties());
    public static final Item END_ROD = block(Blocks.END_ROD);
    public static final Item EXPERIENCE_BOTTLE = register("experience_bottle", new Item.Properties());
    public static final Item FEATHER = register("feather", new Item.Properties());
    public static final Item FLINT = register("flint", new Item.Properties());
    public static final Item GLISTERING_MELON_SLICE = register("glistering_melon_slice", new Item.Properties());
    public static final Item GLOWSTONE_DUST = register("glowstone_dust", new Item.Properties());
    public static final Item GLOW_BERRIES = register("glow_berries", new Item.Properties());
    public static final Item GOLDEN_APPLE = register("golden_apple", new Item.Properties());
    public static final Item GOLDEN_CARROT = register("golden_carrot", new Item.Properties());
    public static final Item HEART_OF_THE_SEA = register("heart_of_the_sea", new Item.Properties());
    public static final Item INK_SAC = register("ink_sac", new Item.Properties());
    public static final Item IRON_INGOT = register("iron_ingot", new Item.Properties());
    public static final Item LIGHTNING_ROD = block(Blocks.LIGHTNING_ROD);
    public static final Item LODESTONE = block(Blocks.LODESTONE);
    public static final Item MAGMA_CREAM = register("magma_cream", new Item.Properties());
    public static final Item MILK_BUCKET = register("milk_bucket", new Item.Properties().stacksTo(1));
    /**
     * Tools carry no durability or attack attributes here, unlike Minecraft.
     */
    public static final Item NETHERITE_AXE = register("netherite_axe", new Item.Properties().stacksTo(1).fireResistant());
    public static final Item NETHERITE_HOE = register("netherite_hoe", new Item.Properties().stacksTo(1).fireResistant());
    public static final Item NETHERITE_INGOT = register("netherite_ingot", new Item.Properties().fireResistant());
    public static final Item NETHERITE_PICKAXE = register("netherite_pickaxe",
            new Item.Properties().stacksTo(1).fireResistant());
    public static final Item NETHERITE_SCRAP = register("netherite_scrap", new Item.Properties().fireResistant());
    public static final Item NETHERITE_SWORD = register("netherite_sword",
            new Item.Properties().stacksTo(1).fireResistant());
    public static final Item NETHER_STAR = register("nether_star", new Item.Properties());
    public static final Item NETHER_WART = register("nether_wart", new Item.Properties());
    public static final Item OAK_SAPLING = block(Blocks.OAK_SAPLING);
    public static final Item OBSIDIAN = block(Blocks.OBSIDIAN);
    public static final Item PAPER = register("paper", new Item.Properties());
    public static final Item PHANTOM_MEMBRANE = register("phantom_membrane", new Item.Properties());
    public static final Item PISTON = block(Blocks.PISTON);
    public static final Item PRISMARINE_CRYSTALS = register("prismarine_crystals", new Item.Properties());
    public static final Item PUFFERFISH = register("pufferfish", new Item.Properties());
    public static final Item RABBIT_FOOT = register("rabbit_foot", new Item.Properties());
    public static final Item REDSTONE_BLOCK = block(Blocks.REDSTONE_BLOCK);
    public static final Item REPEATER = block(Blocks.REPEATER);
    public static final Item RESPAWN_ANCHOR = block(Blocks.RESPAWN_ANCHOR);
    public static final Item ROTTEN_FLESH = register("rotten_flesh", new Item.Properties());
    public static final Item SCULK_CATALYST = block(Blocks.SCULK_CATALYST);
    public static final Item SHIELD = register("shield", new Item.Properties().stacksTo(1));
    public static final Item SHULKER_SHELL = register("shulker_shell", new Item.Properties());
    public static final Item SLIME_BALL = register("slime_ball", new Item.Properties());
    public static final Item SMOOTH_STONE = block(Blocks.SMOOTH_STONE);
    public static final Item SNOWBALL = register("snowball", new Item.Properties().stacksTo(16));
    public static final Item SOUL_SAND = block(Blocks.SOUL_SAND);
    public static final Item SPIDER_EYE = register("spider_eye", new Item.Properties());
    public static final Item TOTEM_OF_UNDYING = register("totem_of_undying", new Item.Properties().stacksTo(1));
    public static final Item WHEAT = register("wheat", new Item.Properties());
    public static final Item WITHER_SKELETON_SKULL = block(Blocks.WITHER_SKELETON_SKULL);

    private static Item register(String name, Item.Properties properties) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(name), new Item(properties));
    }

    private static Item block(Block block) {
        return Registry.register(BuiltInRegistries.ITEM, BuiltInRegistries.BLOCK.getKey(block), new BlockItem(block, new Item.Properties()));
    }
}
