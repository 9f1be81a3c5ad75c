// Stand-in for Minecraft's ClipContext: only what this mod calls.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;

public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    private final Block block;
    private final Fluid fluid;

    /**
     * The entity is ignored; the game uses it for collision context.
     */
    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
    }

    public Vec3 getFrom() { return from; }

    public Vec3 getTo() { return to; }

    boolean hits(BlockState state) {
        if (state.isAir()) return false;
        // OUTLINE hits any non-liquid block; the game tests its outline shape.
        boolean shape = block == Block.COLLIDER ? !state.getCollisionShape(null, null).isEmpty()
                : !(state.getBlock() instanceof LiquidBlock);
        FluidState f = state.getFluidState();
        boolean liquid = switch (fluid) {
            case NONE -> false;
            case SOURCE_ONLY -> f.isSource();
            case ANY -> !f.isEmpty();
            case WATER -> f.is(Fluids.WATER) || f.is(Fluids.FLOWING_WATER);
        };
        return shape || liquid;
    }

    public enum Block {
        COLLIDER, OUTLINE
    }

    public enum Fluid {
        NONE, SOURCE_ONLY, ANY, WATER
    }
}
