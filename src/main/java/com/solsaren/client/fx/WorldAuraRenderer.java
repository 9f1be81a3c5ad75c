/*
 * Draws world-space aura effects around nearby players once per frame, at the translucent-block
 * render stage. onRenderLevelStage filters players by config, visibility, mana data and distance,
 * then hands camera-relative positions to the per-aura builders. Each builder repeatedly writes
 * the shared POSE matrix through flat, billboard or a direct set, sets the shader color, and draws
 * one AuraMeshes mesh. Because POSE and SPIN are static scratch objects, every draw must follow
 * its own pose setup on the render thread. begin and end bracket the batch, and onLoggingOut frees
 * the meshes.
 */
package com.solsaren.client.fx;

import com.solsaren.client.anim.MeditationStates;
import com.solsaren.client.hud.CalmHue;
import com.solsaren.config.ManaConfig;
import com.solsaren.core.ManaData;
import com.solsaren.registry.AttachmentRegistries;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * World-space half of the aura. Runs at AFTER_TRANSLUCENT_BLOCKS, uses the event's view matrices
 * and draws the static {@link AuraMeshes} with the position-color shader.
 *
 * <p>What it renders, per nearby player with mana data: a meditation array on the ground while
 * meditating, a vortex while in a ritual, a compression ring while charging, and - except for the
 * local player in first person - halo rings from circle 4 up or the corona for transcendents.
 *
 * <p>Blend state is only set up once something is actually drawn; batches use depth test on and
 * depth write off.
 */
public final class WorldAuraRenderer {

    /**
     * Scratch model-view matrix shared by every draw; each draw call reads whatever the last pose
     * setup wrote into it.
     */
    private static final Matrix4f POSE = new Matrix4f();
    /**
     * Scratch quaternion that receives the camera rotation in billboard.
     */
    private static final Quaternionf SPIN = new Quaternionf();
    /**
     * All spin values in this class are in degrees and are converted to radians with this factor.
     */
    private static final float DEG_TO_RAD = (float) (Math.PI / 180.0);

    /** Circle tint by rank. */
    private static final float[] AQUA = {0.45f, 0.85f, 1.00f};
    /**
     * Tints picked by circleColor, which maps circles 4-6 to violet, 7-9 to gold and 10 and up to
     * white.
     */
    private static final float[] VIOLET = {0.78f, 0.45f, 1.00f};
    private static final float[] GOLD = {1.00f, 0.78f, 0.30f};
    private static final float[] WHITE = {1.00f, 1.00f, 1.00f};

    /**
     * Blood and ember alternate across the vortex layers and climbing rings; charge is blended
     * toward white by drawCompressionRing.
     */
    private static final float[] BLOOD = {0.85f, 0.08f, 0.14f};
    private static final float[] EMBER = {1.00f, 0.45f, 0.18f};
    private static final float[] CHARGE = {1.00f, 0.80f, 0.35f};

    private WorldAuraRenderer() {}

    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;

        // The OFF level exits before any world or render state is touched.
        var worldFx = ManaConfig.CLIENT.worldFx.get();
        if (worldFx == ManaConfig.WorldFxLevel.OFF) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        boolean reduced = worldFx == ManaConfig.WorldFxLevel.REDUCED;

        Camera camera = event.getCamera();
        Vec3 cam = camera.getPosition();
        float pt = event.getPartialTick().getGameTimeDeltaPartialTick(true);
        // The clock every world aura animates from.
        float gameTime = (mc.level.getGameTime() % 24000L) + pt;

        double range = ManaConfig.CLIENT.auraRenderDistance.get();
        // Squared distances avoid a square root per player; for example, a range of 48 becomes
        // 2304.
        double rangeSq = Mth.square(range);
        float bright = ManaConfig.CLIENT.auraBrightness.get().floatValue();
        boolean firstPersonView = mc.options.getCameraType().isFirstPerson();

        Matrix4f model = event.getModelViewMatrix();
        Matrix4f projection = event.getProjectionMatrix();
        ShaderInstance shader = GameRenderer.getPositionColorShader();
        // Returning here, before begin, leaves GL state untouched.
        if (shader == null) return;

