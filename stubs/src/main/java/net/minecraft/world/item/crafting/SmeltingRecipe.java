// Stand-in for Minecraft's SmeltingRecipe: only what this mod calls.
package net.minecraft.world.item.crafting;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;

public class SmeltingRecipe implements Recipe<SingleRecipeInput> {
    private final ItemStack result;
    private final float experience;

    /**
     * Unlike the game's, takes no ingredient or cooking time.
     */
    public SmeltingRecipe(ItemStack result, float experience) {
        this.result = result;
        this.experience = experience;
    }

    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return result;
    }

    public float getExperience() {
        return experience;
    }
}
