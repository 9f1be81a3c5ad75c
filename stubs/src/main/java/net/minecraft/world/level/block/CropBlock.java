// Stand-in for Minecraft's CropBlock: only what this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.block.CropGrowEvent;

/**
 * Uses BushBlock's dirt-or-farmland survival check, unlike Minecraft, where crops need farmland
 * below and enough light.
 */
public class CropBlock extends BushBlock implements BonemealableBlock {
    public static final IntegerProperty AGE = IntegerProperty.create("age", 0, 7);

    public CropBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(AGE);
    }

    public int getMaxAge() { return 7; }

    public boolean isMaxAge(BlockState state) { return state.getValue(AGE) >= getMaxAge(); }

    public BlockState getStateForAge(int age) { return defaultBlockState().setValue(AGE, age); }

    @Override
    protected boolean isRandomlyTicking(BlockState state) { return !isMaxAge(state); }

    // One stage on a 1 in 26 roll (no light or moisture model); CropGrowEvent.Pre may force or refuse it.
    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (isMaxAge(state)) return;
        boolean roll = random.nextInt(26) == 0;
        CropGrowEvent.Pre.Result result = NeoForge.EVENT_BUS.post(new CropGrowEvent.Pre(level, pos, state)).getResult();
        if (result == CropGrowEvent.Pre.Result.GROW || result == CropGrowEvent.Pre.Result.DEFAULT && roll) {
            level.setBlock(pos, getStateForAge(state.getValue(AGE) + 1), UPDATE_CLIENTS);
        }
    }
}