        // Lazy: nothing to draw in range ⇒ no state change at all.
        boolean blended = false;
        for (AbstractClientPlayer p : mc.level.players()) {
            if (!p.isAlive() || p.isSpectator() || p.isInvisible()) continue;
            if (!p.hasData(AttachmentRegistries.MANA_DATA)) continue;
            if (p.distanceToSqr(cam) > rangeSq) continue;
            ManaData data = p.getData(AttachmentRegistries.MANA_DATA);
            boolean isSelf = p == mc.player;
            // With ownAuraFirstPerson off, the local first-person player is skipped entirely,
            // including ground effects.
            if (isSelf && firstPersonView && !ManaConfig.CLIENT.ownAuraFirstPerson.get()) continue;

            // This meditation fraction gates the array and also scales its alpha.
            float meditate = MeditationStates.circles(p.getId(), pt);
            // Players with nothing to draw are skipped, so begin runs only when at least one aura
            // will render.
            boolean interesting = meditate > 0f || data.isCharging() || data.isInRitual()
                    || data.circle() >= 4;
            if (!interesting) continue;

            if (!blended) {
                blended = true;
                begin();
            }

            // The view matrix is camera-relative, so the interpolated position is offset by the
            // camera in double precision before the builders cast to float.
            double wx = Mth.lerp(pt, p.xo, p.getX()) - cam.x;
            double wy = Mth.lerp(pt, p.yo, p.getY()) - cam.y;
            double wz = Mth.lerp(pt, p.zo, p.getZ()) - cam.z;
            float height = p.getBbHeight();

            // Ground effects are drawn first; the halo and corona below follow them.
            if (meditate > 0f) {
                drawMeditationArray(model, projection, shader, wx, wy, wz, data,
                        gameTime, bright * meditate, reduced);
            }
            if (data.isInRitual()) {
                drawDragonVortex(model, projection, shader, wx, wy, wz, data, gameTime, bright, reduced);
            }
            if (data.isCharging()) {
                drawCompressionRing(model, projection, shader, wx, wy, wz, data, gameTime, bright);
            }
            // Ground effects for the local player are still drawn above; only the head-level
            // effects are skipped.
            if (isSelf && firstPersonView) continue; // no halo or corona on the local first-person view
            // Transcendence takes precedence over the circle-based halo; the centre sits at 0.62
            // of hitbox height, so 1.8 tall gives 1.116.
            if (data.isTranscendent()) {
                drawCorona(model, projection, shader, camera, wx, wy + height * 0.62, wz,
                        gameTime, bright, reduced);
            } else if (data.circle() >= 4) {
                drawHalo(model, projection, shader, camera, wx, wy + height * 0.62, wz,
                        data, gameTime, bright, reduced);
            }
        }

