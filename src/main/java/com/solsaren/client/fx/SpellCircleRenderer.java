/*
 * Client-side renderer for the circle and particle effects of spell casts. add turns each network
 * payload into a Cast record, with clamped timings, colours and per-spot positions, and keeps it
 * in a capped list. onRenderLevelStage then draws every live cast once per frame at the
 * after-translucent-blocks stage and drops casts once their age reaches their total lifetime. Each
 * frame first stores the camera, matrices, shader and config in static fields, then hands each
 * cast to a routine chosen by its kind. Those routines share the instance timeline, which fills
 * static phase fields for each wave and beam, and a per-tick particle budget (spawnTick and
 * mayEmit). The placement helpers overwrite shared scratch matrices, so each draw must directly
 * follow its own placement, and none of this static state is synchronized.
 */
package com.solsaren.client.fx;

import com.solsaren.client.anim.CastGestures;
import com.solsaren.config.ManaConfig;
import com.solsaren.network.SpellCircleFxPayload;
import com.solsaren.spell.CastSpread;
import com.solsaren.spell.Heat;
import com.solsaren.spell.Sigil;
import com.solsaren.spell.SpellEffects;
import com.solsaren.spell.SpellTimelines;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Renders the client-only magic-circle FX for spell casts.
 */
public final class SpellCircleRenderer {

    /** Active visual cap. Oldest is evicted, not newest ignored. */
    public static final int MAX_CASTS = 32;
    /** Maximum instances drawn in a frame after the spell-specific caps. */
    public static final int MAX_INSTANCES_DRAWN = 48;
    /** Maximum particle-spawning instances per cast per tick. */
    private static final int MAX_PARTICLE_INSTANCES = 12;

    /**
     * Pi over 180. It converts degrees to radians for entity yaw and pitch, the wave fan angles
     * and the per-layer rotation in drawLayers.
     */
    private static final float DEG_TO_RAD = 0.017453292F;
    /** Distance in front of the caster for front-facing circles. */
    private static final float FRONT_DISTANCE = 1.7F;
    /** Minimum visible duration for very short (spam-cast) spells. */
    private static final int MIN_SHOW_TICKS = 18;
    /** How long a circle takes to contract into the caster at launch (ticks). */
    private static final float CLOSE_TICKS = 4.0F;
    /** Maximum spots shown per wave. */
    private static final int MAX_SHOWN = 8;

    /**
     * One queued visual, built by add and read by every per-kind routine. Timing fields are tick
     * counts from the cast's birth, and the per-beam arrays all hold beams entries (two or three
     * per entry when packed).
     */
    static final class Cast {
        /**
         * Chooses the per-kind routine in onRenderLevelStage. It is clamped into the enum's range
         * when the payload is read.
         */
        Sigil.Kind kind;
        /**
         * Placement mode: 2 lays the caster circle flat at the feet in placeCaster, and generic
         * treats 0 as a front-facing circle for stacking.
         */
        int mode;
        /**
         * Looked up in the client level every frame. While the entity is not loaded, routines that
         * need placeCaster draw nothing.
         */
        int entityId;
        /**
         * Base colour channels in 0..1, unpacked from the payload's 0xRRGGBB value.
         */
        float r;
        float g;
        float b;
        /**
         * Passed to CircleDesigns to choose the circle layers. Its parity also sets the spin
         * direction.
         */
        int variant;
        /**
         * Number of stacked circles drawn by drawCircle, from 1 to 3.
         */
        int stack;
        /**
         * Base circle radius factor in 0.5..12. Callers that want a radius in blocks pass growth =
         * radius / scale, which cancels it out.
         */
        float scale;
        /**
         * When false, tx/ty/tz are not used by nova for its arc, the target circle or the crater,
         * nor by generic for its ground circles.
         */
        boolean hasTarget;
        double tx;
        double ty;
        double tz;
        /**
         * Feeds the CastSpread and SpellEffects helpers, so the same payload gives the same
         * scatter, sizes and angles on every client.
         */
        long seed;
        /**
         * Phase lengths in ticks, each clamped to 0..400. They run in this order: summon, then
         * manifest (together the wind-up), travel until the hit, impact, then aftermath.
         */
        int summon;
        int manifest;
        int travel;
        int impact;
        int aftermath;
        /**
         * Instance count per wave, 1..24. Routines show at most 8, 5 or 24 of them, depending on
         * the kind.
         */
        int beams;
        /**
         * Extra waves after the first (0..8). Each adds a retrigger spike in presence and a later
         * instance in instance.
         */
        int echoes;
        float radius;
        int tier;
        /**
         * Level game time when the packet arrived. age is measured from here.
         */
        long born;
        /**
         * Visible lifetime in ticks, never below MIN_SHOW_TICKS. The cast is removed once its age
         * reaches it.
         */
        int total;
        DustParticleOptions dust;
        /**
         * The last game tick in which the particle budget was reset. The MIN_VALUE start makes the
         * first spawnTick call see a new tick.
         */
        long particleTick = Long.MIN_VALUE;
        /**
         * Particle-spawn permissions used so far in particleTick, capped at MAX_PARTICLE_INSTANCES
         * by mayEmit.
         */
        int particleInstances;
        /** Per-instance ground positions, packed [x,z] per beam. */
        double[] spots;
        /** Per-instance ground Y, aligned with {@link #spots}. */
        double[] grounds;
        /** Per-instance size factor. */
        float[] sizes;
        /** Per-instance launch data: METEOR origins packed [x,y,z], STRIKE top offsets packed [x,z]. */
        double[] starts;
        /** Heat-hue core color, derived once at cast time. */
        float cr;
        float cg;
        float cb;
        /** Derived timeline marks (see SpellTimelines for the formulas). */
        int openStagger;
        int openTicks;
        /**
         * Ticks between the launches of successive waves. It is used both by instance and by the
         * retrigger spikes in presence.
         */
        int waveInterval;

        /**
         * Tick at which travel ends, counted from birth. For example, summon 10, manifest 6 and
         * travel 8 give 24.
         */
        int impactTick() {
            return summon + manifest + travel;
        }

        /**
         * Tick at which the first wave's launch phase begins (before the per-beam launch offset).
         */
        int windUp() {
            return summon + manifest;
        }

        /** Clamped lookup: indices past the last beam reuse the last one. */
        double spotX(int beam) {
            // With beams 3, beam 5 reads index min(5, 2) * 2 = 4, the last spot's x. This lets
            // callers loop past the array without a bounds check.
            return spots[Math.min(beam, beams - 1) * 2];
        }

        double spotZ(int beam) {
            return spots[Math.min(beam, beams - 1) * 2 + 1];
        }

        double groundY(int beam) {
            return grounds[Math.min(beam, beams - 1)];
        }

        float sizeOf(int beam) {
            return sizes[Math.min(beam, beams - 1)];
        }
    }

    /**
     * Casts in arrival order. Index 0 is the oldest, which add evicts first at the cap.
     */
    private static final List<Cast> ACTIVE = new ArrayList<>();

    /**
     * Scratch matrices and vectors reused by every draw to avoid allocation. POSE is the matrix
     * handed to mesh draws, BASE the camera-relative anchor set by begin, ORIGIN a saved facing,
     * and STACKED a stacked-circle pose.
     */
    private static final Matrix4f POSE = new Matrix4f();
    private static final Matrix4f ORIGIN = new Matrix4f();
    private static final Matrix4f STACKED = new Matrix4f();
    private static final Matrix4f BASE = new Matrix4f();
    private static final Quaternionf ALIGN = new Quaternionf();
    private static final Quaternionf SPIN = new Quaternionf();
    private static final Vector3f DIRECTION = new Vector3f();
    private static final Vector3f SIDE = new Vector3f();
    private static final Vector3f UPWARD = new Vector3f();
    /**
     * World up axis. aim and placeFront rotate it onto a direction, and ring and cone cross it
     * with the look vector.
     */
    private static final Vector3f UP = new Vector3f(0.0F, 1.0F, 0.0F);

    /**
     * Per-frame state written at the start of onRenderLevelStage and read by every helper. It is
     * only valid during that call.
     */
    private static Camera camera;
    private static Vec3 cameraPos = Vec3.ZERO;
    private static Matrix4f frameModelView;
    private static Matrix4f frameProjection;
    private static ShaderInstance frameShader;
    private static float frameNow;
    private static float frameBrightness;
    private static boolean frameReduced;
    private static Minecraft frameMinecraft;

    /** Caster placement, filled by {@link #placeCaster}. */
    private static double frontX;
    /**
     * The caster position is interpolated by the partial tick. The front point lies FRONT_DISTANCE
     * along the unit look vector from the eye, lowered 0.1.
     */
    private static double frontY;
    private static double frontZ;
    private static float lookX;
    private static float lookY;
    private static float lookZ;
    private static double eyeX;
    private static double eyeY;
    private static double eyeZ;
    private static double casterX;
    private static double casterY;
    private static double casterZ;

    private SpellCircleRenderer() {}

    /** Queue a visual for a cast packet. */
    public static void add(SpellCircleFxPayload payload) {
        // Packets that arrive while no level is loaded are dropped.
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return;
        }

        Sigil.Kind[] values = Sigil.Kind.values();
        // An out-of-range kind index is clamped to the first or last enum entry instead of
        // throwing.
        Sigil.Kind kind = values[Mth.clamp(payload.kind(), 0, values.length - 1)];
        // A payload total of 10 becomes 18, so short casts stay visible long enough to read.
        int total = Math.max(MIN_SHOW_TICKS, payload.total());
        // The caster's gesture plays before the world-FX check, so animations still run when
        // circle effects are switched off.
        CastGestures.play(payload.entityId(), kind, total);
        if (ManaConfig.CLIENT.worldFx.get() == ManaConfig.WorldFxLevel.OFF) {
            return;
        }
        // Evicting index 0 keeps the list at MAX_CASTS while always accepting the newest cast.
        if (ACTIVE.size() >= MAX_CASTS) {
            ACTIVE.remove(0);
        }

        Cast cast = new Cast();
        cast.kind = kind;
        cast.mode = payload.mode();
        cast.entityId = payload.entityId();
        // For colour 0xFF8040: r = 255/255 = 1.0, g = 128/255 ≈ 0.502, b = 64/255 ≈ 0.251.
        cast.r = ((payload.color() >> 16) & 0xFF) / 255.0F;
        cast.g = ((payload.color() >> 8) & 0xFF) / 255.0F;
        cast.b = (payload.color() & 0xFF) / 255.0F;
        // Negative variants become 0. Larger values are passed on unclamped to CircleDesigns.
        cast.variant = Math.max(0, payload.variant());
        cast.stack = Mth.clamp(payload.stack(), 1, 3);
        cast.scale = Mth.clamp(payload.scale(), 0.5F, 12.0F);
        cast.hasTarget = payload.hasTarget();
        cast.tx = payload.x();
        cast.ty = payload.y();
        cast.tz = payload.z();
        cast.seed = payload.seed();
        // Each phase is clamped to 0..400 ticks, so the timeline arithmetic in instance stays
        // bounded.
        cast.summon = Mth.clamp(payload.summon(), 0, 400);
        cast.manifest = Mth.clamp(payload.manifest(), 0, 400);
        cast.travel = Mth.clamp(payload.travel(), 0, 400);
        cast.impact = Mth.clamp(payload.impact(), 0, 400);
        cast.aftermath = Mth.clamp(payload.aftermath(), 0, 400);
        // At least one beam is required, because the spot lookups index beams - 1.
        cast.beams = Mth.clamp(payload.beams(), 1, 24);
        cast.echoes = Mth.clamp(payload.echoes(), 0, 8);
        cast.radius = Mth.clamp(payload.radius(), 0.0F, 40.0F);
        cast.tier = Mth.clamp(payload.tier(), 1, 10);
        // Birth time in level game ticks. It is compared with the same clock each frame to get the
        // age.
        cast.born = minecraft.level.getGameTime();
        cast.total = total;

        // The core colour is computed once here from the payload colour and the tier, then
        // unpacked the same way as the base colour.
        int heat = Heat.core(payload.color(), Heat.of(cast.tier));
        cast.cr = ((heat >> 16) & 0xFF) / 255.0F;
        cast.cg = ((heat >> 8) & 0xFF) / 255.0F;
        cast.cb = (heat & 0xFF) / 255.0F;
        // Dust particle size grows with tier: tier 1 gives 1.08, tier 10 gives 1.8.
        cast.dust = new DustParticleOptions(new Vector3f(cast.r, cast.g, cast.b), 1.0F + 0.08F * cast.tier);
        cast.openStagger = SpellTimelines.openStagger(cast.beams);
        // The first wave's open phase is the summon time minus an extra allowance for many beams,
        // but never shorter than one tick.
        cast.openTicks = Math.max(1, cast.summon - SpellTimelines.extraSummon(cast.beams));
        cast.waveInterval = SpellTimelines.waveInterval(cast.beams, cast.echoes);

        // Deterministic scatter of the extra spots around the target.
        double spread = switch (kind) {
            // METEOR spots spread widest (4.0) and PILLAR next (2.5). All other kinds use 2.0 as
            // the scatter spread.
            case METEOR -> 4.0;
            case PILLAR -> 2.5;
            default -> 2.0;
        };
        // The offsets are packed [x, z] per beam and are added to the target's x and z to make
        // each spot.
        double[] offsets = CastSpread.scatter(cast.seed, cast.beams, spread);
        cast.spots = new double[cast.beams * 2];
        cast.grounds = new double[cast.beams];
        cast.sizes = new float[cast.beams];
        for (int i = 0; i < cast.beams; i++) {
            cast.spots[i * 2] = cast.tx + offsets[i * 2];
            cast.spots[i * 2 + 1] = cast.tz + offsets[i * 2 + 1];
            // Spot 0 uses the target's own Y. The others take the terrain height at their column,
            // limited by landingY.
            cast.grounds[i] = i == 0 ? cast.ty : landingY(minecraft, cast, cast.spots[i * 2], cast.spots[i * 2 + 1]);
            // Per-beam size factor, read through sizeOf to scale each spot's circle.
            cast.sizes[i] = CastSpread.sizeScale(cast.seed, i);
        }

        // Per-meteor launch points in the sky above each spot, tilted toward the caster's side.
        if (kind == Sigil.Kind.METEOR) {
            // If the caster is not loaded on this client, the camera's position stands in for it
            // when aiming the launch points.
            Entity caster = minecraft.level.getEntity(cast.entityId);
            double casterX = caster != null ? caster.getX() : minecraft.gameRenderer.getMainCamera().getPosition().x;
            double casterZ = caster != null ? caster.getZ() : minecraft.gameRenderer.getMainCamera().getPosition().z;
            cast.starts = new double[cast.beams * 3];
            for (int i = 0; i < cast.beams; i++) {
                double sx = cast.spots[i * 2];
                double sz = cast.spots[i * 2 + 1];
                // The launch distance is 60% of the caster-to-spot distance, kept within 8..22. A
                // caster 20 blocks away gives 12, and one 5 blocks away gives 8.
                float off = Mth.clamp((float) Math.hypot(casterX - sx, casterZ - sz) * 0.6F, 8.0F, 22.0F);
                // The direction from the spot toward the caster, turned by a seeded per-beam
                // bearing.
                double bearing = Math.atan2(casterZ - sz, casterX - sx)
                        + Math.toRadians(CastSpread.bearingDegrees(cast.seed, i));
                double tilt = Math.toRadians(CastSpread.tiltDegrees(cast.seed, i));
                // Spherical placement: off * cos(tilt) above the spot's ground and off * sin(tilt)
                // out along the bearing. A tilt of 0 puts the start straight above the spot.
                cast.starts[i * 3] = sx + Math.cos(bearing) * off * Math.sin(tilt);
                cast.starts[i * 3 + 1] = cast.grounds[i] + off * Math.cos(tilt);
                cast.starts[i * 3 + 2] = sz + Math.sin(bearing) * off * Math.sin(tilt);
            }
        }

