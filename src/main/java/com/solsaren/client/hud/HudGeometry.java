package com.solsaren.client.hud;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

// Shared immediate-mode geometry for the HUD primitives: arcs, discs, dashes and spikes, built as
// triangles of the position-color shader.
public final class HudGeometry {

    // adaptive circle tessellation: one segment per 6 degrees of sweep.
    private static final float DEG_PER_SEGMENT = 6.0F;

    private HudGeometry() {}

    // opens the overlay color pass: flushes pending GUI draws, sets up blending and the
    // position-color shader.
    public static BufferBuilder begin(GuiGraphics graphics) {
        // Queued GUI draws are flushed first so they land before this geometry rather than over
        // it.
        graphics.flush();
        // Culling is off so triangles draw whatever their winding; end() turns it back on.
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        // TRIANGLES mode: every primitive must add vertices in threes.
        return Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);
    }

    /**
     * Pairs with begin(): it draws the mesh, then restores the blend and cull state that begin()
     * changed.
     */
    public static void end(GuiGraphics graphics, BufferBuilder buffer) {
        MeshData mesh = buffer.build();
        // build() returns null when no vertex was added, for example when every arc was skipped.
        if (mesh != null) {
            BufferUploader.drawWithShader(mesh);
        }
        RenderSystem.disableBlend();
        RenderSystem.enableCull();
    }

    // a radius-gradient band: inner edge to outer edge, 0 degrees at 12 o'clock, clockwise. Sweeps
    // past 360 degrees are capped so no part of the ring is drawn twice.
    public static void arc(BufferBuilder buffer, Matrix4f pose, float cx, float cy, float rin, float rout,
            float startDeg, float sweepDeg, int colorIn, int colorOut) {
        // A zero or negative sweep, or a non-positive outer radius, draws nothing.
        if (sweepDeg <= 0 || rout <= 0) {
            return;
        }
        sweepDeg = Math.min(sweepDeg, 360.0F);
        // At least 3 segments so short arcs still curve. A full ring gets 60; a 10-degree arc gets
        // 3, because ceil alone would give 2.
        int segments = Math.max(3, Mth.ceil(sweepDeg / DEG_PER_SEGMENT));
        float step = sweepDeg / segments;
        for (int i = 0; i < segments; i++) {
            // Subtracting 90 degrees puts 0 at 12 o'clock. With screen y pointing down, increasing
            // angles run clockwise.
            float a0 = (float) Math.toRadians(startDeg + i * step - 90.0F);
            float a1 = (float) Math.toRadians(startDeg + (i + 1) * step - 90.0F);
            float c0 = Mth.cos(a0);
            float s0 = Mth.sin(a0);
            float c1 = Mth.cos(a1);
            float s1 = Mth.sin(a1);
            float ix0 = cx + c0 * rin;
            float iy0 = cy + s0 * rin;
            float ox0 = cx + c0 * rout;
            float oy0 = cy + s0 * rout;
            float ix1 = cx + c1 * rin;
            float iy1 = cy + s1 * rin;
            float ox1 = cx + c1 * rout;
            float oy1 = cy + s1 * rout;
            // Two triangles per segment, inner0-outer0-outer1 and inner0-outer1-inner1, make one
            // quad of the band.
            vertex(buffer, pose, ix0, iy0, colorIn);
            vertex(buffer, pose, ox0, oy0, colorOut);
            vertex(buffer, pose, ox1, oy1, colorOut);
            vertex(buffer, pose, ix0, iy0, colorIn);
            vertex(buffer, pose, ox1, oy1, colorOut);
            vertex(buffer, pose, ix1, iy1, colorIn);
        }
    }

    // a filled disc, the centre color fading to the edge color.
    public static void disc(BufferBuilder buffer, Matrix4f pose, float cx, float cy, float radius,
            int colorCenter, int colorEdge) {
        // 360 / 6 gives 60 segments, so the floor of 12 only matters if the segment angle grows.
        int segments = Math.max(12, Mth.ceil(360.0F / DEG_PER_SEGMENT));
        float step = 360.0F / segments;
        for (int i = 0; i < segments; i++) {
            // Unlike arc, angles here start at 3 o'clock without the 90-degree shift; a full disc
            // looks the same either way.
            float a0 = (float) Math.toRadians(i * step);
            float a1 = (float) Math.toRadians((i + 1) * step);
            vertex(buffer, pose, cx, cy, colorCenter);
            vertex(buffer, pose, cx + Mth.cos(a1) * radius, cy + Mth.sin(a1) * radius, colorEdge);
            vertex(buffer, pose, cx + Mth.cos(a0) * radius, cy + Mth.sin(a0) * radius, colorEdge);
        }
    }

    // the dashed ring: evenly spaced arc dashes, centered on the given radius.
    public static void dashedRing(BufferBuilder buffer, Matrix4f pose, float cx, float cy, float radius,
            float thickness, int dashes, float gapFraction, float rotationDeg, int color) {
        // 8 dashes with gap 0.25 give 45-degree slices with 33.75-degree dashes. A gap of 1 gives
        // zero-sweep arcs, which arc() skips.
        float slice = 360.0F / dashes;
        float arc = slice * (1.0F - gapFraction);
        for (int i = 0; i < dashes; i++) {
            arc(buffer, pose, cx, cy, radius - thickness * 0.5F, radius + thickness * 0.5F,
                    rotationDeg + i * slice, arc, color, color);
        }
    }

    // a triangular spike from the base radius out to the tip.
    public static void spike(BufferBuilder buffer, Matrix4f pose, float cx, float cy, float rbase, float length,
            float centerDeg, float widthDeg, int colorBase, int colorTip) {
        // Same 12 o'clock, clockwise convention as arc. The base corners sit widthDeg / 2 either
        // side of the centre angle.
        float a = (float) Math.toRadians(centerDeg - 90.0F);
        float al = (float) Math.toRadians(centerDeg - widthDeg * 0.5F - 90.0F);
        float ar = (float) Math.toRadians(centerDeg + widthDeg * 0.5F - 90.0F);
        vertex(buffer, pose, cx + Mth.cos(al) * rbase, cy + Mth.sin(al) * rbase, colorBase);
        vertex(buffer, pose, cx + Mth.cos(a) * (rbase + length), cy + Mth.sin(a) * (rbase + length), colorTip);
        vertex(buffer, pose, cx + Mth.cos(ar) * rbase, cy + Mth.sin(ar) * rbase, colorBase);
    }

    private static void vertex(BufferBuilder buffer, Matrix4f pose, float x, float y, int argb) {
        buffer.addVertex(pose, x, y, 0.0F)
                .setColor(FastColor.ARGB32.red(argb), FastColor.ARGB32.green(argb), FastColor.ARGB32.blue(argb),
                        FastColor.ARGB32.alpha(argb));
    }

    // replaces a color's alpha with the given opacity.
    public static int withAlpha(int argb, float opacity) {
        // Opacity maps onto 0..255 and saturates outside [0, 1]; 0.5 gives 128.
        return FastColor.ARGB32.color(Mth.clamp(Math.round(opacity * 255.0F), 0, 255), argb);
    }
}
