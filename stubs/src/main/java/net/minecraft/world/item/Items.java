// Stand-in for Minecraft's Items: the vanilla items this mod names, registered with minecraft ids.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Items {
    public static final Item AIR = register("air", new Item.Properties());
    public static final Item AMETHYST_SHARD = register("amethyst_shard", new Item.Properties());
    public static final Item BLAZE_POWDER = register("blaze_powder", new Item.Properties());
    public static final Item BONE_MEAL = register("bone_meal", new Item.Properties());
    public static final Item FEATHER = register("feather", new Item.Properties());
    public static final Item FLINT = register("flint", new Item.Properties());
    public static final Item GLOWSTONE_DUST = register("glowstone_dust", new Item.Properties());
    public static final Item INK_SAC = register("ink_sac", new Item.Properties());
    public static final Item LIGHTNING_ROD = register("lightning_rod", new Item.Properties());
    public static final Item NETHERITE_AXE = register("netherite_axe", new Item.Properties().stacksTo(1).fireResistant());
    public static final Item NETHERITE_HOE = register("netherite_hoe", new Item.Properties().stacksTo(1).fireResistant());
    public static final Item NETHERITE_PICKAXE = register("netherite_pickaxe",
            new Item.Properties().stacksTo(1).fireResistant());
    public static final Item OAK_SAPLING = register("oak_sapling", new Item.Properties());
    public static final Item PAPER = register("paper", new Item.Properties());
    public static final Item PRISMARINE_CRYSTALS = register("prismarine_crystals", new Item.Properties());
    public static final Item SNOWBALL = register("snowball", new Item.Properties().stacksTo(16));

    private static Item register(String name, Item.Properties properties) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(name), new Item(properties));
    }
}
