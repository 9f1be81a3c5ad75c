// Stand-in for Minecraft's FluidState: only what this mod calls.
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.tags.TagLoader;
import net.minecraft.world.level.block.state.BlockState;

/**
 * There is one state per fluid, with no amount or falling property, unlike Minecraft's fluid
 * states.
 */
public final class FluidState {
    private final Fluid type;

    FluidState(Fluid type) {
        this.type = type;
    }

    public boolean isEmpty() { return type == Fluids.EMPTY; }

    public boolean isSource() { return type.isSource(); }

    public boolean is(Fluid fluid) { return type == fluid; }

    public boolean is(TagKey<Fluid> tag) {
        var id = BuiltInRegistries.FLUID.getKey(type);
        return id != null && TagLoader.contains(tag, id);
    }

    public BlockState createLegacyBlock() { return type.createLegacyBlock(); }
}
