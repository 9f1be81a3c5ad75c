// Stand-in for Minecraft's BlockState: only what this mod calls.
package net.minecraft.world.level.block.state;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.tags.TagLoader;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState extends StateHolder<Block, BlockState> {
    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        super(owner, values);
    }

    public Block getBlock() { return owner; }

    public boolean is(Block block) { return owner == block; }

    public boolean is(TagKey<Block> tag) {
        var id = BuiltInRegistries.BLOCK.getKey(owner);
        return id != null && TagLoader.contains(tag, id);
    }

    public boolean isAir() { return owner.properties().isAir; }

    public boolean hasBlockEntity() { return owner instanceof EntityBlock; }

    public boolean canOcclude() { return owner.properties().canOcclude; }

    // Experience rolls are not modelled: none.
    public int getExpDrop(Level level, BlockPos pos, BlockEntity blockEntity, Entity breaker, ItemStack tool) { return 0; }

    public boolean canBeReplaced() { return owner.properties().replaceable; }

    public boolean isRandomlyTicking() { return owner.isRandomlyTicking(this); }

    public FluidState getFluidState() { return owner.getFluidState(this); }

    public float getDestroySpeed(Level level, BlockPos pos) { return owner.properties().destroyTime; }

    public SoundType getSoundType(Level level, BlockPos pos, Entity entity) { return owner.properties().soundType; }

    /**
     * Gives a full cube or nothing from the block's collision flag, unlike Minecraft, which
     * returns the block's own shape, so slabs and stairs count as full cubes here.
     */
    public VoxelShape getCollisionShape(Level level, BlockPos pos) {
        return owner.properties().hasCollision ? Shapes.block() : Shapes.empty();
    }

    /**
     * Every face of a colliding block counts as sturdy and no face of a non-colliding one, unlike
     * Minecraft, which tests the shape of that face.
     */
    public boolean isFaceSturdy(Level level, BlockPos pos, Direction face) { return owner.properties().hasCollision; }

    public boolean canSurvive(Level level, BlockPos pos) { return owner.canSurvive(this, level, pos); }

    public void randomTick(ServerLevel level, BlockPos pos, RandomSource random) { owner.randomTick(this, level, pos, random); }

    public void tick(ServerLevel level, BlockPos pos, RandomSource random) { owner.tick(this, level, pos, random); }

    public void onPlace(Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        owner.onPlace(this, level, pos, oldState, movedByPiston);
    }

    public void onRemove(Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        owner.onRemove(this, level, pos, newState, movedByPiston);
    }

    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
        return owner.useWithoutItem(this, level, hit.getBlockPos(), player, hit);
    }
}
