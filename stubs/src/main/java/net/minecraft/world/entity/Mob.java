// Stand-in for Minecraft's Mob: only what this mod calls; no AI runs.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

/**
 * Mob with no AI; unlike Minecraft, persistence and loot-pickup settings are ignored and nothing
 * is saved.
 */
public abstract class Mob extends LivingEntity {
    @Nullable
    private LivingEntity target;
    protected int xpReward;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    @Nullable
    public LivingEntity getTarget() {
        return target;
    }

    public void setTarget(@Nullable LivingEntity target) {
        this.target = target;
    }

    public void setPersistenceRequired() {
    }

    public void setCanPickUpLoot(boolean canPickUpLoot) {
    }

    @Override
    protected int getExperienceReward() {
        return xpReward;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
