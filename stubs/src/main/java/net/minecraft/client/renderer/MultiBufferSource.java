// Stand-in for Minecraft's MultiBufferSource: passed to entity renderers; the mod asks it for nothing.
package net.minecraft.client.renderer;

public interface MultiBufferSource {
}
