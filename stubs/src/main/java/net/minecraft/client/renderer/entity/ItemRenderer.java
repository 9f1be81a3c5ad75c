// Stand-in for Minecraft's ItemRenderer: the mod ships no item models, so an item draws the game's missing-model cube.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemRenderer {
    // The missing model's six faces, four vertices each, counted as the other draws are.
    public void renderStatic(ItemStack stack, ItemDisplayContext displayContext, int packedLight, int packedOverlay,
            PoseStack poseStack, MultiBufferSource bufferSource, Level level, int seed) {
        if (!stack.isEmpty()) BufferUploader.drawnVertices += 24;
    }
}