        // Per-strike horizontal offset of the bolt's top.
        if (kind == Sigil.Kind.STRIKE) {
            cast.starts = new double[cast.beams * 2];
            for (int i = 0; i < cast.beams; i++) {
                // The lean height 7 + tier * 0.4 matches strike's skyY, so tan(angle) times it
                // gives a horizontal top offset that tilts the bolt by that angle from vertical.
                // Tier 5 gives a height of 9.
                double lean = Math.tan(Math.toRadians(CastSpread.leanDegrees(cast.seed, i))) * (7.0 + cast.tier * 0.4);
                double bearing = Math.toRadians(CastSpread.leanBearingDegrees(cast.seed, i));
                cast.starts[i * 2] = Math.cos(bearing) * lean;
                cast.starts[i * 2 + 1] = Math.sin(bearing) * lean;
            }
        }

        // The Cast is fully built before it joins the list, so renderers never see missing
        // per-beam arrays.
        ACTIVE.add(cast);
    }

    /** Drop all active casts. */
    public static void clear() {
        ACTIVE.clear();
    }

    /** Active cast count. */
    public static int activeCount() {
        return ACTIVE.size();
    }

    /** Drop visuals when leaving the world, so none persist into the menu. */
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Leaving the world clears the list, so casts born on another level's clock don't linger.
        ACTIVE.clear();
    }

    /**
     * Per-frame entry point. It filters the stage, sets GL state once for all casts, advances and
     * culls casts by age, dispatches them by kind, then restores GL state.
     */
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // Only the after-translucent-blocks stage draws. Every other stage of the frame returns
        // here.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }
        if (ACTIVE.isEmpty()) {
            return;
        }

        ManaConfig.WorldFxLevel worldFx = ManaConfig.CLIENT.worldFx.get();
        Minecraft minecraft = Minecraft.getInstance();
        ShaderInstance shader = GameRenderer.getPositionColorShader();
        // Switching FX off, losing the level or lacking the shader drops every queued cast rather
        // than keeping it for later.
        if (worldFx == ManaConfig.WorldFxLevel.OFF || minecraft.level == null || shader == null) {
            ACTIVE.clear();
            return;
        }
        boolean reduced = worldFx == ManaConfig.WorldFxLevel.REDUCED;

        // The fraction of the current tick, used to interpolate caster positions and make the age
        // continuous between ticks.
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(true);
        long gameTime = minecraft.level.getGameTime();

        // Colour blending is additive (SRC_ALPHA, ONE), so overlapping glows brighten. Depth
        // testing stays on so terrain hides effects, depth writes are off so effects don't hide
        // one another, and culling is off so flat meshes show from both sides.
        RenderSystem.enableBlend();
        RenderSystem.blendFuncSeparate(
                GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE,
                GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();

        // Cached into statics so the placement and drawing helpers need no parameters for camera,
        // matrices, shader or config.
        camera = event.getCamera();
        cameraPos = camera.getPosition();
        frameModelView = event.getModelViewMatrix();
        frameProjection = event.getProjectionMatrix();
        frameShader = shader;
        frameBrightness = ManaConfig.CLIENT.auraBrightness.get().floatValue();
        frameReduced = reduced;
        frameMinecraft = minecraft;

        // Iterating from the end lets expired casts be removed in place without skipping the next
        // element.
        for (int i = ACTIVE.size() - 1; i >= 0; i--) {
            Cast cast = ACTIVE.get(i);
            // For example, born at tick 1000, drawn at tick 1012 with partial 0.25, the age is
            // 12.25.
            float age = (gameTime - cast.born) + partial;
            if (age >= cast.total) {
                ACTIVE.remove(i);
                continue;
            }
            // A cast whose birth tick is later than the current game time waits here instead of
            // drawing.
            if (age < 0.0F) {
                continue;
            }
            // Spin and pulse clock for this cast runs from its birth, so it keeps full precision.
            frameNow = age;

            // On the first frame of each new game tick the cast's particle allowance is reset.
            // This must run before the kind routine calls mayEmit.
            if (spawnTick(cast)) {
                cast.particleInstances = 0;
            }

            // BEAM with more than one beam falls through to the BARRAGE ring. Any kind not listed
            // gets the generic envelope.
            switch (cast.kind) {
                case METEOR -> meteor(cast, age);
                case PILLAR -> pillar(cast, age);
                case STRIKE -> strike(cast, age);
                case BEAM -> beam(cast, age, partial);
                case BARRAGE -> ring(cast, age, partial);
                case NOVA -> nova(cast, age, partial);
                case WAVE -> wave(cast, age, partial);
                case CONE -> cone(cast, age, partial);
                case VORTEX -> vortex(cast, age);
                case RAIN -> rain(cast, age);
                case CURSE -> curse(cast, age);
                case SANCTUARY -> sanctuary(cast, age, partial);
                case DASH -> dash(cast, age, partial);
                case BLINK -> blink(cast, age, partial);
                case WARD -> ward(cast, age, partial);
                case RESTORE -> restore(cast, age, partial);
                case BUFF -> buff(cast, age, partial);
                default -> generic(cast, age, partial);
            }
        }

        // Resets the shader colour to white and the blend, depth and cull state, so later
        // rendering is not tinted or left additive.
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
    }

    // === Particle budget ===

    private static boolean mayEmit(Cast cast) {
        // Allows at most MAX_PARTICLE_INSTANCES spawns per cast per game tick, whatever the frame
        // rate. The counter is shared by all frames within the tick, and it only advances when the
        // tick matches, because of short-circuit evaluation.
        return frameMinecraft.level != null
                && frameMinecraft.level.getGameTime() == cast.particleTick
                && cast.particleInstances++ < MAX_PARTICLE_INSTANCES;
    }

    /**
     * Generic life envelope for kinds without a dedicated visual.
     */
    private static void generic(Cast cast, float age, float partial) {
        // presence gives the fade-in, hold, fade-out and echo spikes, and growth the opening size,
        // both as functions of the cast's age.
        float brightness = presence(cast, age) * frameBrightness;
        float grow = growth(age);
        if (brightness > 0.0F && placeCaster(cast, partial)) {
            // placeCaster has already set POSE to the caster circle's facing, and mode 0 selects
            // front-style stacking.
            drawCircle(cast, brightness, grow, cast.mode == 0, false);
        }
        if (cast.hasTarget && brightness > 0.0F) {
            // The target circle is at least 1.5 blocks across. Dividing by cast.scale in the call
            // below makes the radius come out in blocks.
            float size = Math.max(1.5F, cast.radius);
            placeGround(cast.tx, cast.ty + 0.05, cast.tz);
            drawCircle(cast, brightness, grow * size / cast.scale, false, true);
            // Echo circles on the extra spots.
            for (int beam = 1; beam < cast.beams && beam < MAX_SHOWN; beam++) {
                placeGround(cast.spotX(beam), cast.groundY(beam) + 0.05, cast.spotZ(beam));
                drawLayers(ORIGIN.set(POSE), CircleDesigns.ECHO,
                        size * 0.5F * grow * cast.sizeOf(beam), frameNow * 0.8F, brightness * 0.7F, cast);
            }
        }
    }

    /**
     * Alpha envelope: it ramps in over CLOSE_TICKS, holds until holdEnd, fades linearly to zero at
     * total, and adds decaying spikes when each echo wave starts.
     */
    static float presence(Cast cast, float age) {
        float in = Mth.clamp(age / CLOSE_TICKS, 0.0F, 1.0F);
        // The hold lasts at least through the impact, and fading takes at least 6 ticks. With
        // impactTick 20, impact 4, aftermath 10 and total 40: max(24, 30) = 30, so it fades from
        // age 30 to 40.
        float holdEnd = Math.max(cast.impactTick() + cast.impact, cast.total - Math.max(6, cast.aftermath));
        // The max(1, ...) keeps the divisor positive when holdEnd reaches total.
        float out = age <= holdEnd ? 1.0F : Mth.clamp((cast.total - age) / Math.max(1.0F, cast.total - holdEnd), 0.0F, 1.0F);
        float retrigger = 0.0F;
        // Each echo k adds a spike starting at 0.5 at windUp + k * waveInterval that falls to 0
        // over 6 ticks. The largest active spike wins.
        for (int k = 1; k <= cast.echoes; k++) {
            float local = age - cast.windUp() - k * cast.waveInterval;
            if (local >= 0.0F && local < 6.0F) {
                retrigger = Math.max(retrigger, 0.5F * (1.0F - local / 6.0F));
            }
        }
        // Capped at 1 because the spike can push the sum past full opacity during the hold.
        return Math.min(1.0F, in * out + retrigger);
    }

    /**
     * Quadratic ease-out from 0.55 to 1 over CLOSE_TICKS. At age 2, t = 0.5 and 0.55 + 0.45 * 0.75
     * ≈ 0.89. From age 4 on it is 1.
     */
    static float growth(float age) {
        float t = Mth.clamp(age / CLOSE_TICKS, 0.0F, 1.0F);
        return 0.55F + 0.45F * (1.0F - (1.0F - t) * (1.0F - t));
    }

    // === METEOR: sky circle, falling rock, landing crater ===

    private static final float METEOR_PATH = 22.0F;
    private static final float METEOR_PATH_MIN = 8.0F;
    private static final float METEOR_PATH_SHARE = 0.6F;
    /** Upper bounds for the rock size and tail length. */
    private static final float ROCK_MAX = 2.6F;
    private static final float TAIL_MAX = 14.0F;
    /** Lightning strike column height above ground (blocks). */
    private static final float STRIKE_HEIGHT = 7.0F;
    /** Pillar shaft height above ground (blocks). */
    private static final float PILLAR_SHAFT = 9.0F;
    /** Rain cloud height above ground (blocks). */
    private static final float RAIN_CLOUD = 12.0F;

    /** Per-instance shared state, filled by {@link #instance}. */
    private static float iOpen;
    /**
     * Valid only right after instance returns true. The next instance call overwrites them, so
     * each instance's values must be used before the loop moves on.
     */
    private static float iCondense;
    private static float iFlight;
    private static boolean iLaunched;
    private static boolean iLanded;
    private static float iSinceLaunch;
    private static float iSinceHit;
    private static float iFade;
    private static float iClose;
    private static float iLaunch;

    /**
     * Instance life cycle: appear → condense → launch → hit → fade.
     * Fills the shared i* fields and returns false when the instance is not live.
     */
    private static boolean instance(Cast cast, int wave, int beam, float age) {
        // The launch is shifted per wave by waveInterval and per beam by a timeline offset. The
        // hit follows after travel, and the instance disappears after impact plus aftermath.
        float launch = cast.windUp() + wave * cast.waveInterval + SpellTimelines.launchOffset(cast.beams, beam);
        float hit = launch + cast.travel;
        float fadeEnd = hit + cast.impact + cast.aftermath;
        // Wave 0 beams open one after another, openStagger ticks apart. Later waves start one
        // interval before their own launch, plus one tick, and open in 3 ticks. With windUp 16,
        // waveInterval 12 and a launch offset of 0, wave 1 launches at 28 and starts at 17.
        float start = wave == 0 ? beam * cast.openStagger : launch - cast.waveInterval + 1.0F;
        float open = wave == 0 ? cast.openTicks : 3.0F;
        // Outside [start, fadeEnd) the i* fields are left untouched and the caller skips this
        // instance.
        if (age < start || age >= fadeEnd) {
            return false;
        }
        iLaunch = launch;
        // 0..1 over the open duration. In the wave-1 example, age 18.5 gives (18.5 - 17) / 3 =
        // 0.5.
        iOpen = Mth.clamp((age - start) / Math.max(1.0F, open), 0.0F, 1.0F);
        float condenseStart = start + open;
        // Condensing runs from the end of opening to launch. In the example it spans 20..28, so
        // age 24 gives 0.5.
        iCondense = age < condenseStart ? 0.0F : Mth.clamp(
                (age - condenseStart) / Math.max(1.0F, launch - condenseStart), 0.0F, 1.0F);
        iLaunched = age >= launch;
        iSinceLaunch = age - launch;
        // With zero travel, flight jumps from 0 to 1 at launch instead of dividing by zero.
        iFlight = cast.travel > 0 ? Mth.clamp(iSinceLaunch / cast.travel, 0.0F, 1.0F)
                : iLaunched ? 1.0F : 0.0F;
        iLanded = age >= hit;
        iSinceHit = age - hit;
        // Holds at 1 through impact, then falls linearly to 0 over aftermath. With aftermath 10 it
        // is 0.5 five ticks after the impact ends.
        iFade = iLanded
                ? Mth.clamp(1.0F - (iSinceHit - cast.impact) / Math.max(1.0F, cast.aftermath), 0.0F, 1.0F)
                : 1.0F;
        // 0..1 over the CLOSE_TICKS ticks after launch. Routines use it to grow or fade the circle
        // as it releases.
        iClose = iLaunched ? Mth.clamp(iSinceLaunch / CLOSE_TICKS, 0.0F, 1.0F) : 0.0F;
        return true;
    }

    /**
     * Each instance draws a sky circle at its launch point aimed down the fall path, a ground
     * warning circle, a rock that condenses and then falls with tongues of flame, and a crater
     * after landing.
     */
    private static void meteor(Cast cast, float age) {
        // The rock size is (1.1 + 0.3 * radius) scaled up by heat, capped at ROCK_MAX. A radius of
        // 3 gives 2.0 before the heat factor.
        float retain = Math.min(ROCK_MAX, (1.1F + cast.radius * 0.3F)
                * Math.max(1.0F, Heat.scale(cast.tier) * 0.6F));
        // The warning circle radius is at least 4 blocks and grows with the spell radius.
        float warn = Math.max(4.0F, cast.radius * 1.1F);
        // The beam cap comes first, then the per-frame instance cap across all waves.
        int shown = Math.min(cast.beams, MAX_SHOWN);
        int count = 0;
        for (int wave = 0; wave <= cast.echoes && count < MAX_INSTANCES_DRAWN; wave++) {
            for (int beam = 0; beam < shown && count < MAX_INSTANCES_DRAWN; beam++) {
                if (!instance(cast, wave, beam, age)) {
                    continue;
                }
                count++;
                double ex = cast.spotX(beam);
                double ez = cast.spotZ(beam);
                double gy = cast.groundY(beam);
                // Launch point precomputed in add for this beam, packed [x, y, z].
                double sx = cast.starts[beam * 3];
                double sy = cast.starts[beam * 3 + 1];
                double sz = cast.starts[beam * 3 + 2];
                // The fall vector ends 0.4 above the ground, so the rock stops just above the
                // crater.
                float dx = (float) (ex - sx);
                float dz = (float) (ez - sz);
                float dy = (float) (gy + 0.4 - sy);
                float total = Mth.sqrt(dx * dx + dy * dy + dz * dz);
                // A start point that coincides with the target would give a zero length. Forcing 1
                // avoids dividing by zero below.
                if (total < 0.001F) {
                    total = 1.0F;
                }
                dx /= total;
                dy /= total;
                dz /= total;

                // The circle is at most 45% of the fall length, so short falls get small circles.
                // In flight the sky circle's trim factor falls to zero once flight passes 0.625.
                float warnSize = Math.min(warn, total * 0.45F) * cast.sizeOf(beam);
                // The sky circle fades out early in the flight.
                float skyTrim = iFlight <= 0.0F ? 1.0F : Mth.clamp(1.0F - iFlight * 1.6F, 0.0F, 1.0F);
                // Non-primary spots are drawn at 80% of full brightness.
                float slantFactor = frameBrightness * iFade * (beam == 0 ? 1.0F : 0.8F);

                // Asked once per instance, so every live instance takes one slot of the tick's
                // budget, even if no particle ends up spawning.
                boolean emit = mayEmit(cast);

                float slantAlpha = slantFactor * ease(iOpen) * skyTrim;
                if (slantAlpha > 0.01F) {
                    // Sky circle at the launch point, facing along the fall path.
                    begin(sx, sy, sz);
                    aim(dx, dy, dz);
                    drawCircle(cast, slantAlpha, ease(iOpen) * warnSize / cast.scale, false, false);
                    // drawCircle overwrote POSE, so it is re-aimed from BASE before the echo ring
                    // is offset 0.6 along the fall axis.
                    aim(dx, dy, dz);
                    POSE.translate(0.0F, -0.6F, 0.0F);
                    drawLayers(ORIGIN.set(POSE), CircleDesigns.ECHO,
                            warnSize * 0.8F * ease(iOpen), -frameNow * 1.3F, slantAlpha * 0.6F, cast);
                }

                // Warning circle on the ground: pulses in flight, flares on landing.
                float ringPulse = iLanded ? 1.0F : 0.8F + 0.2F * Mth.sin(frameNow * (0.4F + 1.4F * iFlight));
                // On landing the ring swells to 2.2 times its size and shrinks back to 1 over the
                // impact ticks.
                float landStamp = iLanded ? 1.0F
                        + 1.2F * Mth.clamp(1.0F - iSinceHit / Math.max(1.0F, cast.impact), 0.0F, 1.0F) : 1.0F;
                placeGround(ex, gy + 0.05, ez);
                // Before landing, the ground flag adds the marker column. After landing the ring
                // dims slightly to 0.8 of its base.
                drawCircle(cast, slantFactor * ease(iOpen) * ringPulse * (iLanded ? 0.8F : 0.9F),
                        ease(iOpen) * warnSize / cast.scale * landStamp, false, !iLanded);

                if (iCondense > 0.0F && !iLanded) {
                    // The fall speeds up: flight 0.5 gives 0.25 * 0.7 = 0.175 of the path, and
                    // flight 1 reaches the end.
                    float eased = iFlight * iFlight * (0.4F + 0.6F * iFlight);
                    double x = sx + (ex - sx) * eased;
                    double y = sy + (gy + 0.4 - sy) * eased;
                    double z = sz + (ez - sz) * eased;
                    begin(x, y, z);
                    // Rock size is capped by its distance to the camera.
                    float beamFactor = Math.min(retain, Math.max(0.3F, beginDistance * 0.35F));
                    // The rock starts at 15% size and eases to full while condensing, with a 5%
                    // sine wobble.
                    float orb = beamFactor * (0.15F + 0.85F * ease(iCondense))
                            * (1.0F + 0.05F * Mth.sin(frameNow * 1.1F));
                    glow(orb * 2.4F, cast.r, cast.g, cast.b, 0.35F * slantFactor * iCondense);
                    glow(orb * 1.3F, cast.cr, cast.cg, cast.cb, 0.5F * slantFactor * iCondense);
                    if (iFlight > 0.0F) {
                        // The tail is at most TAIL_MAX long and stretches in over the first
                        // quarter of the flight.
                        float tailLength = Math.min(TAIL_MAX, orb * (4.0F + cast.tier * 0.6F))
                                * Math.min(1.0F, iFlight * 4.0F);
                        // Flame tongues trailing behind the rock, alternating spin direction.
                        int tongues = frameReduced ? 1 : 4;
                        for (int t = 0; t < tongues; t++) {
                            float side = t % 2 == 0 ? 1.0F : -1.0F;
                            aim(-dx, -dy, -dz);
                            // aim turned the mesh's Y axis backward along the fall, so the Y scale
                            // is the tail's length.
                            POSE.rotateY(frameNow * 0.05F * side + t * 0.9F)
                                    .scale(orb * (1.15F - 0.15F * t),
                                            tailLength * (1.0F - 0.12F * t), orb * (1.15F - 0.15F * t));
                            paint(cast.r, cast.g, cast.b,
                                    slantFactor * (0.75F - 0.1F * t));
                            SpellMeshes.TAIL.draw(POSE, frameProjection, frameShader);
                        }
                        // Bright core streak along the tail.
                        aim(-dx, -dy, -dz);
                        // Narrower and slightly longer than the tongues, drawn in the core colour.
                        POSE.scale(orb * 0.55F, tailLength * 1.05F, orb * 0.55F);
                        paint(cast.cr, cast.cg, cast.cb, slantFactor * 0.80F);
                        SpellMeshes.BEAM.draw(POSE, frameProjection, frameShader);
                    }
                    // Rock body: two rotating plasma layers and a shell.
                    POSE.set(BASE).rotateY(frameNow * 0.13F).rotateX(frameNow * 0.07F).scale(orb * 1.06F);
                    paint(cast.r, cast.g, cast.b, slantFactor * 0.85F * iCondense);
                    SpellMeshes.PLASMA.draw(POSE, frameProjection, frameShader);
                    POSE.set(BASE).rotateY(-frameNow * 0.19F).rotateZ(frameNow * 0.11F).scale(orb * 0.66F);
                    paint(cast.cr, cast.cg, cast.cb, slantFactor * 0.95F * iCondense);
                    SpellMeshes.PLASMA.draw(POSE, frameProjection, frameShader);
                    POSE.set(BASE).scale(orb * 1.4F);
                    paint(cast.r, cast.g, cast.b, slantFactor * 0.28F * iCondense);
                    SpellMeshes.SHELL.draw(POSE, frameProjection, frameShader);
                    // Only before the fall: three rings cycle inward from the warning circle's
                    // size down to the rock's size, growing brighter as they shrink.
                    if (iFlight <= 0.0F && !frameReduced) {
                        for (int r = 0; r < 3; r++) {
                            // Phases a third apart so the rings are evenly spaced within the 0..1
                            // cycle.
                            float t = (frameNow * 0.06F + r / 3.0F) % 1.0F;
                            aim(dx, dy, dz);
                            POSE.scale(warnSize * (1.0F - t) + orb * t);
                            paint(cast.cr, cast.cg, cast.cb, slantFactor * 0.5F * iCondense * t);
                            AuraMeshes.THIN_RING.draw(POSE, frameProjection, frameShader);
                        }
                    }

                    // Before launch, motes converge from the sky circle's rim. In flight, flame
                    // particles spawn around the rock.
                    if (emit) {
                        if (iFlight <= 0.0F) {
                            // Motes converging from the sky circle's rim.
                            for (int p = 0; p < (frameReduced ? 1 : 3); p++) {
                                // A random angle on the sky circle's rim. The velocity is 12% of
                                // the offset back toward the centre.
                                double a = frameMinecraft.level.random.nextDouble() * Math.PI * 2.0;
                                double ex2 = sx + Math.cos(a) * warnSize;
                                double ez2 = sz + Math.sin(a) * warnSize;
                                frameMinecraft.level.addParticle(cast.dust, ex2, sy, ez2,
                                        (sx - ex2) * 0.12, 0.0, (sz - ez2) * 0.12);
                            }
                        } else {
                            // Flame trail behind the falling rock.
                            frameMinecraft.level.addParticle(ParticleTypes.FLAME,
                                    x + (frameMinecraft.level.random.nextDouble() - 0.5) * orb,
                                    y, z + (frameMinecraft.level.random.nextDouble() - 0.5) * orb,
                                    -dx * 0.10, 0.08 - dy * 0.10, -dz * 0.10);
                        }
                    }
                }

                // After landing, the crater draws for each frame until the instance's fadeEnd.
                if (iLanded) {
                    crater(cast, ex, gy, ez, Math.max(2.0F, cast.radius * 1.6F),
                            Math.max(1.5F, cast.radius), emit);
                }
            }
        }
    }

    /** Impact shockwave rings plus a lingering ground glow. */
    private static void crater(Cast cast, double x, double y, double z, float maxRadius, float followRadius,
            boolean emit) {
        // Shockwave progress over impact + 4 ticks (at least 2). Impact 4 makes the rings finish 8
        // ticks after the hit.
        float p = Mth.clamp(iSinceHit / Math.max(2.0F, cast.impact + 4.0F), 0.0F, 1.0F);
        // placeGround sets POSE, and ORIGIN copies it so the second ring can restart from the same
        // pose.
        placeGround(x, y + 0.08, z);
        if (p < 1.0F) {
            // Both rings ease outward to their full sizes and fade linearly as they finish.
            POSE.set(ORIGIN.set(POSE)).scale(maxRadius * ease(p));
            paint(cast.cr, cast.cg, cast.cb, 0.9F * (1.0F - p) * frameBrightness);
            AuraMeshes.THIN_RING.draw(POSE, frameProjection, frameShader);
            POSE.set(ORIGIN).scale(maxRadius * 0.7F * ease(p));
            paint(cast.r, cast.g, cast.b, 0.7F * (1.0F - p) * frameBrightness);
            AuraMeshes.GROUND_RING.draw(POSE, frameProjection, frameShader);
        }
        // Squaring the fade makes the lingering disc die away faster than iFade near its end.
        float glow = iFade * iFade;
        placeGround(x, y + 0.06, z);
        POSE.scale(followRadius * (0.9F + 0.1F * Mth.sin(frameNow * 0.5F)));
        paint(cast.r, cast.g, cast.b, 0.45F * glow * frameBrightness);
        AuraMeshes.GLOW_DISC.draw(POSE, frameProjection, frameShader);
        // Dust and, unless reduced, smoke rise from a random point inside 80% of the glow radius,
        // at least 1 block out.
        if (emit && glow > 0.05F) {
            double angle = frameMinecraft.level.random.nextDouble() * Math.PI * 2.0;
            double radius = frameMinecraft.level.random.nextDouble() * Math.max(1.0, followRadius * 0.8);
            frameMinecraft.level.addParticle(cast.dust,
                    x + Math.cos(angle) * radius, y + 0.3, z + Math.sin(angle) * radius, 0.0,
                    0.05 + 0.03 * frameMinecraft.level.random.nextDouble(), 0.0);
            if (!frameReduced) {
                frameMinecraft.level.addParticle(ParticleTypes.SMOKE,
                        x + Math.cos(angle) * radius, y + 0.3, z + Math.sin(angle) * radius, 0.0, 0.04, 0.0);
            }
        }
    }

    /** Ground height at a spot, never more than 4 blocks below the target. */
    private static double landingY(Minecraft minecraft, Cast cast, double x, double z) {
        // Without a level the target height is used.
        if (minecraft.level == null) {
            return cast.ty;
        }
        // MOTION_BLOCKING gives the top of the block column at the floored x and z.
        int surface = minecraft.level.getHeight(Heightmap.Types.MOTION_BLOCKING,
                Mth.floor(x), Mth.floor(z));
        // Keeps steep drops shallow: a target at Y 64 over a column topping at 58 gives 60.
        return Math.max(surface, cast.ty - 4.0);
    }

    // === STRIKE: lightning bolt from a charge point in the sky ===

    private static void strike(Cast cast, float age) {
        // The circle at each strike spot has a radius of at least 2 blocks, one more than the
        // spell radius.
        float colR = Math.max(2.0F, cast.radius + 1.0F);
        int shown = Math.min(cast.beams, MAX_SHOWN);
        int count = 0;
        for (int wave = 0; wave <= cast.echoes && count < MAX_INSTANCES_DRAWN; wave++) {
            for (int beam = 0; beam < shown && count < MAX_INSTANCES_DRAWN; beam++) {
                if (!instance(cast, wave, beam, age)) {
                    continue;
                }
                count++;
                double ex = cast.spotX(beam);
                double ez = cast.spotZ(beam);
                double gy = cast.groundY(beam);
                // As with meteor, extra spots are 80% as bright as the primary one.
                float brightness = frameBrightness * iFade * (beam == 0 ? 1.0F : 0.8F);
                // Per-spot circle radius in blocks, reused for the charge rings and the landing
                // spark spread.
                float shown2 = colR * cast.sizeOf(beam);
                // The warning spot flares when the bolt lands.
                float stamp = iLanded ? 1.0F + 0.8F
                        * Mth.clamp(1.0F - iSinceHit / Math.max(1.0F, cast.impact), 0.0F, 1.0F) : 1.0F;
                boolean emit = mayEmit(cast);

                placeGround(ex, gy + 0.05, ez);
                // Scaled by 1.8 at the hit and shrinking back to 1 over the impact ticks (the
                // stamp computed just above).
                drawCircle(cast, brightness * ease(iOpen), ease(iOpen) * shown2 / cast.scale * stamp, false, false);
                // Bolt top: above the spot, offset by the per-strike lean.
                double skyY = gy + STRIKE_HEIGHT + cast.tier * 0.4F;
                // The lean offset precomputed in add moves the top away from the spot, so the bolt
                // tilts.
                double topX = ex + cast.starts[beam * 2];
                double topZ = ez + cast.starts[beam * 2 + 1];

                // From condensing until the hit, the charge orb and the growing bolt draw. Sparks
                // take over after landing.
                if (iCondense > 0.0F && !iLanded) {
                    // Charge point in the sky, then the bolt growing down to the ground.
                    float condenseEased = ease(iCondense);
                    // The orb grows with tier, eases from 20% to full while condensing and
                    // flickers by 10%.
                    float orbR = (0.25F + 0.1F * cast.tier)
                            * (0.2F + 0.8F * condenseEased) * (1.0F + 0.1F * Mth.sin(frameNow * 2.3F));
                    begin(topX, skyY, topZ);
                    glow(orbR * 4.0F, cast.r, cast.g, cast.b, 0.5F * brightness * iCondense);
                    glow(orbR * 2.0F, cast.cr, cast.cg, cast.cb, 0.8F * brightness * iCondense);
                    // Each mesh restarts from BASE because glow left POSE in its camera-facing
                    // pose.
                    POSE.set(BASE).rotateY(frameNow * 0.4F).rotateX(frameNow * 0.3F).scale(orbR);
                    paint(cast.cr, cast.cg, cast.cb, 0.9F * brightness * iCondense);
                    SpellMeshes.PLASMA.draw(POSE, frameProjection, frameShader);
                    if (!frameReduced) {
                        for (int r = 0; r < 3; r++) {
                            float t = (frameNow * 0.08F + r / 3.0F) % 1.0F;
                            // Rings alternate between horizontal and vertical (r % 2 picks a 0 or
                            // 90 degree tilt) and shrink from the circle's size into the orb.
                            POSE.set(BASE).rotateX(r % 2 * (float) (Math.PI / 2.0))
                                    .scale(shown2 * 0.8F * (1.0F - t) + orbR * t);
                            paint(cast.cr, cast.cg, cast.cb, 0.5F * brightness * iCondense * t);
                            AuraMeshes.THIN_RING.draw(POSE, frameProjection, frameShader);
                        }
                    }
                    if (iFlight > 0.0F) {
                        float dx = (float) (ex - topX);
                        float dy = (float) (gy - skyY);
                        float dz = (float) (ez - topZ);
                        // Straight-line length from the sky top to the ground spot. Dividing by it
                        // below makes the aim direction unit length.
                        float total = Mth.sqrt(dx * dx + dy * dy + dz * dz);
                        float travelK = ease(iFlight);
                        // The bolt extends from the top toward the ground as flight eases in,
                        // reaching the ground at flight 1.
                        float length = total * travelK;
                        begin(topX, skyY, topZ);
                        aim(dx / total, dy / total, dz / total);
                        POSE.scale(orbR * 1.4F, length, orbR * 1.4F);
                        paint(cast.r, cast.g, cast.b, 0.7F * brightness);
                        SpellMeshes.BEAM.draw(POSE, frameProjection, frameShader);
                        aim(dx / total, dy / total, dz / total);
                        // The inner core spins around the bolt's axis and is 60% as thick as the
                        // outer beam.
                        POSE.rotateY(frameNow * 0.5F).scale(orbR * 0.6F, length, orbR * 0.6F);
                        paint(cast.cr, cast.cg, cast.cb, 0.95F * brightness);
                        SpellMeshes.CORE.draw(POSE, frameProjection, frameShader);
                    }
                    // Spark velocity is 0.2 toward the centre, so the sparks are drawn into the
                    // charge point.
                    if (emit) {
                        // Sparks drawn inward around the charge point.
                        double a = frameMinecraft.level.random.nextDouble() * Math.PI * 2.0;
                        double r = shown2 * 0.8;
                        frameMinecraft.level.addParticle(ParticleTypes.ELECTRIC_SPARK,
                                topX + Math.cos(a) * r, skyY - 1.0 + frameMinecraft.level.random.nextDouble() * 2.0,
                                topZ + Math.sin(a) * r, -Math.cos(a) * 0.2, 0.0, -Math.sin(a) * 0.2);
                    }
                }

                // After landing, sparks jump up from random points within the spot's circle while
                // the instance has not faded.
                if (iLanded && emit && iFade > 0.05F) {
                    double a = frameMinecraft.level.random.nextDouble() * Math.PI * 2.0;
                    double r = frameMinecraft.level.random.nextDouble() * shown2;
                    frameMinecraft.level.addParticle(ParticleTypes.ELECTRIC_SPARK,
                            ex + Math.cos(a) * r, gy + 0.2, ez + Math.sin(a) * r, 0.0, 0.1, 0.0);
                }
            }
        }
    }

    // === BEAM: front circle charges an orb, then flashes at launch ===

    private static void beam(Cast cast, float age, float partial) {
        // Multiple beams are drawn as a ring of small circles instead of one front circle.
        if (cast.beams > 1) {
            ring(cast, age, partial);
            return;
        }
        if (!placeCaster(cast, partial)) {
            return;
        }

        // The look vector and front point from placeCaster are copied locally because later
        // helpers overwrite the shared fields.
        float dx = lookX;
        float dy = lookY;
        float dz = lookZ;
        double baseX = frontX;
        double baseY = frontY;
        double baseZ = frontZ;

        for (int wave = 0; wave <= cast.echoes; wave++) {
            if (!instance(cast, wave, 0, age)) {
                continue;
            }

            // After launch the front circle swells to 1.5 times its size and settles back over
            // impact ticks.
            float stamp = iLaunched ? 1.0F
                    + 0.5F * Mth.clamp(1.0F - iSinceLaunch / Math.max(1.0F, cast.impact), 0.0F, 1.0F) : 1.0F;
            float brightness = frameBrightness * iFade;
            // placeFront re-places POSE for each wave because drawCircle leaves POSE changed.
            placeFront(baseX, baseY, baseZ, dx, dy, dz);
            drawCircle(cast, brightness * ease(iOpen), ease(iOpen) * stamp, true, false);

            boolean emit = mayEmit(cast);
            // The orb only exists between condensing and launch. After that only the release flash
            // draws.
            if (iCondense > 0.0F && !iLaunched) {
                // The orb radius grows by 0.05 per tier and eases in from 0 while condensing.
                float orbR = (0.22F + 0.05F * cast.tier)
                        * ease(iCondense) * (1.0F + 0.1F * Mth.sin(frameNow * 2.1F));
                begin(baseX, baseY, baseZ);
                glow(orbR * 4.0F, cast.r, cast.g, cast.b, 0.5F * brightness * iCondense);
                glow(orbR * 2.0F, cast.cr, cast.cg, cast.cb, 0.8F * brightness * iCondense);
                POSE.set(BASE).rotateY(frameNow * 0.3F).rotateX(frameNow * 0.2F).scale(orbR);
                paint(cast.cr, cast.cg, cast.cb, 0.9F * brightness * iCondense);
                SpellMeshes.PLASMA.draw(POSE, frameProjection, frameShader);
                if (!frameReduced) {
                    for (int r = 0; r < 3; r++) {
                        float t = (frameNow * 0.08F + r / 3.0F) % 1.0F;
                        aim(dx, dy, dz);
                        // Rings shrink from the circle's scale down to the orb's radius, facing
                        // the look direction.
                        POSE.scale(cast.scale * (1.0F - t) + orbR * t);
                        paint(cast.cr, cast.cg, cast.cb, 0.55F * brightness * iCondense * t);
                        AuraMeshes.THIN_RING.draw(POSE, frameProjection, frameShader);
                    }
                }
                // The rim point is an approximate circle around the front point, roughly across
                // the look direction. The velocity pulls 20% of the offset back to the orb each
                // tick.
                if (emit) {
                    // Motes drift from the circle's rim toward the orb.
                    double a = frameMinecraft.level.random.nextDouble() * Math.PI * 2.0;
                    double r = cast.scale;
                    double mx = baseX + Math.cos(a) * r * (1.0 - Math.abs(dx)) + Math.sin(a) * r * dz * 0.5;
                    double mz = baseZ + Math.sin(a) * r * (1.0 - Math.abs(dz)) - Math.sin(a) * r * dx * 0.5;
                    double my = baseY + Math.cos(a) * r * 0.5;
                    frameMinecraft.level.addParticle(cast.dust, mx, my, mz,
                            (baseX - mx) * 0.2, (baseY - my) * 0.2, (baseZ - mz) * 0.2);
                }
            }
            // A flash draws at full reduced-off quality only. It decays linearly to 0 over impact
            // + 2 ticks after launch.
            if (iLaunched && !frameReduced) {
                float flash = Mth.clamp(1.0F - iSinceLaunch / Math.max(1.0F, cast.impact + 2.0F), 0.0F, 1.0F);
                if (flash > 0.0F) {
                    begin(baseX, baseY, baseZ);
                    glow((0.9F + 0.12F * cast.tier) * flash * 3.0F, cast.cr, cast.cg, cast.cb, 0.8F * flash * frameBrightness);
                }
            }
        }
    }

    // === BARRAGE: small circles arranged in a ring in front of the caster ===

    private static void ring(Cast cast, float age, float partial) {
        // Small circles are placed on an ellipse across the caster's view, 1.8 blocks ahead of the
        // eyes, each playing the instance timeline for its beam.
        if (!placeCaster(cast, partial)) {
            return;
        }

        float dx = lookX;
        float dy = lookY;
        float dz = lookZ;
        // Builds an orthonormal frame from the look vector. Looking nearly straight up or down
        // makes the cross product tiny, so world X is used as the side axis instead.
        DIRECTION.set(dx, dy, dz);
        SIDE.set(DIRECTION).cross(UP);
        if (SIDE.lengthSquared() < 1.0e-4F) {
            SIDE.set(1.0F, 0.0F, 0.0F);
        }
        SIDE.normalize();
        UPWARD.set(SIDE).cross(DIRECTION).normalize();
        float sx = SIDE.x;
        float sy = SIDE.y;
        float sz = SIDE.z;
        float ux = UPWARD.x;
        float uy = UPWARD.y;
        float uz = UPWARD.z;

        // Up to 24 small circles, three times MAX_SHOWN.
        int shown = Math.min(cast.beams, MAX_SHOWN * 3);
        // Small-circle radius: 0.35 blocks at tier 1, 0.62 at tier 10.
        float radius = 0.32F + 0.03F * cast.tier;
        // Spins twice as fast as drawCircle's circles, in the direction given by the design's
        // parity.
        float spin = frameNow * (CircleDesigns.design(cast.variant) % 2 == 0 ? 2.0F : -2.0F);
        int count = 0;
        for (int wave = 0; wave <= cast.echoes && count < MAX_INSTANCES_DRAWN; wave++) {
            for (int beam = 0; beam < shown && count < MAX_INSTANCES_DRAWN; beam++) {
            if (!instance(cast, wave, beam, age)) {
                continue;
            }

            // The circle fades over the CLOSE_TICKS after launch. Faded circles are skipped before
            // they count toward the draw cap.
            float brightness = frameBrightness * ease(iOpen) * (1.0F - iClose);
            if (brightness <= 0.01F) {
                continue;
            }
            count++;

            // The seeded angle and radius place each beam on the ring, and the vertical axis is
            // squashed to 77% to make an ellipse. The ring sits 0.2 below the eye line.
            double a = SpellEffects.ringAngle(beam, shown, cast.seed);
            double r = SpellEffects.ringRadius(beam, cast.seed);
            double ca = Math.cos(a) * r;
            double sa = Math.sin(a) * r * 0.77;
            double ox = eyeX + dx * 1.8 + sx * ca + ux * sa;
            double oy = eyeY + dy * 1.8 + sy * ca + uy * sa - 0.2;
            double oz = eyeZ + dz * 1.8 + sz * ca + uz * sa;
            float radius2 = radius * cast.sizeOf(beam);
            begin(ox, oy, oz);
            // Facing the look direction; grows as it closes.
            aim(dx, dy, dz);
            // The circle grows by 60% as it closes, applied before drawLayers scales each layer.
            POSE.scale(1.0F + 0.6F * iClose);
            // Each beam's circle starts rotated 40 degrees further than the last, so the designs
            // don't line up.
            drawLayers(ORIGIN.set(POSE), CircleDesigns.of(cast.variant), radius2 * ease(iOpen), spin + beam * 40.0F, brightness, cast);

            // The orb shows from condensing onward. After launch its brightness follows the
            // closing fade.
            if (iCondense > 0.0F) {
                float orbR = radius2 * 0.45F * ease(iCondense) * (1.0F + 0.1F * Mth.sin(frameNow * 1.7F + beam));
                glow(orbR * 3.5F, cast.r, cast.g, cast.b, 0.5F * brightness * iCondense);
                POSE.set(BASE).rotateY(frameNow * 0.25F + beam).scale(orbR);
                paint(cast.cr, cast.cg, cast.cb, 0.9F * brightness * iCondense);
                SpellMeshes.PLASMA.draw(POSE, frameProjection, frameShader);
            }
            // A glow that widens as the circle closes and fades to nothing at iClose 1.
            if (iClose > 0.0F) {
                glow(radius2 * 2.5F * (1.0F + iClose), cast.cr, cast.cg, cast.cb, 0.8F * (1.0F - iClose) * frameBrightness);
            }
            // The budget slot is taken before the one-in-three roll, so only about a third of
            // granted slots spawn dust.
            if (iCondense > 0.0F && iClose <= 0.0F && mayEmit(cast) && frameMinecraft.level.random.nextInt(3) == 0) {
                frameMinecraft.level.addParticle(cast.dust,
                        ox + (frameMinecraft.level.random.nextDouble() - 0.5) * radius2,
                        oy + (frameMinecraft.level.random.nextDouble() - 0.5) * radius2,
                        oz + (frameMinecraft.level.random.nextDouble() - 0.5) * radius2, 0.0, 0.01, 0.0);
            }
            }
        }
    }

    // === NOVA: caster ring + fire-ball that flies to the target and explodes into a crater ===

    private static void nova(Cast cast, float age, float partial) {
        // A ring at the caster's feet, a charging ball in front, a lobbed flight to the target,
        // then a crater there. With no target the ball stays at the front point.
        if (!placeCaster(cast, partial)) {
            return;
        }

        // Ball radius grows with tier and, for hotter tiers, with the heat scale.
        float ballR = (0.35F + 0.06F * cast.tier) * Math.max(1.0F, Heat.scale(cast.tier) * 0.5F);
        // The target circle radius is at least 2 blocks, 90% of the spell radius.
        float circleR = Math.max(2.0F, cast.radius * 0.9F);
        double hx = frontX;
        double hy = frontY;
        double hz = frontZ;
        float dx = lookX;
        float dy = lookY;
        float dz = lookZ;

        for (int wave = 0; wave <= cast.echoes; wave++) {
            if (!instance(cast, wave, 0, age)) {
                continue;
            }

            float brightness = frameBrightness * iFade;
            boolean emit = mayEmit(cast);

            // Caster ring grows at the feet, then expands as the ball leaves.
            float ringBrightness = brightness * ease(iOpen) * (1.0F - iClose);
            // The feet ring fades out as the ball leaves (the 1 - iClose factor) and grows by up
            // to 60%.
            if (ringBrightness > 0.01F) {
                placeGround(casterX, casterY + 0.04, casterZ);
                drawCircle(cast, ringBrightness, ease(iOpen) * (1.0F + 0.6F * iClose), false, false);
            }

            if (cast.hasTarget) {
                // As with meteor, the target ring pulses faster as the flight goes on and is
                // steady after landing.
                float coreBrightness = iLanded ? 1.0F : 0.8F + 0.2F * Mth.sin(frameNow * (0.4F + 1.4F * iFlight));
                float stamp = iLanded ? 1.0F
                        + 1.2F * Mth.clamp(1.0F - iSinceHit / Math.max(1.0F, cast.impact), 0.0F, 1.0F) : 1.0F;
                // Before landing, the ground flag adds the marker column over the target circle.
                placeGround(cast.tx, cast.ty + 0.05, cast.tz);
                drawCircle(cast, brightness * ease(iOpen) * coreBrightness * 0.9F,
                        ease(iOpen) * circleR / cast.scale * stamp, false, !iLanded);
            }

            if (iCondense > 0.0F && !iLanded) {
                // Charging in front of the caster, then a fire-ball travelling to the target.
                double x = hx;
                double y = hy;
                double z = hz;
                float vx = dx, vy = dy, vz = dz;
                // Without a target, x/y/z and the velocity stay at the front point and look
                // direction.
                if (iFlight > 0.0F && cast.hasTarget) {
                // Lobbed arc toward the target; the velocity follows the arc.
                float t = iFlight;
                // The path aims 0.5 above the target's Y.
                float tx = (float) (cast.tx - hx);
                float ty = (float) (cast.ty + 0.5 - hy);
                float tz = (float) (cast.tz - hz);
                float totalDist = Mth.sqrt(tx * tx + ty * ty + tz * tz);
                // The arc height grows with distance: 20 blocks gives 1 + 2.4 = 3.4 blocks at
                // mid-flight.
                float arcHeight = 1.0F + 0.12F * totalDist;
                x = hx + tx * t;
                // The straight line plus sin(pi * t) * arcHeight. The lift is zero at both ends
                // and peaks at t = 0.5.
                y = hy + ty * t + Mth.sin(t * (float) Math.PI) * arcHeight;
                z = hz + tz * t;
                vx = tx;
                // The derivative of the arc term, so the tail follows the curve: upward at the
                // start, level at the peak, downward near the end.
                vy = ty + Mth.cos(t * (float) Math.PI) * (float) Math.PI * arcHeight;
                vz = tz;
                // The velocity is normalised only when non-zero, so aim gets a unit vector.
                float vl = Mth.sqrt(vx * vx + vy * vy + vz * vz);
                if (vl > 1.0e-4F) {
                    vx /= vl;
                    vy /= vl;
                    vz /= vl;
                }
            }
            // The same layered rock as meteor, capped at 35% of the camera distance so it doesn't
            // fill the view.
            begin(x, y, z);
            // Orb + contained fire + tail.
            float orbR = Math.min(ballR, beginDistance * 0.35F) * (0.2F + 0.8F * ease(iCondense))
                    * (1.0F + 0.06F * Mth.sin(frameNow * 1.3F));
            // Glows and body layers are scaled by iCondense, so the ball brightens as it charges.
            glow(orbR * 3.2F, cast.r, cast.g, cast.b, 0.4F * brightness * iCondense);
            glow(orbR * 1.8F, cast.cr, cast.cg, cast.cb, 0.55F * brightness * iCondense);
            if (iFlight > 0.0F) {
                // The tail length grows with the orb and with tier, pointing opposite the
                // velocity.
                float tailLength = orbR * (4.0F + cast.tier * 0.5F);
                int tongues = frameReduced ? 1 : 3;
                for (int t = 0; t < tongues; t++) {
                    float side = t % 2 == 0 ? 1.0F : -1.0F;
                    aim(-vx, -vy, -vz);
                    POSE.rotateY(frameNow * 0.05F * side + t * 0.9F)
                            .scale(orbR * (1.15F - 0.15F * t),
                                    tailLength * (1.0F - 0.12F * t), orbR * (1.15F - 0.15F * t));
                    paint(cast.r, cast.g, cast.b, (0.7F - 0.1F * t) * brightness);
                    SpellMeshes.TAIL.draw(POSE, frameProjection, frameShader);
                }
            }
            POSE.set(BASE).rotateY(frameNow * 0.13F).rotateX(frameNow * 0.07F).scale(orbR * 1.06F);
            paint(cast.r, cast.g, cast.b, 0.85F * brightness * iCondense);
            SpellMeshes.PLASMA.draw(POSE, frameProjection, frameShader);
            POSE.set(BASE).rotateY(-frameNow * 0.19F).rotateZ(frameNow * 0.11F).scale(orbR * 0.66F);
            paint(cast.cr, cast.cg, cast.cb, 0.95F * brightness * iCondense);
            SpellMeshes.PLASMA.draw(POSE, frameProjection, frameShader);
            POSE.set(BASE).scale(orbR * 1.4F);
            paint(cast.r, cast.g, cast.b, 0.28F * brightness * iCondense);
            SpellMeshes.SHELL.draw(POSE, frameProjection, frameShader);
            // Contracting rings only before the ball leaves, shrinking from 80% of the circle
            // scale into the orb.
            if (iFlight <= 0.0F && !frameReduced) {
                for (int r = 0; r < 3; r++) {
                    float t = (frameNow * 0.07F + r / 3.0F) % 1.0F;
                    aim(dx, dy, dz);
                    // aim faces the rings along the look direction rather than along the velocity.
                    POSE.scale(cast.scale * 0.8F * (1.0F - t) + orbR * t);
                    paint(cast.cr, cast.cg, cast.cb, 0.5F * brightness * iCondense * t);
                    AuraMeshes.THIN_RING.draw(POSE, frameProjection, frameShader);
                }
            }
            // Before flight, dust flows from the caster's feet up into the ball. In flight, dust
            // trails behind it.
            if (emit) {
                if (iFlight <= 0.0F) {
                    // Power converging into the orb from around the caster's feet.
                    double a = frameMinecraft.level.random.nextDouble() * Math.PI * 2.0;
                    // The spawn ring at the feet has radius cast.scale. The velocity is a fraction
                    // of the offset to the ball.
                    double px = casterX + Math.cos(a) * cast.scale;
                    double pz = casterZ + Math.sin(a) * cast.scale;
                    frameMinecraft.level.addParticle(cast.dust, px, casterY + 0.2, pz,
                            (x - px) * 0.15, (y - casterY) * 0.12, (z - pz) * 0.15);
                } else {
                    // A trail particle drifting 0.05 opposite the flight direction.
                    frameMinecraft.level.addParticle(cast.dust, x, y, z,
                            -vx * 0.05, -vy * 0.05, -vz * 0.05);
                }
            }
        }
            // The crater radii are smaller than meteor's (1.5 and 0.8 times the spell radius).
            if (iLanded && cast.hasTarget) {
                crater(cast, cast.tx, cast.ty, cast.tz, Math.max(2.0F, cast.radius * 1.5F),
                        Math.max(1.5F, cast.radius * 0.8F), emit);
            }
        }
    }

    // === WAVE: walls rising in front of the caster, fanned out per beam ===

    private static void wave(Cast cast, float age, float partial) {
        // Walls of dome meshes rise in front of the caster. Extra beams fan out in alternating 14
        // degree steps, and only beam 0 draws the feet circle.
        if (!placeCaster(cast, partial)) {
            return;
        }

        // For radius 5: span 5, wall height min(4.5, 0.8 + 1.5) = 2.3, depth 0.9 + 0.9 = 1.8.
        float span = Math.max(1.0F, cast.radius);
        float wallH = Math.min(4.5F, 0.8F + span * 0.3F);
        float depth = 0.9F + span * 0.18F;

        // Horizontal look direction for the wall's facing.
        float fx = lookX;
        // The look vector is flattened to the ground plane so walls stand upright whatever the
        // pitch.
        float fz = lookZ;
        float flen = Mth.sqrt(fx * fx + fz * fz);
        // Looking straight up or down leaves no horizontal heading, so +Z is used.
        if (flen < 1.0e-3F) {
            fx = 0.0F;
            fz = 1.0F;
        } else {
            fx /= flen;
            fz /= flen;
        }
        // At most 5 walls: the centre one and two on each side.
        int shown = Math.min(cast.beams, 5);
        int count = 0;
        for (int wave = 0; wave <= cast.echoes && count < MAX_INSTANCES_DRAWN; wave++) {
            for (int beam = 0; beam < shown && count < MAX_INSTANCES_DRAWN; beam++) {
            if (!instance(cast, wave, beam, age)) {
                continue;
            }
            count++;

            float brightness = frameBrightness * iFade;
            if (beam == 0) {
                placeGround(casterX, casterY + 0.04, casterZ);
                drawCircle(cast, brightness * ease(iOpen), ease(iOpen) * (1.0F + 0.4F * iClose), false, false);
            }

            // Extra beams fan out left/right, alternating, 14 deg steps.
            float degrees = beam == 0 ? 0.0F : (beam + 1) / 2 * 14.0F * (beam % 2 == 1 ? 1.0F : -1.0F);
            // Beam 1 gives +14, beam 2 gives -14, beam 3 gives +28 and beam 4 gives -28 degrees,
            // using integer division of (beam + 1) by 2.
            float rad = degrees * DEG_TO_RAD;
            float sinA = Mth.sin(rad);
            float cosA = Mth.cos(rad);
            // Rotates the flat heading by the fan angle around the vertical axis.
            float ddx = fx * cosA + fz * sinA;
            float ddz = -fx * sinA + fz * cosA;
            // The yaw of the turned heading, used to face each dome.
            float yaw = (float) Math.atan2(ddx, ddz);
            // Each wall stands 1.6 blocks from the caster along its own heading, at foot level.
            double bx = casterX + ddx * 1.6;
            double bz = casterZ + ddz * 1.6;

            // The wall rises with the condense phase and fades as the circle closes.
            float grow = ease(iCondense);
            // The wall is hidden until condensing starts and fades out as the circle closes after
            // launch.
            float boardAlpha = brightness * (1.0F - iClose);
            // These instances have already counted toward MAX_INSTANCES_DRAWN.
            if (grow <= 0.0F || boardAlpha <= 0.01F) {
                continue;
            }
            // Anchored at the caster's feet height so the wall rises from the ground.
            begin(bx, casterY, bz);

            // Outer and inner dome layers.
            POSE.set(BASE).rotateY(yaw).scale(span * grow, wallH * grow, depth);
            // Outer layer in the base colour. The inner dome is narrower, shorter and shallower in
            // the core colour.
            paint(cast.r, cast.g, cast.b, 0.60F * boardAlpha);
            SpellMeshes.DOME.draw(POSE, frameProjection, frameShader);
            // The 0.9 and 0.7 factors keep the inner layer inside the outer one.
            POSE.set(BASE).rotateY(yaw).scale(span * 0.9F * grow, wallH * 0.7F * grow, depth * 0.75F);
            paint(cast.cr, cast.cg, cast.cb, 0.7F * boardAlpha);
            SpellMeshes.DOME.draw(POSE, frameProjection, frameShader);
            // Flat glow at the wall's base.
            POSE.set(BASE).translate(0.0F, 0.06F, 0.0F).rotateY(yaw).scale(span * 1.1F * grow, 1.0F, depth * 1.2F);
            paint(cast.r, cast.g, cast.b, 0.5F * boardAlpha);
            AuraMeshes.GLOW_DISC.draw(POSE, frameProjection, frameShader);

            // A release glow widening from 0.8 span and fading as the circle closes.
            if (iClose > 0.0F) {
                glow(span * (0.8F + iClose), cast.cr, cast.cg, cast.cb, 0.7F * (1.0F - iClose) * frameBrightness);
            }

            // The mist spreads across the wall's width, along the axis perpendicular to the main
            // look heading, and rises faster as the wall grows.
            if (mayEmit(cast)) {
                // Mist rising along the wall's width.
                double t = (frameMinecraft.level.random.nextDouble() - 0.5) * 2.0 * span * grow;
                // (-fz, fx) is the horizontal perpendicular of the heading (fx, fz).
                double side = -fz;
                double along = fx;
                frameMinecraft.level.addParticle(cast.dust,
                        bx + side * t, casterY + 0.1, bz + along * t,
                        0.0, 0.08 + 0.05 * grow, 0.0);
            }
            }
        }
    }

    // === CONE: charge circle in front of the caster ===

    private static void cone(Cast cast, float age, float partial) {
        // A front circle at 60% size charges a node while orbiting motes spiral inward, then
        // flashes and sheds dust along the look direction at launch.
        if (!placeCaster(cast, partial)) {
            return;
        }

        float dx = lookX;
        float dy = lookY;
        float dz = lookZ;

        double nodeX = frontX;
        double nodeY = frontY;
        double nodeZ = frontZ;
        // The same side/up frame as ring, with the same fallback when looking straight up or down.
        DIRECTION.set(dx, dy, dz);
        SIDE.set(DIRECTION).cross(UP);
        if (SIDE.lengthSquared() < 1.0e-4F) {
            SIDE.set(1.0F, 0.0F, 0.0F);
        }
        SIDE.normalize();
        UPWARD.set(SIDE).cross(DIRECTION).normalize();
        float rx = SIDE.x;
        float ry = SIDE.y;
        float rz = SIDE.z;
        float ux = UPWARD.x;
        float uy = UPWARD.y;
        float uz = UPWARD.z;
        // Radius of the mote orbit and particle spawn rim, 60% of the circle scale.
        float companionR = cast.scale * 0.6F;

        for (int wave = 0; wave <= cast.echoes; wave++) {
            if (!instance(cast, wave, 0, age)) {
                continue;
            }

            float brightness = frameBrightness * iFade;
            // The circle flares when the cast launches.
            float stamp = iLaunched ? 1.0F
                    + 0.6F * Mth.clamp(1.0F - iSinceLaunch / Math.max(1.0F, cast.impact), 0.0F, 1.0F) : 1.0F;
            // Re-placed for each wave because drawCircle changes POSE.
            placeFront(nodeX, nodeY, nodeZ, dx, dy, dz);
            // At launch the circle flares to 1.6 times its size and settles back over impact
            // ticks.
            drawCircle(cast, brightness * ease(iOpen), ease(iOpen) * 0.6F * stamp, true, false);

            boolean emit = mayEmit(cast);
            if (iCondense > 0.0F && !iLaunched) {
                // Motes orbit the circle's centre and spiral inward as it charges.
                float collect = ease(iCondense);
                // The node grows with tier and eases in from 0 while condensing.
                float nodeR = (0.15F + 0.03F * cast.tier) * collect;
                begin(nodeX, nodeY, nodeZ);
                glow(nodeR * 4.0F, cast.r, cast.g, cast.b, 0.45F * brightness * collect);
                glow(nodeR * 2.0F, cast.cr, cast.cg, cast.cb, 0.7F * brightness * collect);

                // One mote when reduced, otherwise three, about 120 degrees (2.094 rad) apart.
                int motes = frameReduced ? 1 : 3;
                for (int p = 0; p < motes; p++) {
                    // Motes orbit at 0.55 rad per tick in the plane across the look direction.
                    float phase = frameNow * 0.55F + p * 2.094F;
                    // The orbit shrinks to 15% of companionR when fully charged, so the motes
                    // spiral in.
                    float lens = companionR * (1.0F - 0.85F * collect);
                    double x = nodeX + (rx * Mth.cos(phase) + ux * Mth.sin(phase)) * lens;
                    double y = nodeY + (ry * Mth.cos(phase) + uy * Mth.sin(phase)) * lens;
                    double z = nodeZ + (rz * Mth.cos(phase) + uz * Mth.sin(phase)) * lens;
                    begin(x, y, z);
                    glow(0.35F, cast.r, cast.g, cast.b, 0.5F * brightness);
                    POSE.set(BASE).rotateY(frameNow * 0.3F + p).scale(0.09F + 0.02F * cast.tier);
                    paint(cast.cr, cast.cg, cast.cb, 0.9F * brightness);
                    SpellMeshes.PLASMA.draw(POSE, frameProjection, frameShader);
                }
                if (emit) {
                    // Particles drift from the circle's rim toward its centre.
                    double phase = frameMinecraft.level.random.nextDouble() * Math.PI * 2.0;
                    // A random point on the full rim, moving 25% of the way to the centre per
                    // tick.
                    double x = nodeX + (rx * Math.cos(phase) + ux * Math.sin(phase)) * companionR;
                    double y = nodeY + (ry * Math.cos(phase) + uy * Math.sin(phase)) * companionR;
                    double z = nodeZ + (rz * Math.cos(phase) + uz * Math.sin(phase)) * companionR;
                    frameMinecraft.level.addParticle(cast.dust, x, y, z,
                            (nodeX - x) * 0.25, (nodeY - y) * 0.25, (nodeZ - z) * 0.25);
                }
            }
            if (iLaunched) {
                // Release flash.
                float flash = Mth.clamp(1.0F - iSinceLaunch / Math.max(1.0F, cast.impact + 2.0F), 0.0F, 1.0F);
                // The flash decays linearly over impact + 2 ticks after launch.
                if (flash > 0.0F) {
                    begin(nodeX, nodeY, nodeZ);
                    glow((0.6F + 0.08F * cast.tier) * flash * 2.5F, cast.cr, cast.cg, cast.cb, 0.7F * flash * frameBrightness);
                }
                // Released dust drifts forward along the horizontal look and slightly up.
                if (emit && iFade > 0.05F) {
                frameMinecraft.level.addParticle(cast.dust,
                    nodeX + (frameMinecraft.level.random.nextDouble() - 0.5) * companionR, nodeY,
                    nodeZ + (frameMinecraft.level.random.nextDouble() - 0.5) * companionR,
                    dx * 0.05, 0.03, dz * 0.05);
                }
            }
        }
    }

    // === PILLAR: descending shaft, then crater ===

    private static void pillar(Cast cast, float age) {
        // At each spot a shaft grows down from the sky while rings climb, then a crater forms at
        // launch rather than at a hit.
        float colR = Math.max(2.0F, cast.radius + 0.5F);
        int shown = Math.min(cast.beams, MAX_SHOWN);
        int count = 0;
        for (int wave = 0; wave <= cast.echoes && count < MAX_INSTANCES_DRAWN; wave++) {
            for (int beam = 0; beam < shown && count < MAX_INSTANCES_DRAWN; beam++) {
                if (!instance(cast, wave, beam, age)) {
                    continue;
                }
                count++;
                double ex = cast.spotX(beam);
                double ez = cast.spotZ(beam);
                double gy = cast.groundY(beam);
                float brightness = frameBrightness * iFade * (beam == 0 ? 1.0F : 0.8F);
                // The circle radius in blocks is at least 2 plus the spot's size factor. The shaft
                // is half of it.
                float shown2 = colR * cast.sizeOf(beam);
                // The circle flares by up to 1.8 at launch and settles over impact ticks.
                float stamp = iLaunched ? 1.0F + 0.8F
                        * Mth.clamp(1.0F - iSinceLaunch / Math.max(1.0F, cast.impact), 0.0F, 1.0F) : 1.0F;
                boolean emit = mayEmit(cast);

                placeGround(ex, gy + 0.05, ez);
                drawCircle(cast, brightness * ease(iOpen), ease(iOpen) * shown2 / cast.scale * stamp, false, false);

                // The shaft only draws between condensing and launch. After launch the crater
                // takes over.
                if (iCondense > 0.0F && !iLaunched) {
                    float fill = ease(iCondense);
                    float shaftR = shown2 * 0.5F;
                    // The anchor comes down from PILLAR_SHAFT above the ground as fill grows,
                    // while the shaft length grows to PILLAR_SHAFT + 0.5.
                    begin(ex, gy + PILLAR_SHAFT * (1.0F - fill), ez);
                    // The outer shaft turns slowly. The inner core is 40% as wide and turns the
                    // other way.
                    POSE.set(BASE).rotateY(frameNow * 0.04F).scale(shaftR, PILLAR_SHAFT * fill + 0.5F, shaftR);
                    paint(cast.r, cast.g, cast.b, 0.5F * brightness * fill);
                    SpellMeshes.BEAM.draw(POSE, frameProjection, frameShader);
                    POSE.set(BASE).rotateY(-frameNow * 0.06F).scale(shaftR * 0.4F, PILLAR_SHAFT * fill + 0.5F, shaftR * 0.4F);
                    paint(cast.cr, cast.cg, cast.cb, 0.8F * brightness * fill);
                    SpellMeshes.CORE.draw(POSE, frameProjection, frameShader);
                    // A glow at the shaft's anchor, brightening with fill.
                    glow(shaftR * 1.5F, cast.cr, cast.cg, cast.cb, 0.6F * brightness * fill);
                    if (!frameReduced) {
                        for (int r = 0; r < 3; r++) {
                            // Rings are a third of a cycle apart. Each climbs up to 2.5 * fill
                            // above the ground while shrinking to half and fading.
                            float t = (frameNow * 0.05F + r / 3.0F) % 1.0F;
                            // placeGround resets POSE for each ring, since the scale below would
                            // otherwise build up.
                            placeGround(ex, gy + 0.1 + t * 2.5 * fill, ez);
                            POSE.scale(shown2 * (1.0F - 0.5F * t));
                            paint(cast.cr, cast.cg, cast.cb, 0.6F * brightness * fill * (1.0F - t));
                            AuraMeshes.THIN_RING.draw(POSE, frameProjection, frameShader);
                        }
                    }
                    // Dust rises from between 30% and 90% of the circle radius, faster as the
                    // shaft fills.
                    if (emit) {
                        double a = frameMinecraft.level.random.nextDouble() * Math.PI * 2.0;
                        double spread = shown2 * (0.3 + 0.6 * frameMinecraft.level.random.nextDouble());
                        frameMinecraft.level.addParticle(cast.dust,
                                ex + Math.cos(a) * spread, gy + 0.2, ez + Math.sin(a) * spread,
                                0.0, 0.1 + 0.1 * fill, 0.0);
                    }
                }

                // The crater uses launch timing here, so its progress variables come from
                // iSinceHit, which stays negative until travel has passed.
                if (iLaunched) {
                    crater(cast, ex, gy, ez, Math.max(2.0F, shown2 * 1.3F), Math.max(1.2F, shown2 * 0.7F), emit);
                }
            }
        }
    }

    // === VORTEX: funnel gathering at the target ===

    private static void vortex(Cast cast, float age) {
        // A target circle, a two-layer funnel and climbing rings while charging, with particles
        // swirling inward and then around the rim after launch.
        float zoneR = Math.max(2.0F, cast.radius);
        for (int wave = 0; wave <= cast.echoes; wave++) {
            if (!instance(cast, wave, 0, age)) {
                continue;
            }
            float brightness = frameBrightness * iFade;
            // The circle flares by up to 1.6 at launch.
            float stamp = iLaunched ? 1.0F + 0.6F
                    * Mth.clamp(1.0F - iSinceLaunch / Math.max(1.0F, cast.impact), 0.0F, 1.0F) : 1.0F;
            boolean emit = mayEmit(cast);

            placeGround(cast.tx, cast.ty + 0.05, cast.tz);
            drawCircle(cast, brightness * ease(iOpen), ease(iOpen) * zoneR / cast.scale * stamp, false, false);

            if (iCondense > 0.0F && !iLaunched) {
                // Pull motes spiral in to the center, funnel rings rise around it.
                float pull = ease(iCondense);
                // The funnel height grows with zone size and the charge: zone radius 5 gives (2 +
                // 3) * pull blocks.
                float funnelH = (2.0F + zoneR * 0.6F) * pull;
                // The anchor is just above the target, so the funnel meshes rise from the ground.
                begin(cast.tx, cast.ty + 0.1, cast.tz);
                // The outer funnel turns faster as the charge grows. The inner one is 65% as wide,
                // 90% as tall and offset by one radian.
                POSE.set(BASE).rotateY(-frameNow * (0.1F + 0.25F * pull)).scale(zoneR * 0.9F, funnelH, zoneR * 0.9F);
                paint(cast.r, cast.g, cast.b, 0.7F * brightness * pull);
                AuraMeshes.VORTEX.draw(POSE, frameProjection, frameShader);
                // A different speed makes the two layers slide past each other.
                POSE.set(BASE).rotateY(-frameNow * (0.15F + 0.3F * pull) + 1.0F).scale(zoneR * 0.65F, funnelH * 0.9F, zoneR * 0.65F);
                paint(cast.cr, cast.cg, cast.cb, 0.6F * brightness * pull);
                AuraMeshes.VORTEX.draw(POSE, frameProjection, frameShader);
                // One ring when reduced, otherwise four, evenly spaced in the cycle.
                int layers = frameReduced ? 1 : 4;
                for (int r = 0; r < layers; r++) {
                    // Ring climb speed also rises with the charge.
                    float t = (frameNow * (0.04F + 0.04F * pull) + (float) r / layers) % 1.0F;
                    placeGround(cast.tx, cast.ty + 0.1 + t * funnelH, cast.tz);
                    // Rings shrink to 35% of the zone radius as they reach the funnel top.
                    POSE.rotateY(frameNow * 0.3F).scale(zoneR * (1.0F - 0.65F * t));
                    paint(cast.cr, cast.cg, cast.cb, 0.6F * brightness * pull * (1.0F - t * 0.7F));
                    AuraMeshes.THIN_RING.draw(POSE, frameProjection, frameShader);
                }
                if (emit) {
                    double a = frameMinecraft.level.random.nextDouble() * Math.PI * 2.0;
                    // Spawns just outside the zone rim (90%..120% of its radius).
                    double spread = zoneR * (0.9 + 0.3 * frameMinecraft.level.random.nextDouble());
                    double px = cast.tx + Math.cos(a) * spread;
                    double pz = cast.tz + Math.sin(a) * spread;
                    // The velocity mixes an inward pull with a tangential 0.12 along (-sin a, cos
                    // a), so particles spiral in.
                    frameMinecraft.level.addParticle(cast.dust, px, cast.ty + 0.2, pz,
                            (cast.tx - px) * 0.08 - Math.sin(a) * 0.12, 0.05 + 0.1 * pull,
                            (cast.tz - pz) * 0.08 + Math.cos(a) * 0.12);
                }
            }

            // After launch, rim particles move along the rim tangent and upward.
            if (iLaunched && emit && iFade > 0.05F) {
                // Particles swirling along the rim after launch.
                double a = frameMinecraft.level.random.nextDouble() * Math.PI * 2.0;
                frameMinecraft.level.addParticle(cast.dust,
                        cast.tx + Math.cos(a) * zoneR, cast.ty + 0.2, cast.tz + Math.sin(a) * zoneR,
                        -Math.sin(a) * 0.15, 0.08, Math.cos(a) * 0.15);
            }
        }
    }

    // === RAIN: summoned cloud above the target ===

    private static void rain(Cast cast, float age) {
        // A target circle plus a dark two-disc cloud with contracting rings above the target, lit
        // by a flash at launch.
        float rainR = Math.max(2.0F, cast.radius);
        // The cloud sits RAIN_CLOUD above the target plus 0.4 per block of radius. Radius 5 gives
        // 14 blocks up.
        float cloudY = (float) cast.ty + RAIN_CLOUD + cast.radius * 0.4F;
        for (int wave = 0; wave <= cast.echoes; wave++) {
            if (!instance(cast, wave, 0, age)) {
                continue;
            }
            float brightness = frameBrightness * iFade;
            float stamp = iLaunched ? 1.0F + 0.5F
                    * Mth.clamp(1.0F - iSinceLaunch / Math.max(1.0F, cast.impact), 0.0F, 1.0F) : 1.0F;
            boolean emit = mayEmit(cast);

            placeGround(cast.tx, cast.ty + 0.05, cast.tz);
            drawCircle(cast, brightness * ease(iOpen), ease(iOpen) * rainR / cast.scale * stamp, false, false);

            // Fully gathered from launch on, so the cloud persists through impact and aftermath.
            float gather = iLaunched ? 1.0F : ease(iCondense);
            // No cloud until condensing begins.
            if (gather > 0.0F) {
                // Cloud at altitude: two dark glow discs.
                float cloudR = rainR * (0.6F + 0.6F * gather);
                // Launch flash decaying over impact + 2 ticks. It brightens the cloud discs and
                // rings.
                float flash = iLaunched
                        ? Mth.clamp(1.0F - iSinceLaunch / Math.max(1.0F, cast.impact + 2.0F), 0.0F, 1.0F) : 0.0F;
                // The upper disc is 30% wider than the cloud radius. The second sits 0.4 lower and
                // turns the other way.
                placeGround(cast.tx, cloudY, cast.tz);
                POSE.rotateY(frameNow * 0.02F).scale(cloudR * 1.3F);
                // Colour channels are scaled down (blue less) to give a dark cloud tint.
                paint(cast.r * 0.35F, cast.g * 0.35F, cast.b * 0.4F, (0.55F + 0.3F * flash) * brightness * gather);
                AuraMeshes.GLOW_DISC.draw(POSE, frameProjection, frameShader);
                // placeGround resets POSE so each disc's rotation and scale start fresh.
                placeGround(cast.tx, cloudY - 0.4, cast.tz);
                POSE.rotateY(-frameNow * 0.03F).scale(cloudR);
                paint(cast.r * 0.5F, cast.g * 0.5F, cast.b * 0.55F, (0.5F + 0.4F * flash) * brightness * gather);
                AuraMeshes.GLOW_DISC.draw(POSE, frameProjection, frameShader);
                // Contracting rings under the cloud.
                int layers = frameReduced ? 1 : 3;
                // Rings sit at fixed steps 0.3 below each other and alternate spin direction.
                for (int r = 0; r < layers; r++) {
                    // The scale falls from 1.2 to 0.4 of the cloud radius over each cycle while
                    // the alpha rises with t.
                    float t = (frameNow * 0.05F + (float) r / layers) % 1.0F;
                    placeGround(cast.tx, cloudY - 0.2 - r * 0.3, cast.tz);
                    POSE.rotateY(frameNow * (0.2F + 0.1F * r) * (r % 2 == 0 ? 1.0F : -1.0F))
                            .scale(cloudR * (1.2F - 0.8F * t));
                    paint(cast.cr, cast.cg, cast.cb, (0.5F + 0.5F * flash) * brightness * gather * t);
                    AuraMeshes.THIN_RING.draw(POSE, frameProjection, frameShader);
                }
                // A central glow under the cloud during the flash.
                if (flash > 0.0F) {
                    begin(cast.tx, cloudY - 0.5, cast.tz);
                    glow(cloudR * 0.8F * flash, cast.cr, cast.cg, cast.cb, 0.8F * flash * frameBrightness);
                }

                // Rising motes only until launch.
                if (emit && !iLaunched) {
                    // Motes rising from the ground toward the cloud.
                    double a = frameMinecraft.level.random.nextDouble() * Math.PI * 2.0;
                    // A random point inside the rain radius. The dust rises faster as the cloud
                    // gathers.
                    double spread = rainR * frameMinecraft.level.random.nextDouble();
                    frameMinecraft.level.addParticle(cast.dust,
                            cast.tx + Math.cos(a) * spread, cast.ty + 0.3, cast.tz + Math.sin(a) * spread,
                            0.0, 0.35 + 0.3 * gather, 0.0);
                    // Sparks drift inward from the cloud's rim and slightly down.
                    if (!frameReduced) {
                        frameMinecraft.level.addParticle(ParticleTypes.ELECTRIC_SPARK,
                                cast.tx + Math.cos(a) * cloudR, cloudY - 0.5, cast.tz + Math.sin(a) * cloudR,
                                -Math.cos(a) * 0.1, -0.02, -Math.sin(a) * 0.1);
                    }
                }
            }
        }
    }

    // === CURSE: leaning markers rise around the target ===

    private static void curse(Cast cast, float age) {
        // Dark markers stand around the target circle and lean further inward as the curse settles
        // after launch, over a fading central glow and falling smoke.
        float zoneR = Math.max(2.0F, cast.radius);
        for (int wave = 0; wave <= cast.echoes; wave++) {
            if (!instance(cast, wave, 0, age)) {
                continue;
            }
            float brightness = frameBrightness * iFade;
            float stamp = iLaunched ? 1.0F + 0.6F
                    * Mth.clamp(1.0F - iSinceLaunch / Math.max(1.0F, cast.impact), 0.0F, 1.0F) : 1.0F;
            boolean emit = mayEmit(cast);

            placeGround(cast.tx, cast.ty + 0.05, cast.tz);
            // A slow counter-rotation applied to POSE before drawCircle adds its own spin.
            POSE.rotateY(-frameNow * 0.04F);
            // The circle is drawn at 85% brightness and flares by up to 1.6 at launch.
            drawCircle(cast, brightness * ease(iOpen) * 0.85F, ease(iOpen) * zoneR / cast.scale * stamp, false, false);

            // Markers grow while condensing and stay at full charge after launch.
            float charge = iLaunched ? 1.0F : ease(iCondense);
            if (charge > 0.0F) {
                // 0 before launch, reaching 1 after impact ticks.
                float settle = iLaunched ? Mth.clamp(iSinceLaunch / Math.max(1.0F, cast.impact), 0.0F, 1.0F) : 0.0F;
                // Marker height grows with zone size. Radius 4 gives (1.5 + 2) * charge, and
                // settling trims it by up to 30%.
                float markerH = (1.5F + zoneR * 0.5F) * charge;
                // The inward lean grows from 0.35 to 0.8 horizontal units per vertical unit as the
                // curse settles.
                float leanK = 0.35F + 0.45F * settle;
                // Three markers when reduced, otherwise five, spaced evenly around a slowly
                // turning ring at 90% of the zone radius.
                int markers = frameReduced ? 3 : 5;
                for (int m = 0; m < markers; m++) {
                    // 6.2831855 is two pi, so markers are 2pi / markers radians apart.
                    float angle = frameNow * 0.01F + m * 6.2831855F / markers;
                    double mx = cast.tx + Math.cos(angle) * zoneR * 0.9;
                    double mz = cast.tz + Math.sin(angle) * zoneR * 0.9;
                    // The lean points back toward the centre (the negated rim direction).
                    float leanX = (float) (-Math.cos(angle) * leanK);
                    float leanZ = (float) (-Math.sin(angle) * leanK);
                    // Normalises (leanX, 1, leanZ) so aim receives a unit vector.
                    float leanLen = Mth.sqrt(leanX * leanX + 1.0F + leanZ * leanZ);
                    begin(mx, cast.ty + 0.1, mz);
                    // aim turns the mesh's Y axis along the leaning direction, so the Y scale
                    // below is the marker height.
                    aim(leanX / leanLen, 1.0F / leanLen, leanZ / leanLen);
                    POSE.scale(0.18F + 0.03F * cast.tier, markerH * (1.0F - 0.3F * settle), 0.18F + 0.03F * cast.tier);
                    paint(cast.r * 0.25F, cast.g * 0.2F, cast.b * 0.35F, 0.85F * brightness * charge);
                    SpellMeshes.BEAM.draw(POSE, frameProjection, frameShader);
                    // Re-aimed because the previous draw left POSE scaled.
                    aim(leanX / leanLen, 1.0F / leanLen, leanZ / leanLen);
                    POSE.scale(0.08F + 0.015F * cast.tier, markerH * (1.0F - 0.3F * settle), 0.08F + 0.015F * cast.tier);
                    paint(cast.r, cast.g, cast.b, 0.6F * brightness * charge);
                    SpellMeshes.CORE.draw(POSE, frameProjection, frameShader);
                }
                // Fading glow in the middle while the markers lean in.
                if (settle > 0.0F) {
                    // Glow at mid-marker height, shrinking and fading as settle goes from 0 to 1.
                    begin(cast.tx, cast.ty + markerH * 0.5, cast.tz);
                    glow(zoneR * 0.6F * (1.0F - settle) + 0.3F, cast.r, cast.g, cast.b,
                            0.7F * (1.0F - settle) * frameBrightness);
                }
                // Before launch large smoke falls from the marker tops. After launch it switches
                // to normal smoke, with dust near the ground.
                if (emit) {
                    double a = frameMinecraft.level.random.nextDouble() * Math.PI * 2.0;
                    double spread = zoneR * frameMinecraft.level.random.nextDouble();
                    // Smoke and dust share one random spot within the zone radius.
                    frameMinecraft.level.addParticle(
                            iLaunched ? ParticleTypes.SMOKE : ParticleTypes.LARGE_SMOKE,
                            cast.tx + Math.cos(a) * spread, cast.ty + markerH, cast.tz + Math.sin(a) * spread,
                            0.0, -0.05, 0.0);
                    frameMinecraft.level.addParticle(cast.dust,
                            cast.tx + Math.cos(a) * spread, cast.ty + 0.3, cast.tz + Math.sin(a) * spread,
                            0.0, 0.02, 0.0);
                }
            }
        }
    }

    // === SANCTUARY: protective dome rises from the ground ===

    private static void sanctuary(Cast cast, float age, float partial) {
        // Drawn at the caster: a feet circle and two dome layers with pillars on the rim, growing
        // over the impact ticks after the hit.
        if (!placeCaster(cast, partial)) {
            return;
        }
        // Zone radius at least 2 blocks.
        float zoneR = Math.max(2.0F, cast.radius);
        for (int wave = 0; wave <= cast.echoes; wave++) {
            if (!instance(cast, wave, 0, age)) {
                continue;
            }
            float brightness = frameBrightness * iFade;
            // 0 until the hit, then eases to 1 over impact ticks. Before that the circle sits at
            // half size and the dome has zero scale.
            float rise = ease(Mth.clamp(iSinceHit / Math.max(1.0F, cast.impact), 0.0F, 1.0F));
            boolean emit = mayEmit(cast);

            placeGround(casterX, casterY + 0.04, casterZ);
            // Brightness goes from 60% to full and size from half to full as the dome rises.
            drawCircle(cast, brightness * (0.6F + 0.4F * rise), (0.5F + 0.5F * rise) * zoneR / cast.scale, false, false);

            // Over the first half of the aftermath, dome and pillar alpha fall to 40% and stay
            // there.
            float holdK = 1.0F - 0.6F * Mth.clamp((iSinceHit - cast.impact)
                    / Math.max(1.0F, cast.aftermath * 0.5F), 0.0F, 1.0F);
            begin(casterX, casterY, casterZ);
            // Layered dome + pillars at its rim.
            POSE.set(BASE).rotateY(frameNow * 0.02F).scale(zoneR * rise);
            // A faint outer dome and a fainter inner dome turning the other way at 96% size.
            paint(cast.r, cast.g, cast.b, 0.3F * brightness * holdK);
            SpellMeshes.DOME.draw(POSE, frameProjection, frameShader);
            POSE.set(BASE).rotateY(-frameNow * 0.03F).scale(zoneR * 0.96F * rise);
            paint(cast.cr, cast.cg, cast.cb, 0.12F * brightness * holdK);
            SpellMeshes.DOME.draw(POSE, frameProjection, frameShader);
            // Two pillars when reduced, otherwise four, orbiting slowly at 92% of the zone radius.
            int carriers = frameReduced ? 2 : 4;
            for (int r = 0; r < carriers; r++) {
                float angle = frameNow * 0.015F + r * 6.2831855F / carriers;
                double rcx = casterX + Math.cos(angle) * zoneR * 0.92;
                double rcz = casterZ + Math.sin(angle) * zoneR * 0.92;
                begin(rcx, casterY, rcz);
                // Pillar height grows with zone size and with the rise.
                POSE.set(BASE).scale(0.25F + 0.03F * cast.tier, (1.5F + zoneR * 0.4F) * rise, 0.25F + 0.03F * cast.tier);
                paint(cast.cr, cast.cg, cast.cb, 0.7F * brightness * holdK);
                SpellMeshes.BEAM.draw(POSE, frameProjection, frameShader);
            }

            // Dust rises from inside 80% of the zone, faster once the dome is up.
            if (emit && iFade > 0.05F) {
                double a = frameMinecraft.level.random.nextDouble() * Math.PI * 2.0;
                double spread = zoneR * 0.8 * frameMinecraft.level.random.nextDouble();
                frameMinecraft.level.addParticle(cast.dust,
                        casterX + Math.cos(a) * spread, casterY + 0.2, casterZ + Math.sin(a) * spread,
                        0.0, 0.06 + 0.04 * rise, 0.0);
            }
        }
    }

    // === DASH: stamped ground circle and trailing rings ===

    private static void dash(Cast cast, float age, float partial) {
        // A ground circle that expands as it dims, with two rings left behind the caster along the
        // horizontal look direction.
        if (!placeCaster(cast, partial)) {
            return;
        }
        for (int wave = 0; wave <= cast.echoes; wave++) {
            if (!instance(cast, wave, 0, age)) {
                continue;
            }
            float brightness = frameBrightness * iFade;
            // Burst progress over impact + 2 ticks after the hit (at least 2), eased.
            float burst = ease(Mth.clamp(iSinceHit / Math.max(2.0F, cast.impact + 2.0F), 0.0F, 1.0F));

            // Ground circle expanding and fading.
            placeGround(casterX, casterY + 0.04, casterZ);
            // The circle grows from 0.8 to 1.8 of its scale while brightness halves.
            drawCircle(cast, brightness * (1.0F - 0.5F * burst), 0.8F + 1.0F * burst, false, false);

            // Rings left behind the caster along the look direction.
            float tx = lookX;
            // The heading is flattened to the ground plane, so the rings stand upright behind the
            // caster.
            float tz = lookZ;
            float tlen = Mth.sqrt(tx * tx + tz * tz);
            // With no horizontal heading (looking straight up or down) the rings are skipped.
            if (tlen > 1.0e-3F) {
                tx /= tlen;
                tz /= tlen;
                for (int r = 0; r < 2; r++) {
                    // Ring distances behind the caster grow with burst: ring 0 reaches 2 blocks
                    // and ring 1 reaches 4.4 blocks at burst 1.
                    float dist = (1.0F + r * 1.2F) * burst * 2.0F;
                    // Chest height, 0.9 above the feet.
                    begin(casterX - tx * dist, casterY + 0.9, casterZ - tz * dist);
                    aim(tx, 0.0F, tz);
                    POSE.scale(0.6F + 0.4F * burst);
                    paint(cast.cr, cast.cg, cast.cb, 0.7F * brightness * (1.0F - burst));
                    AuraMeshes.THIN_RING.draw(POSE, frameProjection, frameShader);
                }
            }

            // Dust spawns just behind the caster and drifts backward.
            if (mayEmit(cast) && iFade > 0.05F) {
                frameMinecraft.level.addParticle(cast.dust,
                        casterX - tx * 0.5 + (frameMinecraft.level.random.nextDouble() - 0.5) * 0.6,
                        casterY + 0.2 + frameMinecraft.level.random.nextDouble(),
                        casterZ - tz * 0.5 + (frameMinecraft.level.random.nextDouble() - 0.5) * 0.6,
                        -tx * 0.1, 0.02, -tz * 0.1);
            }
        }
    }

    // === BLINK: circle collapsing around the caster ===

    private static void blink(Cast cast, float age, float partial) {
        // A circle and chest glow around the caster that shrink from the hit over the rest of the
        // lifetime, with portal particles pulled inward.
        if (!placeCaster(cast, partial)) {
            return;
        }
        for (int wave = 0; wave <= cast.echoes; wave++) {
            if (!instance(cast, wave, 0, age)) {
                continue;
            }
            float brightness = frameBrightness * iFade;
            // Circle and glow shrink after the hit.
            float split = Mth.clamp(iSinceHit / Math.max(1.0F, cast.total - 1.0F), 0.0F, 1.0F);
            // The circle shrinks from growth 1.6 to 0.3, eased over the same span.
            placeGround(casterX, casterY + 0.04, casterZ);
            // split runs over total - 1 ticks from the hit, so it rarely reaches 1 before the cast
            // expires.
            drawCircle(cast, brightness, 1.6F - 1.3F * ease(split), false, false);
            begin(casterX, casterY + 0.9, casterZ);
            // The glow shrinks from 1.4 to 0.2 and fades with split.
            glow(1.2F * (1.0F - split) + 0.2F, cast.cr, cast.cg, cast.cb, 0.6F * brightness * (1.0F - split));
            // Portal particles start 0.6 out at head height and move inward.
            if (mayEmit(cast) && iFade > 0.05F) {
                double a = frameMinecraft.level.random.nextDouble() * Math.PI * 2.0;
                frameMinecraft.level.addParticle(ParticleTypes.PORTAL,
                        casterX + Math.cos(a) * 0.6, casterY + 1.0, casterZ + Math.sin(a) * 0.6,
                        -Math.cos(a) * 0.3, 0.1, -Math.sin(a) * 0.3);
            }
        }
    }

    // === WARD: shell around the caster ===

    private static void ward(Cast cast, float age, float partial) {
        // A feet circle, a two-layer shell at torso height, a rune ring rising from the feet and
        // three vertical rings, all blooming over the ticks after the hit.
        if (!placeCaster(cast, partial)) {
            return;
        }
        for (int wave = 0; wave <= cast.echoes; wave++) {
            if (!instance(cast, wave, 0, age)) {
                continue;
            }
            float brightness = frameBrightness * iFade;
            // Bloom eases to 1 over impact + 2 ticks after the hit. Before the hit the shell has
            // zero size.
            float bloom = ease(Mth.clamp(iSinceHit / Math.max(1.0F, cast.impact + 2.0F), 0.0F, 1.0F));
            // Over the first half of the aftermath, alpha drops to 50% and then holds.
            float breakK = 1.0F - 0.5F * Mth.clamp((iSinceHit - cast.impact)
                    / Math.max(1.0F, cast.aftermath * 0.5F), 0.0F, 1.0F);

            placeGround(casterX, casterY + 0.04, casterZ);
            drawCircle(cast, brightness, 0.6F + 0.4F * bloom, false, false);
            // Shell around torso height.
            float shell = (1.3F + 0.06F * cast.tier) * bloom;
            // Shell radius 1.3 + 0.06 per tier at full bloom, centred 0.95 above the feet.
            begin(casterX, casterY + 0.95, casterZ);
            // The outer shell and a 96% inner shell turn in opposite directions.
            POSE.set(BASE).rotateY(frameNow * 0.03F).scale(shell);
            paint(cast.r, cast.g, cast.b, 0.3F * brightness * breakK);
            SpellMeshes.SHELL.draw(POSE, frameProjection, frameShader);
            POSE.set(BASE).rotateY(-frameNow * 0.04F).scale(shell * 0.96F);
            paint(cast.cr, cast.cg, cast.cb, 0.12F * brightness * breakK);
            SpellMeshes.SHELL.draw(POSE, frameProjection, frameShader);
            // Rune ring rising from the feet.
            float rise = Mth.clamp(iSinceHit / Math.max(1.0F, cast.impact + 4.0F), 0.0F, 1.0F);
            // The rune ring rises 1.1 blocks over impact + 4 ticks while shrinking to 70% of the
            // circle scale.
            placeGround(casterX, casterY + 0.1 + rise * 1.1, casterZ);
            // placeGround resets POSE, so this rotation and scale start fresh.
            POSE.rotateY(-frameNow * 0.06F).scale(cast.scale * (1.0F - 0.3F * rise));
            paint(cast.cr, cast.cg, cast.cb, 0.8F * brightness * breakK);
            AuraMeshes.RUNES.draw(POSE, frameProjection, frameShader);
            if (!frameReduced) {
                // Three vertical rings, 60 degrees (1.047 rad) apart around Y, each spinning at
                // its own rate within its plane.
                for (int r = 0; r < 3; r++) {
                    // The X quarter-turn stands the ring upright before it spins about its own
                    // axis.
                    POSE.set(BASE).rotateY(r * 1.047F + frameNow * 0.02F).rotateX((float) (Math.PI / 2.0))
                            .rotateZ(frameNow * 0.03F * (r + 1)).scale(shell);
                    paint(cast.r, cast.g, cast.b, 0.45F * brightness * breakK);
                    AuraMeshes.THIN_RING.draw(POSE, frameProjection, frameShader);
                }
            }
            if (mayEmit(cast) && iFade > 0.05F) {
                double a = frameMinecraft.level.random.nextDouble() * Math.PI * 2.0;
                frameMinecraft.level.addParticle(cast.dust,
                        casterX + Math.cos(a) * shell, casterY + 0.3 + frameMinecraft.level.random.nextDouble() * 1.4,
                        casterZ + Math.sin(a) * shell, 0.0, 0.02, 0.0);
            }
        }
    }

    // === RESTORE: healing glow and rising motes around the caster ===

    private static void restore(Cast cast, float age, float partial) {
        // A feet circle, a chest glow that swells and fades over the lifetime, and motes
        // spiralling upward.
        if (!placeCaster(cast, partial)) {
            return;
        }
        for (int wave = 0; wave <= cast.echoes; wave++) {
            if (!instance(cast, wave, 0, age)) {
                continue;
            }
            float brightness = frameBrightness * iFade;
            // Progress from the hit across total - 1 ticks.
            float t = Mth.clamp(iSinceHit / Math.max(1.0F, cast.total - 1.0F), 0.0F, 1.0F);
            // sin(pi * t) is 0 at the hit, peaks at mid-life and returns to 0 at the end.
            float breathe = Mth.sin(t * (float) Math.PI);

            placeGround(casterX, casterY + 0.04, casterZ);
            // The circle grows from 0.7 to full within the first quarter of t.
            drawCircle(cast, brightness, 0.7F + 0.3F * ease(Math.min(1.0F, t * 4.0F)), false, false);
            // Chest glow that swells and fades over the lifetime.
            begin(casterX, casterY + 1.1, casterZ);
            // Both glows widen with t while their alpha follows the breathing curve.
            glow(0.5F + 0.9F * t, cast.cr, cast.cg, cast.cb, 0.55F * brightness * breathe);
            glow(0.3F + 0.3F * t, cast.r, cast.g, cast.b, 0.5F * brightness * breathe);
            // Motes spiral upward around the caster and fade as they climb.
            float climb = (frameNow * 0.08F) % 1.0F;
            // One mote when reduced, otherwise two on opposite sides (pi apart).
            int motes = frameReduced ? 1 : 2;
            for (int r = 0; r < motes; r++) {
                // Motes circle at 0.35 rad per tick. climb restarts every 12.5 ticks (1 / 0.08).
                float angle = frameNow * 0.35F + r * (float) Math.PI;
                // Height goes from 0.1 to 2.3 blocks, while the orbit radius shrinks from 0.7
                // toward 0.35.
                float rh = 0.1F + climb * 2.2F;
                // Each mote is a glow at its own position, fading as it climbs.
                begin(casterX + Mth.cos(angle) * 0.7F * (1.0F - climb * 0.5F), casterY + rh,
                        casterZ + Mth.sin(angle) * 0.7F * (1.0F - climb * 0.5F));
                glow(0.28F, cast.cr, cast.cg, cast.cb, 0.7F * brightness * (1.0F - climb));
            }

            // Two dust particles rise straight up from the same orbit angles as the motes.
            if (mayEmit(cast) && iFade > 0.05F) {
                for (int r = 0; r < 2; r++) {
                    double a = frameNow * 0.35F + r * Math.PI;
                    frameMinecraft.level.addParticle(cast.dust,
                            casterX + Math.cos(a) * 0.7, casterY + 0.2, casterZ + Math.sin(a) * 0.7,
                            0.0, 0.12, 0.0);
                }
            }
        }
    }

    // === BUFF: buff rings run up the caster ===

    private static void buff(Cast cast, float age, float partial) {
        // A feet circle and up to three rings climbing the caster one after another after the hit,
        // each flashing a glow at the top.
        if (!placeCaster(cast, partial)) {
            return;
        }
        for (int wave = 0; wave <= cast.echoes; wave++) {
            if (!instance(cast, wave, 0, age)) {
                continue;
            }
            float brightness = frameBrightness * iFade;
            placeGround(casterX, casterY + 0.04, casterZ);
            // The circle grows from 0.7 to full over the first 4 ticks after the hit.
            drawCircle(cast, brightness, 0.7F + 0.3F * ease(Mth.clamp(iSinceHit / 4.0F, 0.0F, 1.0F)), false, false);

            // One ring when reduced, otherwise three.
            int rings = frameReduced ? 1 : 3;
            for (int r = 0; r < rings; r++) {
                // Rings start 3 ticks apart and each climbs for 8 ticks. Ring 2 runs from 6 to 14
                // ticks after the hit.
                float t = Mth.clamp((iSinceHit - r * 3.0F) / 8.0F, 0.0F, 1.0F);
                // Rings that haven't started or have finished are skipped.
                if (t <= 0.0F || t >= 1.0F) {
                    continue;
                }
                // Height eases from 0.1 to 2.5 blocks.
                float rise = 0.1F + ease(t) * 2.4F;
                placeGround(casterX, casterY + rise, casterZ);
                // Rings alternate spin and shrink to 60% of the circle scale as they climb.
                POSE.rotateY(frameNow * 0.2F * (r % 2 == 0 ? 1.0F : -1.0F)).scale(cast.scale * (0.9F - 0.3F * t));
                paint(cast.cr, cast.cg, cast.cb, 0.85F * brightness * (1.0F - t * 0.5F));
                AuraMeshes.THIN_RING.draw(POSE, frameProjection, frameShader);
                // Over the last 20% of the climb, (t - 0.8) * 5 ramps the top glow from 0 to 1.
                if (t > 0.8F) {
                    // Glow at the top as a ring arrives.
                    begin(casterX, casterY + 2.4, casterZ);
                    glow(0.9F, cast.cr, cast.cg, cast.cb, 0.6F * brightness * (t - 0.8F) * 5.0F);
                }
            }

            // Dust at a random point on a 0.5 radius rises quickly at 0.25.
            if (mayEmit(cast) && iFade > 0.05F) {
                double a = frameMinecraft.level.random.nextDouble() * Math.PI * 2.0;
                frameMinecraft.level.addParticle(cast.dust,
                        casterX + Math.cos(a) * 0.5, casterY + 0.2, casterZ + Math.sin(a) * 0.5,
                        0.0, 0.25, 0.0);
            }
        }
    }

    // === Instance clock ===

    private static boolean spawnTick(Cast cast) {
        // Returns true on the first frame of each new game tick for this cast and records that
        // tick. Any later frame in the same tick returns false.
        if (frameMinecraft.level == null) {
            return false;
        }
        long tick = frameMinecraft.level.getGameTime();
        // Repeat frames within a tick keep the count, so high frame rates don't multiply
        // particles.
        if (tick == cast.particleTick) {
            return false;
        }
        cast.particleTick = tick;
        return true;
    }

    private static float ease(float t) {
        // Cubic ease-out: 1 - (1 - t)^3, clamped. An input of 0.5 gives 0.875, so motion starts
        // fast and settles.
        float k = 1.0F - Mth.clamp(t, 0.0F, 1.0F);
        return 1.0F - k * k * k;
    }

    // === Placement ===

    private static float beginDistance;

    /**
     * Sets BASE to the model-view matrix moved to the point, relative to the camera, so floats
     * stay precise far from the world origin. It also stores the camera distance, which glow and
     * the rock/ball sizes read until the next begin.
     */
    private static void begin(double x, double y, double z) {
        float dx = (float) (x - cameraPos.x);
        float dy = (float) (y - cameraPos.y);
        float dz = (float) (z - cameraPos.z);
        beginDistance = Mth.sqrt(dx * dx + dy * dy + dz * dz);
        // Offsets are taken from the camera position before the float cast, keeping the numbers
        // small.
        BASE.set(frameModelView).translate(dx, dy, dz);
    }

    /**
     * Tints every following mesh draw. Alpha is clamped to 0..1 so overbright products stay valid.
     */
    private static void paint(float r, float g, float b, float a) {
        RenderSystem.setShaderColor(r, g, b, Mth.clamp(a, 0.0F, 1.0F));
    }

    /**
     * Rotates BASE by the camera's orientation, then a quarter turn about X, so a flat mesh faces
     * the viewer, at the given scale.
     */
    private static void billboard(float scale) {
        SPIN.set(camera.rotation());
        POSE.set(BASE).rotate(SPIN).rotateX((float) (Math.PI / 2.0)).scale(scale);
    }

    /**
     * Camera-facing glow disc at the BASE position. Its size is capped by the
     * distance to the camera, and it fades out very close to the camera.
     */
    private static void glow(float baseScale, float r, float g, float b, float a) {
        // A glow never exceeds 35% of its camera distance. At 2 blocks away a glow is at most 0.7
        // wide.
        float absolute = Math.min(baseScale, beginDistance * 0.35F);
        // Fades over 0.4..1.6 blocks from the camera. At 1 block the alpha is halved, and closer
        // than 0.4 nothing draws.
        float nearFade = Mth.clamp((beginDistance - 0.4F) / 1.2F, 0.0F, 1.0F);
        // Nothing is drawn for zero size, full near fade or zero alpha.
        if (absolute <= 0.0F || nearFade <= 0.0F || a <= 0.0F) {
            return;
        }
        billboard(absolute);
        paint(r, g, b, a * nearFade);
        AuraMeshes.GLOW_DISC.draw(POSE, frameProjection, frameShader);
    }

    /** Sets POSE at the BASE position with its Y axis turned along the given direction. */
    private static void aim(float dx, float dy, float dz) {
        DIRECTION.set(dx, dy, dz);
        // The shortest rotation taking +Y onto the direction. Meshes built along Y then extend
        // along it.
        ALIGN.rotationTo(UP, DIRECTION);
        POSE.set(BASE).rotate(ALIGN);
    }

    /**
     * Looks up the caster and, from its interpolated position and view, fills the caster, eye,
     * look and front fields and sets POSE for the caster circle. Returns false when the caster is
     * not loaded, and callers then skip the cast for this frame.
     */
    private static boolean placeCaster(Cast cast, float partial) {
        Entity entity = frameMinecraft.level.getEntity(cast.entityId);
        if (entity == null) {
            return false;
        }

        // Interpolating between the previous and current tick positions keeps circles attached to
        // a moving caster between ticks.
        double x = Mth.lerp(partial, entity.xo, entity.getX());
        double y = Mth.lerp(partial, entity.yo, entity.getY());
        double z = Mth.lerp(partial, entity.zo, entity.getZ());
        eyeX = x;
        // Eye position used by ring for the small circles and by the front point.
        eyeY = y + entity.getEyeHeight();
        eyeZ = z;
        casterX = x;
        casterY = y;
        casterZ = z;
        // Entity view angles in degrees, converted to radians.
        float yaw = entity.getViewYRot(partial) * DEG_TO_RAD;
        float pitch = entity.getViewXRot(partial) * DEG_TO_RAD;
        float horizontal = Mth.cos(pitch);
        // The look vector from yaw and pitch. Yaw 0, pitch 0 gives (0, 0, 1), and pitch -90
        // (looking up) gives (0, 1, 0).
        DIRECTION.set(-Mth.sin(yaw) * horizontal, -Mth.sin(pitch), Mth.cos(yaw) * horizontal);

        // A degenerate direction would break the normalisation and the rotation below, so the cast
        // is skipped.
        if (DIRECTION.lengthSquared() < 1.0e-6F) {
            return false;
        }

        DIRECTION.normalize();
        lookX = DIRECTION.x;
        lookY = DIRECTION.y;
        lookZ = DIRECTION.z;
        // Front point 1.7 blocks along the look vector from the eye, lowered by 0.1.
        frontX = x + lookX * FRONT_DISTANCE;
        frontY = eyeY - 0.1 + lookY * FRONT_DISTANCE;
        frontZ = z + lookZ * FRONT_DISTANCE;
        // Mode 2 keeps POSE unrotated at the feet so the circle lies flat. Every other mode faces
        // the front point along the look direction.
        if (cast.mode == 2) {
            // Mode 2: flat at the caster's feet.
            POSE.set(frameModelView).translate(
                    (float) (x - cameraPos.x), (float) (y + 0.04 - cameraPos.y),
                    (float) (z - cameraPos.z));
            return true;
        }

        placeFront(frontX, frontY, frontZ, lookX, lookY, lookZ);
        return true;
    }

    /**
     * POSE is moved to the point relative to the camera and its Y axis turned onto the direction,
     * so a circle built in the XZ plane faces along it.
     */
    private static void placeFront(double x, double y, double z, float dx, float dy, float dz) {
        POSE.set(frameModelView).translate((float) (x - cameraPos.x), (float) (y - cameraPos.y), (float) (z - cameraPos.z));
        DIRECTION.set(dx, dy, dz);
        ALIGN.rotationTo(UP, DIRECTION);
        POSE.rotate(ALIGN);
    }

    /**
     * POSE moved to the point relative to the camera with no rotation, so flat meshes lie on the
     * ground.
     */
    private static void placeGround(double x, double y, double z) {
        POSE.set(frameModelView).translate((float) (x - cameraPos.x), (float) (y - cameraPos.y), (float) (z - cameraPos.z));
    }

    // === Circle drawing ===

    private static void drawCircle(Cast cast, float brightness, float growth, boolean front, boolean ground) {
        // Front circles are drawn 5% larger. Growth 3 at scale 2 gives a 6-block circle.
        float circleScale = cast.scale * growth * (front ? 1.05F : 1.0F);
        // The spin angle in degrees, one per tick, with the direction chosen by design parity.
        // drawLayers converts it to radians.
        float spin = frameNow * (CircleDesigns.design(cast.variant) % 2 == 0 ? 1.0F : -1.0F);
        // The facing is saved in ORIGIN because drawLayers overwrites POSE with each layer's pose.
        Matrix4f facing = ORIGIN.set(POSE);

        drawLayers(facing, CircleDesigns.of(cast.variant), circleScale, spin, brightness, cast);

        // The marker column stands on target circles and is skipped in reduced mode.
        if (ground && !frameReduced) {
            // Marker column standing on the circle.
            POSE.set(facing).scale(circleScale * 0.85F, circleScale * 3.2F, circleScale * 0.85F);
            RenderSystem.setShaderColor(cast.r, cast.g, cast.b, Mth.clamp(brightness * 0.45F, 0.0F, 1.0F));
            AuraMeshes.COLUMN.draw(POSE, frameProjection, frameShader);
        }

        // Extra circles for stack 2 or 3. Stack 1 draws only the main circle.
        for (int level = 1; level < cast.stack; level++) {
            // Front stacks shrink by 0.72 per level and others by 0.8. Level 2 of a front stack is
            // 0.5184 of the base.
            float scale = (float) Math.pow(front ? 0.72 : 0.8, level);
            float opacity = 1.0F;
            float offset;

            if (front || ground) {
                // Front and ground stacks sit at fixed heights along the circle's normal. Front
                // level 2 at scale 4 is 0.7 * 2 * 2 = 2.8 up.
                offset = (front ? 0.7F : 0.9F) * level * Math.max(1.0F, cast.scale * 0.5F);
            } else {
                // Stacked echo circles rise and fade in a loop.
                float wave = (frameNow * 0.03F + (float) level / cast.stack) % 1.0F;
                // Other stacks loop upward to 2.6 blocks while fading out, with levels spread
                // evenly in phase.
                offset = wave * 2.6F;
                opacity = 1.0F - wave;
            }

            // STACKED keeps ORIGIN untouched, so every level starts from the same facing.
            Matrix4f levelPose = STACKED.set(facing).translate(0.0F, offset, 0.0F);
            // Higher levels counter-rotate faster, 30% more per level.
            drawLayers(levelPose, CircleDesigns.ECHO, circleScale * scale, -spin * (1.0F + level * 0.3F), brightness * opacity, cast);
        }
    }

    /**
     * Draws each layer of a design around a shared base pose. Each layer adds its own rotation
     * offset, spin multiplier, scale and alpha.
     */
    private static void drawLayers(Matrix4f base, CircleDesigns.Layer[] layers, float scale, float spin, float brightness, Cast cast) {
        for (CircleDesigns.Layer layer : layers) {
            // Reduced quality drops layers marked as detail.
            if (frameReduced && layer.detail()) {
                continue;
            }
            // Layer angles are in degrees and converted here. A layer with offset 30 and spin
            // multiplier 2 at spin 10 sits at 50 degrees.
            POSE.set(base).rotateY((layer.offset() + spin * layer.spin()) * DEG_TO_RAD).scale(scale * layer.scale());
            // The base colour with the layer's alpha share, clamped to 0..1.
            RenderSystem.setShaderColor(cast.r, cast.g, cast.b, Mth.clamp(brightness * layer.alpha(), 0.0F, 1.0F));
            layer.mesh().draw(POSE, frameProjection, frameShader);
        }
    }
}