        // end runs only if begin ran, keeping the state changes paired.
        if (blended) end();
    }

    /** Frees the aura meshes on the render thread when logging out. */
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Mesh release must happen on the render thread, so from any other thread it is queued.
        if (RenderSystem.isOnRenderThread()) {
            AuraMeshes.closeAll();
        } else {
            RenderSystem.recordRenderCall(AuraMeshes::closeAll);
        }
    }

    // ---- per-aura builders -----------------------------------------------------------------

    private static void drawMeditationArray(Matrix4f model, Matrix4f projection,
            ShaderInstance shader, double wx, double wy, double wz, ManaData data,
            float gameTime, float alpha, boolean reduced) {
        // breathe swings between 0.5 and 1.0, and radius grows with circle; circle 4 gives 1.7.
        float[] tint = circleColor(data.circle());
        float breathe = 0.75f + 0.25f * Mth.sin(gameTime * 0.12f);
        float radius = 1.5f + 0.05f * data.circle();
        // Lift slightly off the floor.
        float y = 0.03f;

        // The ground ring and spokes share the same slow spin so they stay aligned, while the rune
        // ring counter-rotates faster.
        flat(model, wx, wy + y, wz, gameTime * 0.6f, radius);
        color(tint, 0.55f * breathe * alpha);
        AuraMeshes.GROUND_RING.draw(POSE, projection, shader);

        flat(model, wx, wy + y, wz, -gameTime * 1.4f, radius);
        color(tint, 0.8f * breathe * alpha);
        AuraMeshes.RUNE_RING.draw(POSE, projection, shader);

        if (!reduced) {
            flat(model, wx, wy + y, wz, gameTime * 0.6f, radius);
            color(tint, 0.35f * alpha);
            AuraMeshes.SPOKES.draw(POSE, projection, shader);

            // The glow disc sits at half the lift, does not spin and covers 0.55 of the radius.
            flat(model, wx, wy + y * 0.5f, wz, 0f, radius * 0.55f);
            color(tint, 0.25f * breathe * alpha);
            AuraMeshes.GLOW_DISC.draw(POSE, projection, shader);
        }
    }

    private static void drawDragonVortex(Matrix4f model, Matrix4f projection,
            ShaderInstance shader, double wx, double wy, double wz, ManaData data,
            float gameTime, float alpha, boolean reduced) {
        // For progress 0 the vortex has spin 2, height 2.2 and radius 1.3; for progress 1 it has
        // spin 8, height 3.0 and radius 1.0.
        float progress = (float) data.ritualProgress();
        float spin = 2f + 6f * progress; // accelerates with progress
        float height = 2.2f + 0.8f * progress;
        float radius = 1.3f - 0.3f * progress; // contracts with progress

        // Unlike flat, these poses scale Y separately so the vortex mesh stretches to the vortex
        // height.
        if (!reduced) {
            // Two vortex layers, the second narrower and offset by 60 degrees.
            POSE.set(model).translate((float) wx, (float) wy, (float) wz)
                    .rotateY(-gameTime * spin * DEG_TO_RAD)
                    .scale(radius, height, radius);
            color(BLOOD, (0.45f + 0.45f * progress) * alpha);
            AuraMeshes.VORTEX.draw(POSE, projection, shader);

            POSE.set(model).translate((float) wx, (float) wy, (float) wz)
                    .rotateY((-gameTime * spin + 60f) * DEG_TO_RAD)
                    .scale(radius * 0.8f, height, radius * 0.8f);
            color(EMBER, (0.30f + 0.40f * progress) * alpha);
            AuraMeshes.VORTEX.draw(POSE, projection, shader);
        }

        // Rings climbing the vortex, shrinking and fading as they rise.
        int climb = reduced ? 2 : 4;
        for (int i = 0; i < climb; i++) {
            // Each ring gets a phase offset of i/climb, so with four rings they sit at 0, 0.25,
            // 0.5 and 0.75 of the cycle; the modulo wraps a ring back to the base after it reaches
            // the top.
            float t = ((gameTime * 0.02f * spin) + (float) i / climb) % 1.0f;
            float y = (float) wy + t * height;
            float r = Mth.lerp(t, radius, radius * 0.3f);
            flat(model, wx, y, wz, gameTime * spin, r);
            // Alpha is (1 - t) * 0.7, so a ring is brightest at the base and vanishes at the top.
            color((i % 2 == 0 ? BLOOD : EMBER), (1f - t) * 0.7f * alpha);
            AuraMeshes.THIN_RING.draw(POSE, projection, shader);
        }
    }

    private static void drawCompressionRing(Matrix4f model, Matrix4f projection,
            ShaderInstance shader, double wx, double wy, double wz, ManaData data,
            float gameTime, float alpha) {
        float charge = (float) data.chargeProgress();
        // Contracts as charge builds and shifts from gold toward white.
        float radius = Mth.lerp(charge, 2.6f, 0.7f);
        float white = charge * charge;
        float r = Mth.lerp(white, CHARGE[0], WHITE[0]);
        float g = Mth.lerp(white, CHARGE[1], WHITE[1]);
        float b = Mth.lerp(white, CHARGE[2], WHITE[2]);

        flat(model, wx, wy + 0.05, wz, -gameTime * (2f + 10f * charge), radius);
        // Color is set directly here because it is computed per frame rather than taken from a
        // tint array.
        RenderSystem.setShaderColor(r, g, b, (0.5f + 0.5f * charge) * alpha);
        AuraMeshes.THIN_RING.draw(POSE, projection, shader);

        flat(model, wx, wy + 0.05, wz, gameTime * (3f + 8f * charge), radius * 0.72f);
        RenderSystem.setShaderColor(r, g, b, (0.35f + 0.5f * charge) * alpha);
        AuraMeshes.RUNE_RING.draw(POSE, projection, shader);
    }

    private static void drawHalo(Matrix4f model, Matrix4f projection, ShaderInstance shader,
            Camera camera, double wx, double wy, double wz, ManaData data,
            float gameTime, float alpha, boolean reduced) {
        float[] tint = circleColor(data.circle());
        // One ring per circle above the third (1..6), alternating spin around a glowing disc.
        int rings = Mth.clamp(data.circle() - 3, 1, 6);
        if (reduced) rings = Math.min(rings, 2);
        // Circle 5 gives a base radius of 0.57, with further rings at 0.66, 0.75 and so on.
        float base = 0.42f + 0.03f * data.circle();

        for (int i = 0; i < rings; i++) {
            float r = base + i * 0.09f;
            // Even rings spin one way and odd rings the other, and each outer ring turns 0.4
            // faster.
            float spin = (i % 2 == 0 ? 1f : -1f) * gameTime * (1.5f + i * 0.4f);
            billboard(model, camera, wx, wy, wz, spin, r);
            color(tint, (0.55f - i * 0.06f) * alpha);
            AuraMeshes.THIN_RING.draw(POSE, projection, shader);
        }
        // The disc behind the rings is slightly smaller than the innermost ring.
        billboard(model, camera, wx, wy, wz, 0f, base * 0.9f);
        color(tint, 0.14f * alpha);
        AuraMeshes.GLOW_DISC.draw(POSE, projection, shader);
    }

    private static void drawCorona(Matrix4f model, Matrix4f projection, ShaderInstance shader,
            Camera camera, double wx, double wy, double wz,
            float gameTime, float alpha, boolean reduced) {
        // breathe ranges from 0.7 to 1.0, scaling the disc and rays.
        float breathe = 0.85f + 0.15f * Mth.sin(gameTime * 0.25f);
        // Calm mode takes its color from CalmHue; otherwise a drifting prismatic hue.
        float r;
        float g;
        float b;
        if (CalmHue.calm()) {
            int calmRgb = CalmHue.rgb(gameTime, 0.7f, 1.0f);
            // These lines unpack a 0xRRGGBB int into 0..1 channels.
            r = ((calmRgb >> 16) & 0xFF) / 255f;
            g = ((calmRgb >> 8) & 0xFF) / 255f;
            b = (calmRgb & 0xFF) / 255f;
        } else {
            // The hue completes a cycle every 250 ticks; the three channels are a third of a cycle
            // apart.
            float hue = (gameTime * 0.004f) % 1f; // prismatic drift
            r = prism(hue);
            g = prism(hue + 0.33333334f);
            b = prism(hue + 0.6666667f);
        }

        billboard(model, camera, wx, wy, wz, 0f, 0.55f * breathe);
        // A fixed warm, near-white disc sits under the tinted rays.
        RenderSystem.setShaderColor(1f, 0.95f, 0.8f, 0.55f * alpha);
        AuraMeshes.GLOW_DISC.draw(POSE, projection, shader);

        billboard(model, camera, wx, wy, wz, gameTime * 0.8f, 0.62f * breathe);
        RenderSystem.setShaderColor(r, g, b, 0.6f * alpha);
        AuraMeshes.RAYS.draw(POSE, projection, shader);

        int orbit = reduced ? 1 : 3;
        for (int i = 0; i < orbit; i++) {
            float spin = (i % 2 == 0 ? -1f : 1f) * gameTime * (2f + i);
            billboard(model, camera, wx, wy, wz, spin, 0.66f + i * 0.1f);
            // Orbit rings use a color halfway between the corona hue and white.
            RenderSystem.setShaderColor(
                    Mth.lerp(0.5f, r, 1f), Mth.lerp(0.5f, g, 1f), Mth.lerp(0.5f, b, 1f),
                    (0.7f - i * 0.15f) * alpha);
            AuraMeshes.THIN_RING.draw(POSE, projection, shader);
        }
    }

    // ---- shared batch state ------------------------------------------------------------------

    private static void begin() {
        // Must be matched by end; onRenderLevelStage guarantees this pairing with the blended
        // flag.
        RenderSystem.enableBlend();
        // Additive color, regular alpha blending.
        RenderSystem.blendFuncSeparate(
                GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE,
                GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        RenderSystem.enableDepthTest(); // world occludes the aura
        RenderSystem.depthMask(false); // the aura never writes depth
        // Culling is off so the flat meshes show from both sides, for example a ground ring seen
        // from below.
        RenderSystem.disableCull();
    }

    private static void end() {
        // This resets the shader color so later rendering is not tinted, then restores cull, depth
        // write and blend to their defaults.
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
    }

    /**
     * Poses a mesh lying in the XZ plane, spun about the vertical axis and scaled equally on all
     * axes.
     */
    private static void flat(Matrix4f model, double wx, double wy, double wz,
            float spinDegrees, float uniformScale) {
        POSE.set(model).translate((float) wx, (float) wy, (float) wz)
                .rotateY(spinDegrees * DEG_TO_RAD)
                .scale(uniformScale);
    }

    /**
     * The mesh is flat in XZ, so after the camera rotation a quarter turn about X stands it up
     * facing the viewer; the Y spin then turns about that facing axis.
     */
    private static void billboard(Matrix4f model, Camera camera, double wx, double wy, double wz,
            float spinDegrees, float uniformScale) {
        // Turn the flat mesh to face the camera, then spin it about its own axis.
        SPIN.set(camera.rotation());
        POSE.set(model).translate((float) wx, (float) wy, (float) wz)
                .rotate(SPIN)
                .rotateX((float) (Math.PI / 2))
                .rotateY(spinDegrees * DEG_TO_RAD)
                .scale(uniformScale);
    }

    private static void color(float[] tint, float alpha) {
        // Alpha is clamped because brightness and the other multipliers can push it outside 0..1.
        RenderSystem.setShaderColor(tint[0], tint[1], tint[2], Mth.clamp(alpha, 0f, 1f));
    }

    /**
     * Circles below 4 fall through to aqua.
     */
    private static float[] circleColor(int circle) {
        if (circle >= 10) return WHITE;
        if (circle >= 7) return GOLD;
        if (circle >= 4) return VIOLET;
        return AQUA;
    }

    /** One channel of a soft cosine rainbow, ranging from 0.1 to 1. */
    private static float prism(float phase) {
        // A phase of 1 is one full cosine cycle; phase 0 gives 1.0 and phase 0.5 gives 0.1.
        return 0.55f + 0.45f * Mth.cos(phase * (float) (Math.PI * 2));
    }
}
