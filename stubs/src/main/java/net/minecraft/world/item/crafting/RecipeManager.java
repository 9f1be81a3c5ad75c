// Stand-in for Minecraft's RecipeManager: holds no recipes, so every lookup finds none.
package net.minecraft.world.item.crafting;

import java.util.Optional;

import net.minecraft.world.level.Level;

public class RecipeManager {
    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type,
            I input, Level level) {
        return Optional.empty();
    }
}
