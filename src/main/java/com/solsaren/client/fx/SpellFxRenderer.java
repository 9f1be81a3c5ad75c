package com.solsaren.client.fx;

import com.solsaren.config.ManaConfig;
import com.solsaren.network.SpellFxPayload;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Renders {@link SpellFxPayload} effects in the world.
 *
 * <p>Every effect is additive and built from the {@code position_color} shader plus
 * the unit meshes in {@link SpellMeshes} and {@link AuraMeshes}. Each draw sets
 * {@code POSE = BASE (camera-relative effect transform) * local transform}, so adding
 * a new look is a transform chain, not a new shader.
 *
 * <p>Crowd safety: blasts soften with the number of blasts in progress ({@link #blast}).
 */
public final class SpellFxRenderer {

    private SpellFxRenderer() {}

    private static final int MAX_ACTIVE = 160;
    private static final float DEG_TO_RAD = (float) (Math.PI / 180.0);
    // Effect types and flags as carried by the payload.
    private static final int FX_ORB = 0, FX_BEAM = 1, FX_BLAST = 2, FX_COLUMN = 3, FX_SHELL = 4, FX_VORTEX = 5,
            FX_CONE = 6, FX_WAVE = 7, FX_BOLT = 8;
    private static final int FLAG_COMET = 1, FLAG_GROUND = 2, FLAG_DOME = 4, FLAG_SPIKES = 8, FLAG_MASS = 0x10,
            FLAG_SKIP = 0x40;
    // Glow discs are capped to GLOW_CAP times the camera distance and fade in
    // from GLOW_NEAR over GLOW_FADE blocks.
    static final float GLOW_CAP = 0.35f;
    static final float GLOW_NEAR = 0.4f, GLOW_FADE = 1.2f;

    private static final class Fx {
        int type, flags;
        float r, g, b, cr, cg, cb;
        float size, radius;
        int duration, tier;
        float seed;
        long born;
        double x, y, z, x2, y2, z2;
        /** Unit direction from start to end and its length, cached by {@link #aimAtEnd}. */
        float dx, dy, dz, length;
        /** homing: entity id resolved per frame, -1 = straight line. */
        int target;

        /** Cache the direction and length from start to end. */
        void aimAtEnd() {
            double vx = x2 - x, vy = y2 - y, vz = z2 - z;
            double len = Math.sqrt(vx * vx + vy * vy + vz * vz);
            length = (float) len;
            // A degenerate (or NaN) delta points straight up.
            if (len > 1.0e-6) {
                dx = (float) (vx / len);
                dy = (float) (vy / len);
                dz = (float) (vz / len);
            } else {
                dx = 0.0f;
                dy = 1.0f;
                dz = 0.0f;
            }
        }
    }

    private static final List<Fx> ACTIVE = new ArrayList<>();

    // Single-threaded scratch (render thread): zero allocations per frame.
    private static final Matrix4f POSE = new Matrix4f();
    private static final Matrix4f BASE = new Matrix4f();
    private static final Quaternionf ALIGN = new Quaternionf();
    private static final Quaternionf SPIN = new Quaternionf();
    private static final Vector3f DIR = new Vector3f();
    private static final Draw DRAW = new Draw();

    public static void add(SpellFxPayload p) {
        Minecraft mc = Minecraft.getInstance();
        // Nothing is queued while world FX are off or no level is loaded.
        if (mc.level == null || ManaConfig.CLIENT.worldFx.get() == ManaConfig.WorldFxLevel.OFF) return;

        Fx fx = new Fx();
        fx.type = p.fx();
        fx.flags = p.flags();
        fx.r = ((p.color() >> 16) & 0xFF) / 255f;
        fx.g = ((p.color() >> 8) & 0xFF) / 255f;
        fx.b = (p.color() & 0xFF) / 255f;
        fx.cr = ((p.core() >> 16) & 0xFF) / 255f;
        fx.cg = ((p.core() >> 8) & 0xFF) / 255f;
        fx.cb = (p.core() & 0xFF) / 255f;
        // The clamps bound payload values: size 0..400, radius 0..40, duration 2..400 ticks, tier
        // 1..10.
        fx.size = Mth.clamp(p.size(), 0.0f, 400.0f);
        fx.radius = Mth.clamp(p.radius(), 0.0f, 40.0f);
        fx.duration = Mth.clamp(p.duration(), 2, 400);
        fx.tier = Mth.clamp(p.tier(), 1, 10);
        // Maps the low 16 bits to 0..6.5535. The skip arc treats 3.2768 (0x8000) as the centre, so
        // seeds below it bend to one side and seeds above it to the other.
        fx.seed = (p.seed() & 0xFFFF) * 0.0001f;
        fx.born = mc.level.getGameTime();
        fx.x = p.x();
        fx.y = p.y();
        fx.z = p.z();
        fx.x2 = p.x2();
        fx.y2 = p.y2();
        fx.z2 = p.z2();
        fx.target = p.target();
        fx.aimAtEnd();
        // The list is kept oldest first, so at the cap of 160 the oldest effect is evicted to make
        // room for the new one.
        if (ACTIVE.size() >= MAX_ACTIVE) ACTIVE.remove(0);
        ACTIVE.add(fx);
        if (fx.type == FX_BLAST) rumble(mc, fx);
    }

    public static void clear() {
        ACTIVE.clear();
        shake = 0.0f;
    }

    public static int activeCount() {
        return ACTIVE.size();
    }

    /** Logout = close GL objects on the render thread. */
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        ACTIVE.clear();
        shake = 0.0f;
        // Mesh GL objects are closed on the render thread, either now or on the next render call.
        if (RenderSystem.isOnRenderThread()) SpellMeshes.closeAll();
        else RenderSystem.recordRenderCall(SpellMeshes::closeAll);
    }

    /** Distance-weighted camera rumble from sizeable effect spawns. */
    private static void rumble(Minecraft mc, Fx fx) {
        // Effects smaller than radius 4 never shake the camera.
        if (fx.radius < 4.0f || mc.player == null || mc.level == null) return;
        double dist = mc.player.position().distanceTo(new Vec3(fx.x, fx.y, fx.z));
        // The rumble reaches radius * 5 + 20 blocks. For example, radius 10 reaches 70 blocks, and
        // at 35 blocks falloff is 0.5, giving s = min(10/12, 1) * 0.5 ≈ 0.42.
        float falloff = Mth.clamp(1.0f - (float) dist / (fx.radius * 5.0f + 20.0f), 0.0f, 1.0f);
        float s = Mth.clamp(fx.radius / 12.0f, 0.0f, 1.0f) * falloff;
        // A new rumble replaces the current one only if it exceeds 60% of the stored peak, which
        // is not decayed here. A small blast right after a big one therefore cannot cut the big
        // shake short.
        if (s > shake * 0.6f) {
            shake = s;
            shakeStart = mc.level.getGameTime();
        }
    }

    private static float shake = 0.0f;
    private static long shakeStart;
    private static final Vector3f UP = new Vector3f(0.0f, 1.0f, 0.0f);

    /** Decaying camera shake from neighbouring (or local) detonations. */
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        Minecraft mc = Minecraft.getInstance();
        if (shake <= 0.0f || mc.level == null) return;
        float t = (mc.level.getGameTime() - shakeStart) + (float) event.getPartialTick();
        // The shake decays linearly to zero 22 ticks after shakeStart.
        float age = t / 22.0f;
        float amp = shake * Mth.clamp(1.0f - age, 0.0f, 1.0f);
        if (amp <= 0.001f) {
            shake = 0.0f;
            return;
        }
        // Roll gets the full amplitude (at most 3.2 degrees when shake = 1), and yaw and pitch get
        // half of it. The three sine frequencies differ so the motion does not repeat in step.
        amp *= 3.2f; // max ~3 degrees at full shake
        event.setYaw(event.getYaw() + Mth.sin(t * 2.3f) * amp * 0.5f);
        event.setPitch(event.getPitch() + Mth.sin(t * 3.1f + 1.0f) * amp * 0.5f);
        event.setRoll(event.getRoll() + Mth.sin(t * 2.7f + 2.0f) * amp);
    }

    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // The handler fires once per stage. Drawing only after translucent blocks lets effects
        // blend over water and glass already in the depth buffer.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS || ACTIVE.isEmpty()) return;
        // Effects are dropped while world FX are off or no level/shader is available.
        ManaConfig.WorldFxLevel lvl = ManaConfig.CLIENT.worldFx.get();
        Minecraft mc = Minecraft.getInstance();
        var shader = GameRenderer.getPositionColorShader();
        if (lvl == ManaConfig.WorldFxLevel.OFF || mc.level == null || shader == null) {
            ACTIVE.clear();
            return;
        }
        boolean reduced = lvl == ManaConfig.WorldFxLevel.REDUCED;

        float pt = event.getPartialTick().getGameTimeDeltaPartialTick(true);
        long tick = mc.level.getGameTime();
        // The animation clock wraps so float keeps sub-tick precision; ages use the full tick count.
        float now = (tick & 0xFFFFL) + pt;
        Camera cam = event.getCamera();
        Vec3 camPos = cam.getPosition();
        Matrix4f modelView = event.getModelViewMatrix();
        Matrix4f proj = event.getProjectionMatrix();
        Draw d = DRAW.set(modelView, proj, shader, cam, camPos, now,
                Mth.clamp(ManaConfig.CLIENT.auraBrightness.get().floatValue(), 0.2f, 2.0f), reduced);

        RenderSystem.enableBlend();
        // Colour is additive (src * alpha + dst), so overlapping effects only brighten and draw
        // order does not matter. Alpha uses the usual over blend.
        RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE,
                GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        RenderSystem.enableDepthTest();
        // Depth test stays on so terrain hides effects. The depth write is off so effects never
        // hide each other.
        RenderSystem.depthMask(false);
        // Double-sided: shells, domes and rings are seen from both inside and outside.
        RenderSystem.disableCull();

        // Crowd blast softening: count blasts currently in progress.
        int screenBlasts = 0;
        for (int i = 0; i < ACTIVE.size(); i++) {
            Fx f = ACTIVE.get(i);
            float a = (tick - f.born) + pt;
            if (f.type == FX_BLAST && a >= 0 && a < f.duration) screenBlasts++;
        }
        // The blast count is taken before any removals this frame, including blasts that have not
        // started yet on this clock.
        float baseCrowd = CameraNear.crowd(screenBlasts);

        // Walking backwards lets remove(i) run without skipping entries. A blast that explodeAtEnd
        // appends lands past i, so it is not drawn until the next frame.
        for (int i = ACTIVE.size() - 1; i >= 0; i--) {
            Fx fx = ACTIVE.get(i);
            float age = (tick - fx.born) + pt;
            // Age is in game ticks plus the partial tick, compared against the duration in ticks.
            if (age < 0) continue; // not started yet on this clock
            if (age >= fx.duration) {
                // An orb with a blast radius detonates where it ended.
                if (fx.type == FX_ORB && fx.radius > 0) explodeAtEnd(mc, fx);
                ACTIVE.remove(i);
                continue;
            }
            float t = age / fx.duration;
            switch (fx.type) {
                case FX_ORB -> orb(fx, t, d);
                case FX_BEAM -> beam(fx, t, d);
                case FX_BLAST -> {
                    // The crowd factor applies only to blasts and is reset to 1 so later effects
                    // are not dimmed.
                    d.share = baseCrowd;
                    blast(fx, t, d);
                    d.share = 1.0f;
                }
                case FX_COLUMN -> column(fx, t, d);
                case FX_SHELL -> shell(fx, t, d);
                case FX_VORTEX -> vortex(fx, t, d);
                case FX_CONE -> cone(fx, t, d);
                case FX_WAVE -> wave(fx, t, d);
                case FX_BOLT -> bolt(fx, t, d);
                default -> {
                }
            }
        }

        // Restores the shared render state, including a white shader colour, so the last effect's
        // tint and blend do not leak into later rendering.
        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
    }

    /** Orb trail expired: hand off to a blast at the orb's end point. */
    private static void explodeAtEnd(Minecraft mc, Fx orb) {
        Fx blast = new Fx();
        blast.type = FX_BLAST;
        // Only the ground flag carries over, so the blast gets a mushroom stem when the orb had
        // one, and no other orb flag.
        blast.flags = orb.flags & FLAG_GROUND;
        blast.r = orb.r;
        blast.g = orb.g;
        blast.b = orb.b;
        blast.cr = orb.cr;
        blast.cg = orb.cg;
        blast.cb = orb.cb;
        blast.radius = orb.radius;
        blast.tier = orb.tier;
        // A bigger blast lasts longer. For example, radius 10 gives 14 + 16 = 30 ticks.
        blast.duration = 14 + Math.round(orb.radius * 1.6f);
        // Born on the current tick, so the blast starts at age 0 to within the partial tick.
        blast.born = mc.level.getGameTime();
        blast.x = orb.x2;
        blast.y = orb.y2;
        blast.z = orb.z2;
        blast.seed = orb.seed;
        blast.target = -1;
        // Orb detonations may overshoot MAX_ACTIVE by up to 16 so a burst of expiring orbs still
        // gets its blasts. Past that limit the blast is dropped, but the rumble still fires.
        if (ACTIVE.size() < MAX_ACTIVE + 16) ACTIVE.add(blast);
        rumble(mc, blast);
    }

    /** Per-frame draw context: cached matrices + the camera-relative effect transform. */
    private static final class Draw {
        Matrix4f modelView, proj;
        ShaderInstance shader;
        Camera cam;
        Vec3 camPos;
        float now, brightness, distance;
        boolean reduced;

        Draw set(Matrix4f m, Matrix4f p, ShaderInstance s, Camera c, Vec3 pos, float t, float brightness, boolean reduced) {
            this.modelView = m;
            this.proj = p;
            this.shader = s;
            this.cam = c;
            this.camPos = pos;
            this.now = t;
            this.brightness = brightness;
            this.reduced = reduced;
            return this;
        }

        boolean reduced() {
            return reduced;
        }

        /** Set BASE = modelView translated to (x,y,z) camera-relative; cache cam distance. */
        void begin(double x, double y, double z) {
            float rx = (float) (x - camPos.x);
            float ry = (float) (y - camPos.y);
            float rz = (float) (z - camPos.z);
            // Cached for glow and the near-camera limits. It holds the distance from the last
            // begin() point, not from later translations.
            distance = (float) Math.sqrt(rx * rx + ry * ry + rz * rz);
            BASE.set(modelView).translate(rx, ry, rz);
        }

        /** Camera distance of a world point (for near-field decisions off-BASE). */
        float distanceTo(double x, double y, double z) {
            double rx = x - camPos.x, ry = y - camPos.y, rz = z - camPos.z;
            return (float) Math.sqrt(rx * rx + ry * ry + rz * rz);
        }

        /** Alpha multiplier for crowd softening (set around the blast pass). */
        float share = 1.0f;

        void paint(float r, float g, float b, float a) {
            // The alpha is scaled by brightness (0.2 to 2) and the crowd share, then clamped, so
            // high brightness saturates at 1 instead of overflowing.
            RenderSystem.setShaderColor(r, g, b, Mth.clamp(a * brightness * share, 0.0f, 1.0f));
        }

        /**
         * World-size glow that never engulfs the camera: capped to a fraction of
         * the camera distance and faded in over {@link #GLOW_FADE} blocks past
         * {@link #GLOW_NEAR}.
         */
        void glow(float worldRadius, float r, float g, float b, float a) {
            // For example, at 2 blocks a glow is capped at radius 0.7 and fully faded in ((2 -
            // 0.4) / 1.2 > 1). At 1 block it is capped at 0.35 with half alpha, and within 0.4
            // blocks it is skipped.
            float r2 = Math.min(worldRadius, distance * GLOW_CAP);
            float fade = Mth.clamp((distance - GLOW_NEAR) / GLOW_FADE, 0.0f, 1.0f);
            if (r2 <= 0 || fade <= 0) return;
            billboard(r2);
            paint(r, g, b, a * fade);
            mesh(AuraMeshes.GLOW_DISC);
        }

        /**
         * Both overloads draw with whatever POSE currently holds. Each draw must set POSE from
         * BASE first.
         */
        void mesh(SpellMeshes m) { m.draw(POSE, proj, shader); }
        void mesh(AuraMeshes m) { m.draw(POSE, proj, shader); }

        /** Horizontal disc at BASE rotated so +Y faces the camera. */
        void billboard(float s) {
            SPIN.set(cam.rotation());
            // The camera rotation plus 90 degrees about X turns the disc's +Y normal toward the
            // viewer.
            POSE.set(BASE).rotate(SPIN).rotateX(DEG_TO_RAD * 90.0f).scale(s);
        }

        /** Assumes {@link #begin} was called. Rotates a unit mesh's +Y onto (dx,dy,dz). */
        void aim(float dx, float dy, float dz) {
            DIR.set(dx, dy, dz);
            ALIGN.rotationTo(UP, DIR);
            // POSE is rebuilt from BASE, so callers re-aim before each mesh after mutating POSE.
            POSE.set(BASE).rotate(ALIGN);
        }
    }

    private static float ease(float t) {
        t = Mth.clamp(t, 0.0f, 1.0f);
        // Ease-out cubic. For example, t = 0.5 gives 0.875, so motion is fast early and settles at
        // 1.
        return 1.0f - (1.0f - t) * (1.0f - t) * (1.0f - t);
    }

    private static float fade(float t, float in, float out) {
        // Linear ramp in over the first 'in' fraction and out over the last 'out' fraction. For
        // example, fade(0.04, 0.08, 0.3) = 0.5, and fade(0.85, 0.08, 0.3) = 0.5.
        return Mth.clamp(t / in, 0.0f, 1.0f) * Mth.clamp((1.0f - t) / out, 0.0f, 1.0f);
    }

    // ===== FX_ORB: flaming projectile ==================================================

    private static void orb(Fx fx, float t, Draw d) {
        boolean comet = (fx.flags & FLAG_COMET) != 0;

        // Homing: re-aim the end point at the target's interpolated centre every frame.
        if (fx.target != -1) {
            Minecraft mc = Minecraft.getInstance();
            Entity lockOn = mc.level == null ? null : mc.level.getEntity(fx.target);
            if (lockOn != null) {
                // Since now is wrapped gameTime + partialTick, its fractional part recovers the partial
                // tick to interpolate the target between its previous and current tick positions.
                float p = d.now - (float) Math.floor(d.now);
                fx.x2 = Mth.lerp(p, lockOn.xo, lockOn.getX());
                // Aims at half the bounding-box height rather than the feet. If the entity is
                // gone, the last resolved end point and direction are kept.
                fx.y2 = Mth.lerp(p, lockOn.yo, lockOn.getY()) + lockOn.getBbHeight() * 0.5;
                fx.z2 = Mth.lerp(p, lockOn.zo, lockOn.getZ());
                // Re-aiming rewrites dx/dy/dz and length, so the skip arc below bends along the
                // live path.
                fx.aimAtEnd();
            }
        }

        // Comet flies with easing (slow start, acceleration at end); bullets/bombs linear.
        float p = comet ? (t * t * (0.4f + 0.6f * t)) : t;
        double px = fx.x + (fx.x2 - fx.x) * p;
        double py = fx.y + (fx.y2 - fx.y) * p;
        double pz = fx.z + (fx.z2 - fx.z) * p;

        // Aim: the precomputed direction, unless FLAG_SKIP bends the path into a
        // sideways and upward arc; then the tail follows the arc's tangent.
        float dx = fx.dx, dy = fx.dy, dz = fx.dz;
        if ((fx.flags & FLAG_SKIP) != 0 && fx.length > 0.5f) {
            float bend = Mth.sin(p * 3.1415927f);
            // Signed sideways amplitude. For example, seed 0 on a 10-block flight gives (0 -
            // 3.2768) * 0.18 * 10 ≈ -5.9 blocks, while a seed of exactly 3.2768 gives no sideways
            // bend.
            float amp = (fx.seed - 3.2768f) * 0.18f * fx.length;
            float up = 0.06f * fx.length
                    * (0.5f + 0.5f * Mth.abs(fx.seed - 3.2768f) / 3.2768f);
            // Perpendicular to the flight in the horizontal plane. On a purely vertical flight it
            // has near-zero length, and the guard below leaves the path straight.
            float px2 = fx.dz, pz2 = -fx.dx; // horizontal perpendicular
            float pl = Mth.sqrt(px2 * px2 + pz2 * pz2);
            if (pl > 1.0e-4f) {
                px2 /= pl;
                pz2 /= pl;
                px += px2 * amp * bend;
                pz += pz2 * amp * bend;
                py += up * bend;
                // Tangent of the arc at this point.
                float slope = Mth.cos(p * 3.1415927f) * 3.1415927f;
                dx = fx.dx * fx.length + px2 * amp * slope;
                dy = fx.dy * fx.length + up * slope;
                dz = fx.dz * fx.length + pz2 * amp * slope;
                float tl = Mth.sqrt(dx * dx + dy * dy + dz * dz);
                if (tl > 1.0e-4f) {
                    dx /= tl;
                    dy /= tl;
                    dz /= tl;
                }
            }
        }
        // Starts at a quarter size and reaches full size at t = 0.12.
        float grow = Mth.clamp(t / 0.12f, 0.25f, 1.0f);
        float s = fx.size * grow * (1.0f + 0.05f * Mth.sin(d.now * 1.1f));

        d.begin(px, py, pz);

        // Outer and core glow.
        d.glow(s * 3.6f, fx.r, fx.g, fx.b, 0.4f);
        d.glow(s * 1.9f, fx.cr, fx.cg, fx.cb, 0.55f);

        // Tail toward the flight vector. Comets are mostly tail; bullets/bombs
        // carry just a short streamer.
        float tailLen = s * (comet ? (7.0f + fx.tier * 1.1f) : (2.8f + fx.tier * 0.2f));
        int tongues = d.reduced() ? 1 : (comet ? 4 : 2);
        for (int k = 0; k < tongues; k++) {
            // Re-aimed every pass because the previous tongue's rotate and scale changed POSE.
            d.aim(-dx, -dy, -dz);
            POSE.rotateY(d.now * 0.05f * (k % 2 == 0 ? 1 : -1) + k * 0.9f + fx.seed)
                    .scale(s * (1.15f - 0.15f * k),
                            tailLen * (1.0f - 0.12f * k) * (0.92f + 0.08f * Mth.sin(d.now * 1.7f + k)),
                            s * (1.15f - 0.15f * k));
            d.paint(fx.r, fx.g, fx.b, 0.75f - 0.1f * k);
            d.mesh(SpellMeshes.TAIL);
        }
        // Hot core along the tail.
        d.aim(-dx, -dy, -dz);
        POSE.scale(s * 0.55f, tailLen * 1.05f, s * 0.55f);
        d.paint(fx.cr, fx.cg, fx.cb, 0.8f);
        d.mesh(SpellMeshes.BEAM);

        // Spinning flame sphere + counter-rotating inner plasma.
        POSE.set(BASE).rotateY(d.now * 0.13f + fx.seed).rotateX(d.now * 0.07f).scale(s * 1.06f);
        d.paint(fx.r, fx.g, fx.b, 0.85f);
        d.mesh(SpellMeshes.PLASMA);
        POSE.set(BASE).rotateY(-d.now * 0.19f).rotateZ(d.now * 0.11f).scale(s * 0.66f);
        d.paint(fx.cr, fx.cg, fx.cb, 0.95f);
        d.mesh(SpellMeshes.PLASMA);

        // Outer fire aura.
        POSE.set(BASE).scale(s * 1.4f);
        d.paint(fx.r, fx.g, fx.b, 0.28f);
        d.mesh(SpellMeshes.SHELL);
    }

    // ===== FX_BEAM: continuous ray =====================================================

    private static void beam(Fx fx, float t, Draw d) {
        float thick = fx.size * (1.0f - 0.5f * t) * (1.0f + 0.12f * Mth.sin(d.now * 1.9f));
        // Starts at 0.4, reaches full alpha at t = 0.036, then decays as (1 - t)^0.6.
        float a = (float) Math.pow(1.0f - t, 0.6) * Mth.clamp(t / 0.06f + 0.4f, 0.0f, 1.0f);
        float len = fx.length;
        // Skips a zero-length ray, whose direction defaulted to straight up.
        if (len < 0.01f) return;

        d.begin(fx.x, fx.y, fx.z);

        // Colour shell + hot core column.
        d.aim(fx.dx, fx.dy, fx.dz);
        POSE.scale(thick * 1.7f, len, thick * 1.7f);
        d.paint(fx.r, fx.g, fx.b, 0.55f * a);
        d.mesh(SpellMeshes.BEAM);
        d.aim(fx.dx, fx.dy, fx.dz);
        POSE.rotateY(d.now * 0.3f).scale(thick * 0.7f, len, thick * 0.7f);
        d.paint(fx.cr, fx.cg, fx.cb, 0.95f * a);
        d.mesh(SpellMeshes.CORE);

        // Drifting energy rings along the ray (skipped reduced / under mass fire).
        if ((fx.flags & FLAG_MASS) == 0 && !d.reduced()) {
            // One ring per 1.6 blocks, clamped to 2..9. For example, a 10-block ray gets 6 rings.
            int rings = Mth.clamp((int) (len / 1.6f), 2, 9);
            for (int i = 0; i < rings; i++) {
                // The rings are evenly phased and wrap along the ray, shrinking and fading toward
                // the far end.
                float offset = (d.now * 0.05f + i / (float) rings) % 1.0f;
                d.aim(fx.dx, fx.dy, fx.dz);
                POSE.translate(0.0f, offset * len, 0.0f).rotateY(d.now * 0.2f).scale(thick * (2.6f - offset));
                d.paint(fx.r, fx.g, fx.b, 0.7f * a * (1.0f - 0.5f * offset));
                d.mesh(AuraMeshes.THIN_RING);
            }
        }

        // Muzzle flare around the caster.
        d.glow(thick * 4.0f, fx.cr, fx.cg, fx.cb, 0.55f * a);

        // Impact bloom.
        d.begin(fx.x2, fx.y2, fx.z2);
        d.glow(thick * 5.5f, fx.r, fx.g, fx.b, 0.6f * a);
        d.glow(thick * 2.6f, fx.cr, fx.cg, fx.cb, 0.8f * a);
    }

    // ===== FX_BLAST: detonation / implosion ============================================

    private static void blast(Fx fx, float t, Draw d) {
        // The radius is floored at 0.5 so a zero-radius blast still shows.
        float radius = Math.max(0.5f, fx.radius);
        float e = ease(t);
        float fadeOut = (1.0f - t);

        d.begin(fx.x, fx.y, fx.z);

        // Central flash.
        d.glow(radius * (0.7f + 1.5f * e), fx.cr, fx.cg, fx.cb, 0.9f * fadeOut * fadeOut);
        d.glow(radius * (1.2f + 2.2f * e), fx.r, fx.g, fx.b, 0.45f * fadeOut);

        // Rising fireball core, shrunk and faded near the camera so it never
        // swallows the view.
        float ballOffset = radius * 0.25f * e;
        // Measured at the raised ball centre, not the blast origin, so the ball shrinks when the
        // camera is inside it.
        float ballDist = d.distanceTo(fx.x, fx.y + ballOffset, fx.z);
        float idealBall = radius * (0.3f + 0.7f * e);
        float ballR = CameraNear.ballRadius(ballDist, idealBall);
        float ballDim = CameraNear.fireball(ballDist, ballR);
        if (ballDim > 0) {
        POSE.set(BASE).translate(0.0f, ballOffset, 0.0f).rotateY(d.now * 0.1f + fx.seed)
                .scale(ballR);
        d.paint(fx.r, fx.g, fx.b, 0.85f * (float) Math.pow(fadeOut, 1.2) * ballDim);
        d.mesh(SpellMeshes.PLASMA);
        POSE.set(BASE).translate(0.0f, ballOffset, 0.0f).rotateY(-d.now * 0.15f)
                .scale(ballR * 0.7f);
        d.paint(fx.cr, fx.cg, fx.cb, 0.95f * fadeOut * ballDim);
        d.mesh(SpellMeshes.PLASMA);
        }

        // Expanding detonation shell, bounded near the camera like the ball.
        float shellProgress = ease(Math.min(1.0f, t * 1.35f));
        float shellIdeal = radius * (0.4f + 0.95f * shellProgress);
        float shellR = CameraNear.ballRadius(d.distance, shellIdeal);
        float shellDim = CameraNear.fireball(d.distance, shellR);
        if (shellDim > 0) {
        POSE.set(BASE).scale(shellR);
        d.paint(fx.r, fx.g, fx.b, 0.5f * fadeOut * fadeOut * shellDim);
        d.mesh(SpellMeshes.SHELL);
        }

        // Expanding shockwave ground rings, staggered (one when reduced).
        for (int ring = 0; ring < (d.reduced() ? 1 : 3); ring++) {
            // Ring k starts at t = 0.12k and spans the remaining time. For example, ring 2 at t =
            // 0.5 is at (0.5 - 0.24) / 0.76 ≈ 0.34.
            float rt = Mth.clamp((t - ring * 0.12f) / (1.0f - ring * 0.12f), 0.0f, 1.0f);
            if (rt <= 0) continue;
            float re = ease(rt);
            POSE.set(BASE).translate(0.0f, 0.06f, 0.0f).scale(
                    CameraNear.ringRadius(d.distance, radius * (0.5f + 0.9f * re)));
            d.paint(fx.r, fx.g, fx.b, 0.9f * (1.0f - rt));
            d.mesh(AuraMeshes.GROUND_RING);
            if (ring == 0) {
                POSE.set(BASE).translate(0.0f, radius * 0.3f * re, 0.0f).scale(
                        CameraNear.ringRadius(d.distance, radius * (0.6f + 0.8f * re)));
                d.paint(fx.cr, fx.cg, fx.cb, 0.8f * (1.0f - rt));
                d.mesh(AuraMeshes.THIN_RING);
                // Vertical shock ring.
                POSE.set(BASE).translate(0.0f, radius * 0.35f * re, 0.0f)
                        .rotateX(DEG_TO_RAD * 90.0f).scale(
                                CameraNear.ringRadius(d.distance, radius * (0.5f + 0.9f * re)));
                d.paint(fx.r, fx.g, fx.b, 0.6f * (1.0f - rt));
                d.mesh(AuraMeshes.THIN_RING);
            }
        }

        // Mushroom stem.
        if ((fx.flags & FLAG_GROUND) != 0) {
            float stemGrow = ease(Math.min(1.0f, t * 1.2f));
            float height = radius * (0.4f + 1.9f * stemGrow);
            float width = radius * 0.38f;
            POSE.set(BASE).scale(width, height, width);
            d.paint(fx.r, fx.g, fx.b, 0.7f * fadeOut);
            d.mesh(SpellMeshes.BEAM);
            POSE.set(BASE).scale(radius * 0.2f, height, radius * 0.2f);
            d.paint(fx.cr, fx.cg, fx.cb, 0.8f * fadeOut);
            d.mesh(SpellMeshes.CORE);
            // Mushroom cap, shrunk near the camera like the fireball.
            float capDist = d.distanceTo(fx.x, fx.y + height, fx.z);
            float capIdeal = radius * 0.95f * (0.4f + 0.6f * stemGrow);
            // One shrink ratio is applied to every cap axis, so the cap keeps its flattened shape
            // when clamped near the camera.
            float shrink = capIdeal > 0 ? CameraNear.ballRadius(capDist, capIdeal) / capIdeal : 1.0f;
            float capDim = CameraNear.fireball(capDist, capIdeal * shrink);
            if (capDim > 0) {
            POSE.set(BASE).translate(0.0f, height, 0.0f).rotateY(d.now * 0.06f).scale(
                    capIdeal * shrink, radius * 0.5f * (0.4f + 0.6f * stemGrow) * shrink,
                    capIdeal * shrink);
            d.paint(fx.r, fx.g, fx.b, 0.75f * fadeOut * capDim);
            d.mesh(SpellMeshes.PLASMA);
            POSE.set(BASE).translate(0.0f, height * 0.97f, 0.0f).rotateY(-d.now * 0.08f).scale(
                    radius * 0.6f * (0.4f + 0.6f * stemGrow) * shrink,
                    radius * 0.32f * (0.4f + 0.6f * stemGrow) * shrink,
                    radius * 0.6f * (0.4f + 0.6f * stemGrow) * shrink);
            d.paint(fx.cr, fx.cg, fx.cb, 0.9f * fadeOut * capDim);
            d.mesh(SpellMeshes.PLASMA);
            }
            // Cap ring.
            POSE.set(BASE).translate(0.0f, height * 0.9f, 0.0f).scale(radius * 1.2f * (0.5f + 0.5f * stemGrow));
            d.paint(fx.r, fx.g, fx.b, 0.55f * fadeOut);
            d.mesh(AuraMeshes.THIN_RING);
        }

    }

    // ===== FX_COLUMN: light pillar / spike =============================================

    private static void column(Fx fx, float t, Draw d) {
        float rise = ease(Math.min(1.0f, t / 0.2f));
        float alpha = fade(t, 0.08f, 0.45f);
        float height = fx.size * (0.15f + 0.85f * rise);
        // The radius breathes by up to ±10% around fx.radius.
        float r = fx.radius * (0.9f + 0.1f * Mth.sin(d.now * 0.7f));

        d.begin(fx.x, fx.y, fx.z);

        // Pillar: twisting shell + hot core.
        POSE.set(BASE).rotateY(d.now * 0.04f + fx.seed).scale(r * 1.4f, height, r * 1.4f);
        d.paint(fx.r, fx.g, fx.b, 0.6f * alpha);
        d.mesh(SpellMeshes.BEAM);
        POSE.set(BASE).rotateY(-d.now * 0.06f).scale(r * 0.55f, height, r * 0.55f);
        d.paint(fx.cr, fx.cg, fx.cb, 0.9f * alpha);
        d.mesh(SpellMeshes.CORE);

        // Spike ring: crown of spikes at the base, rising with it.
        if ((fx.flags & FLAG_SPIKES) != 0) {
            POSE.set(BASE).rotateY(fx.seed * 6.0f)
                    .scale(r * 1.2f, Math.min(height, r * 2.4f + 1.5f) * rise, r * 1.2f);
            d.paint(fx.r, fx.g, fx.b, 0.9f * alpha);
            d.mesh(SpellMeshes.SPIKES);
            POSE.set(BASE).rotateY(fx.seed * 6.0f + 0.7f)
                    .scale(r * 0.7f, Math.min(height, r * 2.4f + 1.5f) * rise * 1.1f, r * 0.7f);
            d.paint(fx.cr, fx.cg, fx.cb, 0.8f * alpha);
            d.mesh(SpellMeshes.SPIKES);
        }

        // Ground circle + glow disc.
        POSE.set(BASE).translate(0.0f, 0.05f, 0.0f).rotateY(d.now * 0.03f).scale(r * 1.7f);
        d.paint(fx.r, fx.g, fx.b, 0.8f * alpha);
        d.mesh(AuraMeshes.GROUND_RING);
        POSE.set(BASE).translate(0.0f, 0.04f, 0.0f).scale(r * 1.9f);
        d.paint(fx.r, fx.g, fx.b, 0.35f * alpha);
        d.mesh(AuraMeshes.GLOW_DISC);

        // Rising energy rings (skip reduced).
        if (!d.reduced()) {
            for (int i = 0; i < 4; i++) {
                // Four rings spaced a quarter of the height apart climb and wrap, fading as they
                // rise.
                float offset = (d.now * 0.04f + i * 0.25f) % 1.0f;
                POSE.set(BASE).translate(0.0f, offset * height, 0.0f).rotateY(d.now * 0.2f * (i % 2 == 0 ? 1 : -1))
                        .scale(r * (1.2f + 0.4f * offset));
                d.paint(fx.cr, fx.cg, fx.cb, 0.7f * alpha * (1.0f - offset));
                d.mesh(AuraMeshes.THIN_RING);
            }
        }
    }

    // ===== FX_SHELL: barrier / dome / AoE ring =========================================

    private static void shell(Fx fx, float t, Draw d) {
        float alpha = fade(t, 0.08f, 0.3f);
        // Grows from 40% to full radius by t = 0.15, then breathes by ±2.5%.
        float r = fx.radius * (0.4f + 0.6f * ease(Math.min(1.0f, t / 0.15f)))
                * (1.0f + 0.025f * Mth.sin(d.now * 0.35f));
        boolean dome = (fx.flags & FLAG_DOME) != 0;

        d.begin(fx.x, fx.y, fx.z);

        // Outer energy shell + counter-rotating inner shell.
        POSE.set(BASE).rotateY(d.now * 0.02f).scale(r);
        d.paint(fx.r, fx.g, fx.b, (dome ? 0.34f : 0.30f) * alpha);
        if (dome) d.mesh(SpellMeshes.DOME); else d.mesh(SpellMeshes.SHELL);
        POSE.set(BASE).rotateY(-d.now * 0.03f).scale(r * 0.97f);
        d.paint(fx.cr, fx.cg, fx.cb, 0.12f * alpha);
        if (dome) d.mesh(SpellMeshes.DOME); else d.mesh(SpellMeshes.SHELL);

        // Base band ring.
        POSE.set(BASE).translate(0.0f, 0.05f, 0.0f).rotateY(d.now * 0.05f).scale(r);
        d.paint(fx.r, fx.g, fx.b, 0.8f * alpha);
        d.mesh(AuraMeshes.BAND);

        if (!d.reduced()) {
            // Counter-rotating rune ring on the ground.
            POSE.set(BASE).translate(0.0f, 0.05f, 0.0f).rotateY(-d.now * 0.08f).scale(r * 0.93f);
            d.paint(fx.cr, fx.cg, fx.cb, 0.7f * alpha);
            d.mesh(AuraMeshes.RUNES);

            // Three vertical rings at different angles.
            for (int i = 0; i < 3; i++) {
                POSE.set(BASE).rotateY(i * 1.047f + d.now * 0.02f).rotateX(DEG_TO_RAD * 90.0f)
                        .rotateZ(d.now * 0.03f * (i + 1)).scale(r);
                d.paint(fx.r, fx.g, fx.b, 0.5f * alpha);
                d.mesh(AuraMeshes.THIN_RING);
            }
        }
    }

    // ===== FX_VORTEX: black hole =======================================================

    private static void vortex(Fx fx, float t, Draw d) {
        float alpha = fade(t, 0.1f, 0.2f);
        // Uses the payload's radius and size as given, with no grow-in.
        float r = fx.radius, height = fx.size;

        d.begin(fx.x, fx.y, fx.z);

        // Dual counter-rotating vortex columns.
        POSE.set(BASE).rotateY(-d.now * 0.22f + fx.seed).scale(r, height, r);
        d.paint(fx.r, fx.g, fx.b, 0.85f * alpha);
        d.mesh(AuraMeshes.VORTEX);
        POSE.set(BASE).rotateY(-d.now * 0.31f + fx.seed + 1.0f).scale(r * 0.72f, height * 0.9f, r * 0.72f);
        d.paint(fx.cr, fx.cg, fx.cb, 0.8f * alpha);
        d.mesh(AuraMeshes.VORTEX);
        // Centre core (BEAM reads as a tube through the vortex).
        POSE.set(BASE).rotateY(d.now * 0.18f).scale(r * 0.4f, height, r * 0.4f);
        d.paint(fx.r, fx.g, fx.b, 0.35f * alpha);
        d.mesh(SpellMeshes.BEAM);

        // Foot: ground ring + glow disc.
        POSE.set(BASE).translate(0.0f, 0.05f, 0.0f).rotateY(d.now * 0.05f).scale(r * 1.15f);
        d.paint(fx.r, fx.g, fx.b, 0.85f * alpha);
        d.mesh(AuraMeshes.GROUND_RING);
        POSE.set(BASE).translate(0.0f, 0.04f, 0.0f).scale(r * 1.3f);
        d.paint(fx.r, fx.g, fx.b, 0.3f * alpha);
        d.mesh(AuraMeshes.GLOW_DISC);

        if (!d.reduced()) {
            // Rune ring + mid-height ring.
            POSE.set(BASE).translate(0.0f, 0.06f, 0.0f).rotateY(-d.now * 0.1f).scale(r * 0.8f);
            d.paint(fx.cr, fx.cg, fx.cb, 0.8f * alpha);
            d.mesh(AuraMeshes.RUNE_RING);
            POSE.set(BASE).translate(0.0f, height * 0.55f, 0.0f).rotateY(d.now * 0.1f).scale(r * 0.55f);
            d.paint(fx.cr, fx.cg, fx.cb, 0.55f * alpha);
            d.mesh(AuraMeshes.THIN_RING);
        }
    }

    // ===== FX_CONE: breath / blast =====================================================

    private static void cone(Fx fx, float t, Draw d) {
        float extend = ease(Math.min(1.0f, t / 0.3f));
        float alpha = fade(t, 0.05f, 0.5f);
        float len = fx.length * extend;
        float r = fx.radius * extend;
        if (len < 0.05f) return;

        // Anchored at the far end, opening back toward the caster.
        d.begin(fx.x + fx.dx * len, fx.y + fx.dy * len, fx.z + fx.dz * len);
        d.aim(-fx.dx, -fx.dy, -fx.dz);

        // Outer and inner cones.
        POSE.rotateY(d.now * 0.12f).scale(r, len, r);
        d.paint(fx.r, fx.g, fx.b, 0.6f * alpha);
        d.mesh(SpellMeshes.CONE);
        d.aim(-fx.dx, -fx.dy, -fx.dz);
        POSE.rotateY(-d.now * 0.2f).scale(r * 0.62f, len * 0.96f, r * 0.62f);
        d.paint(fx.cr, fx.cg, fx.cb, 0.7f * alpha);
        d.mesh(SpellMeshes.CONE);

        // Swirling energy licks along the axis — 3 tongues, 1 under reduce.
        for (int i = 0, n = d.reduced() ? 1 : 3; i < n; i++) {
            d.aim(-fx.dx, -fx.dy, -fx.dz);
            POSE.rotateY(d.now * 0.09f * (i + 1) + i * 2.1f).scale(r * 0.8f, len * (0.8f + 0.1f * i), r * 0.8f);
            d.paint(fx.r, fx.g, fx.b, 0.45f * alpha);
            d.mesh(SpellMeshes.TAIL);
        }

        // Caster flare.
        d.begin(fx.x, fx.y, fx.z);
        d.glow(Math.max(1.2f, r * 0.5f), fx.cr, fx.cg, fx.cb, 0.6f * alpha);
    }

    // ===== FX_WAVE: wave that sweeps forward ===========================================

    private static void wave(Fx fx, float t, Draw d) {
        float alpha = fade(t, 0.08f, 0.22f);
        // rotateY(atan2(dx, dz)) turns the mesh's +Z onto the horizontal flight direction. The
        // vertical part of the direction is ignored.
        float yaw = (float) Math.atan2(fx.dx, fx.dz);
        float width = Math.max(1.0f, fx.radius);
        // The arc height is capped at 4.5. For example, width 10 gives arc min(4.5, 3.8) = 3.8 and
        // depth 2.7.
        float arc = Math.min(4.5f, 0.8f + width * 0.3f);
        float depth = 0.9f + width * 0.18f;

        // 3 echo arcs trailing the leading edge (1 under reduce).
        for (int i = 0, n = d.reduced() ? 1 : 3; i < n; i++) {
            // Each echo lags 0.05 behind the leading edge along the start-to-end path, clamped at
            // the start.
            float p = Mth.clamp(t - i * 0.05f, 0.0f, 1.0f);
            d.begin(fx.x + (fx.x2 - fx.x) * p, fx.y + (fx.y2 - fx.y) * p,
                    fx.z + (fx.z2 - fx.z) * p);
            float echoScale = 1.0f - 0.2f * i;
            POSE.set(BASE).rotateY(yaw).scale(width, arc * echoScale, depth);
            d.paint(fx.r, fx.g, fx.b, (0.7f - 0.2f * i) * alpha);
            d.mesh(SpellMeshes.DOME);
            POSE.set(BASE).rotateY(yaw).scale(width * 0.9f, arc * 0.7f * echoScale, depth * 0.75f);
            d.paint(fx.cr, fx.cg, fx.cb, (0.8f - 0.25f * i) * alpha);
            d.mesh(SpellMeshes.DOME);
            if (i == 0) {
                POSE.set(BASE).translate(0.0f, 0.06f, 0.0f).rotateY(yaw).scale(width * 1.1f, 1.0f, depth * 1.2f);
                d.paint(fx.r, fx.g, fx.b, 0.5f * alpha);
                d.mesh(AuraMeshes.GLOW_DISC);
            }
        }
    }

    // ===== FX_BOLT: lightning strike ===================================================

    private static void bolt(Fx fx, float t, Draw d) {
        // Flickering flash, then fast fade.
        float flicker = Mth.sin(d.now * 2.9f + fx.seed * 40.0f) > -0.35f ? 1.0f : 0.3f;
        // The 1 - t² curve holds the flash bright early and drops fast near the end.
        float alpha = (1.0f - t * t) * flicker;
        float height = fx.size;
        float width = 1.2f + 0.12f * fx.tier;

        d.begin(fx.x, fx.y, fx.z); // base = strike point

        // Wide dim sheath.
        POSE.set(BASE).rotateY(fx.seed * 40.0f).scale(width * 1.6f, height, width * 1.6f);
        d.paint(fx.r, fx.g, fx.b, 0.35f * alpha);
        d.mesh(SpellMeshes.BEAM);
        // Zigzag strokes in colour and core.
        POSE.set(BASE).rotateY(fx.seed * 40.0f).scale(width, height, width);
        d.paint(fx.r, fx.g, fx.b, 0.85f * alpha);
        d.mesh(SpellMeshes.BOLT);
        POSE.set(BASE).rotateY(fx.seed * 40.0f + 1.2f).scale(width * 0.9f, height * 0.8f, width * 0.9f);
        d.paint(fx.cr, fx.cg, fx.cb, alpha);
        d.mesh(SpellMeshes.BOLT_B);
        POSE.set(BASE).rotateY(fx.seed * 40.0f).scale(width, height, width);
        d.paint(fx.cr, fx.cg, fx.cb, alpha);
        d.mesh(SpellMeshes.BOLT);

        // Strike flash: ground glow disc.
        POSE.set(BASE).translate(0.0f, 0.06f, 0.0f).scale(2.6f + 0.3f * fx.tier);
        d.paint(fx.cr, fx.cg, fx.cb, 0.6f * alpha);
        d.mesh(AuraMeshes.GLOW_DISC);
    }
}
