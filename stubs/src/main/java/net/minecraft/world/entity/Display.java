// Stand-in for Minecraft's Display entities: only what this mod calls.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.level.Level;

public abstract class Display extends Entity {
    public Display(EntityType<?> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    /**
     * Syncs and saves nothing here; Minecraft's Display keeps its transformation and rendering
     * state.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    /**
     * Exact Math.sin here, and Math.cos below; Minecraft's Mth reads both from a 65536-entry
     * table, so results can differ slightly.
     */
    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    public static class BlockDisplay extends Display {
        public BlockDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }
    }
}
