// Stand-in for Minecraft's ExperienceOrb: only what this mod calls.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Orb whose touch grants its value at once; unlike Minecraft, this stub skips pickup delay and
 * mending repair.
 */
public class ExperienceOrb extends Entity {
    private int value;

    public ExperienceOrb(EntityType<? extends ExperienceOrb> type, Level level) {
        super(type, level);
    }

    public ExperienceOrb(Level level, double x, double y, double z, int value) {
        this(EntityType.EXPERIENCE_ORB, level);
        setPos(x, y, z);
        this.value = value;
    }

    @Override
    public void playerTouch(Player player) {
        if (!level().isClientSide && !isRemoved()) {
            player.giveExperiencePoints(value);
            discard();
        }
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        value = tag.getShort("Value");
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putShort("Value", (short) value);
    }
}
