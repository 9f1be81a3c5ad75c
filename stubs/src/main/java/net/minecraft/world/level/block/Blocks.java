// Stand-in for Minecraft's Blocks: only what this mod calls and names, plus a few ores, a log and wheat to dig.
package net.minecraft.world.level.block;

import java.util.function.Function;
import java.util.function.UnaryOperator;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.material.Fluids;

/**
 * Many blocks here are a plain Block where Minecraft uses a dedicated subclass, so they lack that
 * behaviour: sand and gravel do not fall, and the beacon and conduit have no block entity.
 */
public final class Blocks {
    public static final Block AIR = register("air", p -> p.air().noCollission().replaceable(), p -> new Block(p));
    public static final Block STONE = register("stone", p -> p.strength(1.5F), p -> new Block(p));
    /**
     * Minecraft's grass block is a GrassBlock that spreads onto dirt. Here it is a private
     * bonemealable Block with the random-tick flag and no spreading logic of its own.
     */
    public static final Block GRASS_BLOCK = register("grass_block", p -> p.strength(0.6F).randomTicks(), p -> new Growable(p));
    public static final Block DIRT = register("dirt", p -> p.strength(0.5F), p -> new Block(p));
    public static final Block COARSE_DIRT = register("coarse_dirt", p -> p.strength(0.5F), p -> new Block(p));
    public static final Block PODZOL = register("podzol", p -> p.strength(0.5F), p -> new Block(p));
    public static final Block MYCELIUM = register("mycelium", p -> p.strength(0.6F), p -> new Block(p));
    public static final Block MUD = register("mud", p -> p.strength(0.5F), p -> new Block(p));
    public static final Block MOSS_BLOCK = register("moss_block", p -> p.strength(0.1F), p -> new Growable(p));
    public static final Block CLAY = register("clay", p -> p.strength(0.6F), p -> new Block(p));
    public static final Block COBBLESTONE = register("cobblestone", p -> p.strength(2.0F), p -> new Block(p));
    public static final Block MOSSY_COBBLESTONE = register("mossy_cobblestone", p -> p.strength(2.0F), p -> new Block(p));
    public static final Block STONE_BRICKS = register("stone_bricks", p -> p.strength(1.5F), p -> new Block(p));
    public static final Block MOSSY_STONE_BRICKS = register("mossy_stone_bricks", p -> p.strength(1.5F), p -> new Block(p));
    public static final Block CRACKED_STONE_BRICKS = register("cracked_stone_bricks", p -> p.strength(1.5F), p -> new Block(p));
    public static final Block DEEPSLATE_BRICKS = register("deepslate_bricks", p -> p.strength(3.5F), p -> new Block(p));
    public static final Block CRACKED_DEEPSLATE_BRICKS = register("cracked_deepslate_bricks", p -> p.strength(3.5F), p -> new Block(p));
    public static final Block SAND = register("sand", p -> p.strength(0.5F), p -> new Block(p));
    public static final Block SANDSTONE = register("sandstone", p -> p.strength(0.8F), p -> new Block(p));
    public static final Block RED_SANDSTONE = register("red_sandstone", p -> p.strength(0.8F), p -> new Block(p));
    public static final Block GRAVEL = register("gravel", p -> p.strength(0.6F), p -> new Block(p));
    public static final Block CALCITE = register("calcite", p -> p.strength(0.75F), p -> new Block(p));
    public static final Block OBSIDIAN = register("obsidian", p -> p.strength(50F), p -> new Block(p));
    public static final Block NETHERRACK = register("netherrack", p -> p.strength(0.4F), p -> new Block(p));
    public static final Block BASALT = register("basalt", p -> p.strength(1.25F), p -> new Block(p));
    public static final Block SMOOTH_BASALT = register("smooth_basalt", p -> p.strength(1.25F), p -> new Block(p));
    public static final Block BLACKSTONE = register("blackstone", p -> p.strength(1.5F), p -> new Block(p));
    public static final Block MAGMA_BLOCK = register("magma_block", p -> p.strength(0.5F), p -> new Block(p));
    public static final Block ANCIENT_DEBRIS = register("ancient_debris", p -> p.strength(30F), p -> new Block(p));
    public static final Block NETHER_QUARTZ_ORE = register("nether_quartz_ore", p -> p.strength(3F), p -> new Block(p));
    public static final Block DRIPSTONE_BLOCK = register("dripstone_block", p -> p.strength(1.5F), p -> new Block(p));
    public static final Block POINTED_DRIPSTONE = register("pointed_dripstone", p -> p.strength(1.5F), p -> new PointedDripstoneBlock(p));
    public static final Block ICE = register("ice", p -> p.strength(0.5F), p -> new Block(p));
    public static final Block PACKED_ICE = register("packed_ice", p -> p.strength(0.5F), p -> new Block(p));
    public static final Block BLUE_ICE = register("blue_ice", p -> p.strength(2.8F), p -> new Block(p));
    public static final Block FROSTED_ICE = register("frosted_ice", p -> p.strength(0.5F), p -> new Block(p));
    public static final Block SNOW = register("snow", p -> p.strength(0.1F).replaceable(), p -> new SnowLayerBlock(p));
    public static final Block SNOW_BLOCK = register("snow_block", p -> p.strength(0.2F), p -> new Block(p));
    public static final Block POWDER_SNOW = register("powder_snow", p -> p.strength(0.25F).noCollission(), p -> new Block(p));
    public static final Block GLASS = register("glass", p -> p.strength(0.3F), p -> new Block(p));
    public static final Block LIGHT_BLUE_STAINED_GLASS = register("light_blue_stained_glass", p -> p.strength(0.3F), p -> new Block(p));
    public static final Block SEA_LANTERN = register("sea_lantern", p -> p.strength(0.3F), p -> new Block(p));
    public static final Block HONEY_BLOCK = register("honey_block", p -> p, p -> new Block(p));
    public static final Block COBWEB = register("cobweb", p -> p.strength(4F).noCollission(), p -> new Block(p));
    public static final Block DRAGON_EGG = register("dragon_egg", p -> p.strength(3F), p -> new Block(p));
    public static final Block PUMPKIN = register("pumpkin", p -> p.strength(1F), p -> new Block(p));
    public static final Block MELON = register("melon", p -> p.strength(1F), p -> new Block(p));
    public static final Block CACTUS = register("cactus", p -> p.strength(0.4F), p -> new CactusBlock(p));
    public static final Block FARMLAND = register("farmland", p -> p.strength(0.6F), p -> new FarmBlock(p));
    public static final Block OAK_LOG = register("oak_log", p -> p.strength(2F), p -> new Block(p));
    public static final Block OAK_LEAVES = register("oak_leaves", p -> p.strength(0.2F), p -> new LeavesBlock(p));
    public static final Block OAK_SAPLING = register("oak_sapling", p -> p.noCollission().randomTicks(), p -> new GrowingPlant(p));
    /**
     * Minecraft's short grass can be bonemealed, but this Plant does not implement
     * BonemealableBlock.
     */
    public static final Block SHORT_GRASS = register("short_grass", p -> p.noCollission().replaceable(), p -> new Plant(p));
    public static final Block DEAD_BUSH = register("dead_bush", p -> p.noCollission().replaceable(), p -> new Plant(p));
    public static final Block DANDELION = register("dandelion", p -> p.noCollission(), p -> new Plant(p));
    public static final Block POPPY = register("poppy", p -> p.noCollission(), p -> new Plant(p));
    public static final Block ALLIUM = register("allium", p -> p.noCollission(), p -> new Plant(p));
    public static final Block AZURE_BLUET = register("azure_bluet", p -> p.noCollission(), p -> new Plant(p));
    public static final Block OXEYE_DAISY = register("oxeye_daisy", p -> p.noCollission(), p -> new Plant(p));
    public static final Block CORNFLOWER = register("cornflower", p -> p.noCollission(), p -> new Plant(p));
    public static final Block WITHER_ROSE = register("wither_rose", p -> p.noCollission(), p -> new Plant(p));
    public static final Block SWEET_BERRY_BUSH = register("sweet_berry_bush", p -> p.noCollission(), p -> new SweetBerryBushBlock(p));
    public static final Block WATER = register("water", p -> p.strength(100F).noCollission().replaceable(), p -> new LiquidBlock(Fluids.WATER, p));
    public static final Block LAVA = register("lava", p -> p.strength(100F).noCollission().replaceable(), p -> new LiquidBlock(Fluids.LAVA, p));
    public static final Block FIRE = register("fire", p -> p.noCollission().replaceable(), p -> new BaseFireBlock(p) { });
    public static final Block LIGHT = register("light", p -> p.strength(-1.0F, 3600000.0F).noCollission().replaceable(), p -> new LightBlock(p));
    public static final Block AMETHYST_BLOCK = register("amethyst_block", p -> p.strength(1.5F), p -> new Block(p));
    public static final Block AMETHYST_CLUSTER = register("amethyst_cluster", p -> p.strength(1.5F), p -> new Block(p));
    public static final Block BEACON = register("beacon", p -> p.strength(3.0F), p -> new Block(p));
    public static final Block CONDUIT = register("conduit", p -> p.strength(3.0F), p -> new Block(p));
    public static final Block DIAMOND_BLOCK = register("diamond_block", p -> p.strength(5.0F, 6.0F), p -> new Block(p));
    public static final Block END_ROD = register("end_rod", p -> p.strength(0.0F), p -> new Block(p));
    public static final Block LIGHTNING_ROD = register("lightning_rod", p -> p.strength(3.0F, 6.0F), p -> new Block(p));
    public static final Block LODESTONE = register("lodestone", p -> p.strength(3.5F), p -> new Block(p));
    public static final Block PISTON = register("piston", p -> p.strength(1.5F), p -> new Block(p));
    public static final Block REDSTONE_BLOCK = register("redstone_block", p -> p.strength(5.0F, 6.0F), p -> new Block(p));
    public static final Block REPEATER = register("repeater", p -> p.strength(0.0F), p -> new Block(p));
    public static final Block RESPAWN_ANCHOR = register("respawn_anchor", p -> p.strength(50.0F, 1200.0F), p -> new Block(p));
    public static final Block SCULK_CATALYST = register("sculk_catalyst", p -> p.strength(3.0F), p -> new Block(p));
    public static final Block SMOOTH_STONE = register("smooth_stone", p -> p.strength(2.0F, 6.0F), p -> new Block(p));
    public static final Block SOUL_SAND = register("soul_sand", p -> p.strength(0.5F), p -> new Block(p));
    public static final Block WITHER_SKELETON_SKULL = register("wither_skeleton_skull", p -> p.strength(1.0F), p -> new Block(p));

