// Stand-in for NeoForge's BlockCapability: providers per block entity type and a plain lookup.
package net.neoforged.neoforge.capabilities;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockCapability<T, C> {
    final Map<BlockEntityType<?>, ICapabilityProvider<BlockEntity, C, T>> providers = new HashMap<>();

    BlockCapability() {
    }

    public T getCapability(Level level, BlockPos pos, BlockState state, BlockEntity blockEntity, C context) {
        BlockEntity be = blockEntity != null ? blockEntity : level.getBlockEntity(pos);
        // Only block entity providers are consulted; NeoForge also looks up per-block providers.
        ICapabilityProvider<BlockEntity, C, T> provider = be == null ? null : providers.get(be.getType());
        return provider == null ? null : provider.getCapability(be, context);
    }
}
