// Stand-in for Minecraft's Recipe: only what this mod calls.
package net.minecraft.world.item.crafting;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;

public interface Recipe<T extends RecipeInput> {
}
