// Stand-in for Minecraft's SoundType: only what this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

public class SoundType {
    public static final SoundType STONE = new SoundType(1.0F, 1.0F, SoundEvents.STONE_BREAK);
    public static final SoundType WOOD = new SoundType(1.0F, 1.0F, event("block.wood.break"));
    public static final SoundType METAL = new SoundType(1.0F, 1.5F, event("block.metal.break"));
    public static final SoundType AMETHYST = new SoundType(1.0F, 1.0F, event("block.amethyst_block.break"));
    private final SoundEvent breakSound;

    public SoundType(float volume, float pitch, SoundEvent breakSound) {
        // Volume and pitch are dropped and only the break sound is kept. Minecraft keeps all five
        // of its sounds.
        this.breakSound = breakSound;
    }

    private static SoundEvent event(String id) {
        return SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace(id));
    }

    public SoundEvent getBreakSound() { return breakSound; }
}
