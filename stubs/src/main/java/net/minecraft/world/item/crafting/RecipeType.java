// Stand-in for Minecraft's RecipeType: only what this mod calls.
package net.minecraft.world.item.crafting;

public interface RecipeType<T extends Recipe<?>> {
    RecipeType<SmeltingRecipe> SMELTING = new RecipeType<>() {
    };
}