    static {
        // These blocks are registered but kept in no field, unlike Minecraft, where each has a
        // public constant in Blocks. Reach them through the registry by id. The bamboo sapling is
        // a plain Block here.
        register("coal_ore", p -> p.strength(3.0F).requiresCorrectToolForDrops(), Block::new);
        register("iron_ore", p -> p.strength(3.0F).requiresCorrectToolForDrops(), Block::new);
        register("gold_ore", p -> p.strength(3.0F).requiresCorrectToolForDrops(), Block::new);
        register("diamond_ore", p -> p.strength(3.0F).requiresCorrectToolForDrops(), Block::new);
        register("copper_ore", p -> p.strength(3.0F).requiresCorrectToolForDrops(), Block::new);
        register("lapis_ore", p -> p.strength(3.0F).requiresCorrectToolForDrops(), Block::new);
        register("redstone_ore", p -> p.strength(3.0F).requiresCorrectToolForDrops(), Block::new);
        register("emerald_ore", p -> p.strength(3.0F).requiresCorrectToolForDrops(), Block::new);
        register("wheat", p -> p.noCollission(), CropBlock::new);
        register("nether_wart", p -> p.noCollission().randomTicks(), NetherWartBlock::new);
        register("cocoa", p -> p.strength(0.2F, 3.0F).randomTicks(), CocoaBlock::new);
        register("bamboo_sapling", p -> p.strength(1.0F).noCollission(), Block::new);
    }

    private static <T extends Block> T register(String id, UnaryOperator<Properties> props, Function<Properties, T> factory) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(id), factory.apply(props.apply(Properties.of())));
    }

    private static final class Growable extends Block implements BonemealableBlock {
        Growable(Properties p) {
            super(p);
        }
    }

    private static final class Plant extends BushBlock {
        Plant(Properties p) {
            super(p);
        }
    }

    private static final class GrowingPlant extends BushBlock implements BonemealableBlock {
        GrowingPlant(Properties p) {
            super(p);
        }
    }
}
