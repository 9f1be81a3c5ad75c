// Stand-in for Minecraft's SugarCaneBlock: only what this mod calls.
package net.minecraft.world.level.block;

public class SugarCaneBlock extends Block {
    public SugarCaneBlock(Properties properties) {
        super(properties);
    }
}
