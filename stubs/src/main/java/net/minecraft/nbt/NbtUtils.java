// Stand-in for Minecraft's NbtUtils: only the block state writer this mod calls.
package net.minecraft.nbt;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;

public final class NbtUtils {
    // Block properties are not modelled by the stand-in, so only the block's id is written.
    public static CompoundTag writeBlockState(BlockState state) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Name", BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
        return tag;
    }
}
