// Stand-in for Minecraft's BambooStalkBlock: only what this mod calls.
package net.minecraft.world.level.block;

public class BambooStalkBlock extends Block implements BonemealableBlock {
    public BambooStalkBlock(Properties properties) {
        super(properties);
    }
}
