// Stand-in for Mojang's RenderSystem: render state calls are accepted and ignored.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.pipeline.RenderCall;
import java.util.function.Supplier;
import net.minecraft.client.renderer.ShaderInstance;

public class RenderSystem {
    /**
     * Always true here; Minecraft checks the calling thread.
     */
    public static boolean isOnRenderThread() {
        return true;
    }

    /**
     * Runs it now; Minecraft queues it for the render thread.
     */
    public static void recordRenderCall(RenderCall call) {
        call.execute();
    }

    public static void setShader(Supplier<ShaderInstance> shader) {
    }

    public static void setShaderColor(float r, float g, float b, float a) {
    }

    public static void enableBlend() {
    }

    public static void disableBlend() {
    }

    public static void defaultBlendFunc() {
    }

    public static void blendFuncSeparate(GlStateManager.SourceFactor srcColor, GlStateManager.DestFactor dstColor,
            GlStateManager.SourceFactor srcAlpha, GlStateManager.DestFactor dstAlpha) {
    }

    public static void enableCull() {
    }

    public static void disableCull() {
    }

    public static void enableDepthTest() {
    }

    public static void depthMask(boolean mask) {
    }
}
