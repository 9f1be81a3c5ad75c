// Stand-in for Minecraft's CactusBlock: only what this mod calls.
package net.minecraft.world.level.block;

public class CactusBlock extends Block {
    public CactusBlock(Properties properties) {
        super(properties);
    }
}
