// Stand-in for Minecraft's TamableAnimal: only what this mod calls.
package net.minecraft.world.entity;

import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public abstract class TamableAnimal extends Animal {
    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    public boolean isOwnedBy(LivingEntity entity) {
        return false;
    }
}
