package com.solsaren.spell;

import com.solsaren.core.PurityBuffs;
import com.solsaren.damage.ModDamageTypes;
import com.solsaren.registry.AttachmentRegistries;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * What a resolved spell actually does, by {@linkplain Sigil.Kind kind}: damage, elemental riders,
 * particles, sounds and terrain edits.
 */
public final class SpellEffects {

    /**
     * Blocks ahead of the eye at which the single beam's muzzle effect sits, and the furthest a
     * drawn lane is pushed out from its origin.
     */
    static final double VISUAL_START = 2.6;

    private SpellEffects() {}

    /**
     * Resolves a spell's effect by its {@linkplain Sigil.Kind kind}, with an optional fixed anchor.
     *
     * <p>{@code target} is the point the spell works on; null means the point is taken from the
     * caster's current aim, and only for sigils that work at a target.</p>
     *
     * @return whether the spell's core effect actually happened.
     */
    public static boolean resolve(ServerPlayer caster, SpellRecipe recipe, SpellStats stats,
                                  int[] colors, @Nullable Vec3 target, long seed) {
        Sigil sigil = recipe.sigil();
        // One budget per cast: every lane, strike and meteor of this cast, including the delayed
        // ones, draws its terrain edits from it.
        SpellTerrain.Budget budget = SpellTerrain.budget(stats);
        // Only spells that anchor in the world need an aim point.
        Vec3 aim = target != null ? target : (sigil.atTarget() ? aimPoint(caster, sigil, stats) : null);
        // Only BLINK, DASH and UTILITY can report that nothing happened; every other kind reports
        // true.
        return switch (sigil.kind()) {
            case BEAM -> { beam(caster, sigil, stats, budget, seed); yield true; }
            case STRIKE -> { strike(caster, sigil, stats, budget, aim, seed); yield true; }
            case WARD -> { ward(caster, sigil, stats); yield true; }
            case RESTORE -> { restore(caster, sigil, stats); yield true; }
            case BLINK -> blink(caster, sigil, stats);
            case NOVA -> { nova(caster, sigil, stats, budget, aim); yield true; }
            case METEOR -> { meteor(caster, sigil, stats, budget, aim, seed); yield true; }
            case PILLAR -> { SpellKinds.pillar(caster, sigil, stats, budget, aim, seed); yield true; }
            case CONE -> { SpellKinds.cone(caster, sigil, stats, budget); yield true; }
            case WAVE -> { SpellKinds.wave(caster, sigil, stats, budget); yield true; }
            case BARRAGE -> { SpellKinds.barrage(caster, sigil, stats, budget, seed); yield true; }
            case RAIN -> { SpellKinds.rain(caster, sigil, stats, budget, aim); yield true; }
            case VORTEX -> { SpellKinds.vortex(caster, sigil, stats, budget, aim); yield true; }
            case SANCTUARY -> { SpellKinds.sanctuary(caster, sigil, stats, budget); yield true; }
            case BUFF -> { SpellKinds.buff(caster, sigil, stats); yield true; }
            case CURSE -> { SpellKinds.curse(caster, sigil, stats, budget, aim); yield true; }
            case DASH -> SpellKinds.dash(caster, sigil, stats, budget);
            case UTILITY -> Rites.cast(caster, recipe, stats, budget, colors);
        };
    }

    /** Whether this entity can be harmed by a spell the caster throws. */
    public static boolean canHarm(ServerPlayer caster, LivingEntity entity) {
        if (entity == caster || !entity.isAlive() || entity.isSpectator()) return false;
        if (caster.isAlliedTo(entity)) return false;
        // Never the caster's own pets.
        return !(entity instanceof TamableAnimal pet && pet.isOwnedBy(caster));
    }

    /**
     * The {@code index}-th ray of a fan, alternating right and left in steps of six degrees.
     * Index 0 is dead ahead.
     */
    static Vec3 fan(Vec3 look, int index) {
        return fan(look, index, 6d);
    }

    static Vec3 fan(Vec3 look, int index, double stepDegrees) {
        if (index == 0) return look;
        // Pairs share a magnitude and the odd index takes the positive angle: index 1 is +6, 2 is
        // -6, 3 is +12, 4 is -12 degrees.
        double degrees = ((index + 1) / 2) * stepDegrees * (index % 2 == 1 ? 1 : -1);
        return look.yRot((float) Math.toRadians(degrees));
    }

    record Hit(LivingEntity entity, Vec3 point, double distance) {}

    record Trace(List<Hit> hits, Vec3 end, boolean blocked) {}

    /** Walks a ray: where it stops, and everyone it crosses on the way, nearest first. */
    static Trace trace(ServerPlayer caster, Vec3 eye, Vec3 dir, double range) {
        Level level = caster.level();
        Vec3 far = eye.add(dir.scale(range));
        BlockHitResult block = level.clip(
                new ClipContext(eye, far, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        boolean blocked = block.getType() != HitResult.Type.MISS;
        Vec3 end = blocked ? block.getLocation() : far;

        // The query box is padded past the 0.3 inflation used below, so no entity the clip could
        // reach is missed.
        AABB sweep = new AABB(eye, end).inflate(1.0);
        List<Hit> hits = new ArrayList<>();
        for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class, sweep,
                e -> canHarm(caster, e))) {
            // The padded box lets a thin ray clip an entity it only grazes; the result is where
            // the ray enters that box.
            Optional<Vec3> point = entity.getBoundingBox().inflate(0.3).clip(eye, end);
            if (point.isPresent()) hits.add(new Hit(entity, point.get(), eye.distanceTo(point.get())));
        }
        hits.sort(Comparator.comparingDouble(Hit::distance));
        return new Trace(hits, end, blocked);
    }

    /**
     * Deals one bolt's damage, scaled by purity and the element, and rides the element on the target.
     *
     * @return the health and absorption the target actually lost — 0 when the hurt was refused.
     */
    public static float hit(ServerPlayer caster, LivingEntity target, double damage, SpellStats stats) {
        return hit(caster, target, damage, stats, true);
    }

    /**
     * @param rider whether the element's own rider effect may fire on this hit.
     */
    static float hit(ServerPlayer caster, LivingEntity target, double damage, SpellStats stats, boolean rider) {
        // Must be read before the hurt call; dealt is the difference.
        float before = target.getHealth() + target.getAbsorptionAmount();
        target.invulnerableTime = 0;   // so consecutive bolts actually land

        double scaled = PurityBuffs.buffedDamage(damage, caster.getData(AttachmentRegistries.MANA_DATA))
                * stats.element().damageFactor(target);
        // A refused hurt skips knockback, elements, rider and lifesteal too.
        if (!target.hurt(ModDamageTypes.spell(caster), (float) scaled)) return 0;

        // Read after the blow: what actually came off health and absorption.
        float dealt = Math.max(0f, before - (target.isAlive() ? target.getHealth() + target.getAbsorptionAmount() : 0f));

        if (target.isAlive()) {
            if (stats.knockback() > 0) {
                // The push points away from the caster, at half the spell's knockback strength.
                target.knockback(stats.knockback() * 0.5, caster.getX() - target.getX(), caster.getZ() - target.getZ());
            }
            if (stats.burnSeconds() > 0) target.igniteForSeconds((float) (stats.burnSeconds() * stats.duration()));
            if (stats.frostLevel() > 0) {
                target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN,
                        (int) (60 * stats.duration()) + 20 * stats.frostLevel(), stats.frostLevel(), false, true));
                int freeze = target.getTicksFrozen() + 60;
                // Each hit adds 60 frozen ticks, capped 40 ticks past full freeze, so repeated
                // bolts cannot stack freezing without limit.
                target.setTicksFrozen(Math.min(target.getTicksRequiredToFreeze() + 40, freeze));
            }
            if (rider) stats.element().rider(caster, target, stats.duration());
        }

        // Lifesteal only answers damage that actually landed.
        if (stats.leech() > 0 && dealt > 0) caster.heal((float) (dealt * stats.leech()));
        return dealt;
    }

    /**
     * Jumps to the nearest unstruck entity within six blocks of the last one, up to
     * {@code stats.chain()} times, each hop dealing 70% of the previous one.
     */
    static void chain(ServerPlayer caster, LivingEntity from, double damage, SpellStats stats, Set<LivingEntity> struck) {
        ServerLevel level = (ServerLevel) caster.level();
        ParticleOptions arc = arc(stats.element());
        LivingEntity current = from;
        double carried = damage;
        for (int i = 0; i < stats.chain(); i++) {
            // Reduced before the first hop, so with damage 10 the hops deal 7, then 4.9, then
            // 3.43.
            carried *= 0.7;
            LivingEntity next = null;
            double best = Double.MAX_VALUE;
            for (LivingEntity candidate : level.getEntitiesOfClass(LivingEntity.class,
                    current.getBoundingBox().inflate(6.0), e -> canHarm(caster, e) && !struck.contains(e))) {
                double distance = candidate.distanceToSqr(current);
                if (distance < best) { best = distance; next = candidate; }
            }
            // With no one left in reach the whole chain ends, even if hops remain.
            if (next == null) return;
            Vec3 hopFrom = current.getBoundingBox().getCenter();
            Vec3 hopTo = next.getBoundingBox().getCenter();
            line(level, hopFrom, hopTo, arc, 0.4);
            // A thin beam drawn over the particle arc.
            SpellFx.beam(level, SpellFx.Style.of(caster, stats.element()), hopFrom, hopTo, 0.07f, 9, 16);
            // Marked before the hit so no later hop or lane chains back to it.
            struck.add(next);
            hit(caster, next, carried, stats);
            current = next;
        }
    }

    static void blast(ServerPlayer caster, Vec3 center, double radius, double damage, SpellStats stats,
                      Set<LivingEntity> skip) {
        blast(caster, center, radius, damage, stats, skip, true);
    }

    static void blast(ServerPlayer caster, Vec3 center, double radius, double damage, SpellStats stats,
                      Set<LivingEntity> skip, boolean rider) {
        ServerLevel level = (ServerLevel) caster.level();
        AABB box = new AABB(center, center).inflate(radius);
        for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class, box,
                e -> canHarm(caster, e) && !skip.contains(e))) {
            // A box query first, then a round test on the entity's centre; half its width is added
            // so a large mob whose edge is inside still counts. Radius 3 and width 1.4 allow 3.7.
            if (entity.getBoundingBox().getCenter().distanceTo(center) <= radius + entity.getBbWidth() * 0.5) {
                // The caller's set collects everyone hit here and keeps a second blast from
                // hitting them again.
                skip.add(entity);
                hit(caster, entity, damage, stats, rider);
            }
        }
    }

    // Beams.

    private static void beam(ServerPlayer caster, Sigil sigil, SpellStats stats, SpellTerrain.Budget budget,
                             long seed) {
        ServerLevel level = (ServerLevel) caster.level();
        Vec3 eye = caster.getEyePosition();
        Vec3 look = caster.getViewVector(1f);
        // Shared by every lane: chains and splash skip anyone in it. A lane's direct hits do not
        // check it.
        Set<LivingEntity> struck = new HashSet<>();

        // Zero beams takes this path too.
        int count = stats.beams();
        if (count <= 1) {
            // The ray starts at the eye; only the drawn lane starts 0.6 ahead and a quarter block
            // lower.
            fireBeam(caster, sigil, stats, eye, eye.add(look.scale(0.6)).add(0, -0.25, 0), look, 1.0, struck, budget);
            ElementFx.muzzle(level, stats.element(),
                    eye.add(look.scale(VISUAL_START)).add(0, -0.25, 0), look, stats.tier());
            SpellSounds.play(level, caster.getX(), caster.getY(), caster.getZ(),
                    sigil.element().castSound(), SoundSource.PLAYERS, 0.8f, 1.2f);
            return;
        }

        // Several lanes converging on one aim point, fired from a ring in front of the caster.
        Trace first = trace(caster, eye, look, stats.range());
        // Fixed at cast time from the first entity hit, or else where the ray stops. Delayed lanes
        // still aim here while their origins follow the caster's current eye and look.
        Vec3 aim = first.hits().isEmpty() ? first.end() : first.hits().get(0).point();
        for (int i = 0; i < count; i++) {
            // A per-iteration copy for the lambda.
            int index = i;
            Runnable fire = () -> {
                // Checked again inside the task, because delayed lanes run later and the cast may
                // no longer be able to resolve.
                if (!SpellCaster.canResolve(caster, level)) return;
                Vec3 origin = ringOrigin(caster.getEyePosition(), caster.getViewVector(1f),
                        index, count, seed);
                // Each lane starts from its own ring slot but aims at the shared point.
                Vec3 dir = aim.subtract(origin);
                // A lane whose origin sits on the aim point has no direction; it falls back to the
                // current look.
                dir = dir.lengthSqr() < 1.0e-6 ? caster.getViewVector(1f) : dir.normalize();
                fireBeam(caster, sigil, stats, origin, origin, dir, 1.0, struck, budget);
                // Muzzle effect and sound only on every third lane.
                if (index % 3 == 0) {
                    ElementFx.muzzle(level, stats.element(), origin, dir, stats.tier());
                    SpellSounds.play(level, origin.x, origin.y, origin.z, sigil.element().castSound(),
                            SoundSource.PLAYERS, 0.6f, 1.2f + 0.05f * index);
                }
            };
            // The first lane fires now, the rest at their staggered launch offsets.
            if (i == 0) fire.run();
            else DelayedTasks.later(SpellTimelines.launchOffset(count, i), fire);
        }
    }

    /**
     * Where each lane of a volley is drawn from: a point on an oval ring 1.8 blocks ahead of the
     * eye, squashed vertically to 0.77 of its width and dropped slightly below eye level.
     */
    static Vec3 ringOrigin(Vec3 eye, Vec3 look, int index, int count, long seed) {
        // Looking straight up or down makes this cross product vanish, so the world x axis stands
        // in.
        Vec3 side = look.cross(new Vec3(0, 1, 0));
        side = side.lengthSqr() < 1.0e-4 ? new Vec3(1, 0, 0) : side.normalize();
        // Perpendicular to both, giving the ring's vertical axis.
        Vec3 up = side.cross(look).normalize();
        double a = ringAngle(index, count, seed);
        double r = ringRadius(index, seed);
        return eye.add(look.scale(1.8))
                .add(side.scale(Math.cos(a) * r))
                .add(up.scale(Math.sin(a) * r * 0.77))
                .add(0, -0.2, 0);
    }

    /** Phase of a lane on the ring: evenly spaced, jittered on CastSpread stream 1. */
    public static double ringAngle(int index, int count, long seed) {
        // Example: count 4, index 1 gives a quarter turn plus 0.6, about 2.17 radians, before
        // jitter. The max guards a zero count.
        return 2 * Math.PI * index / Math.max(1, count) + 0.6
                + CastSpread.jitter(seed, index, 1) * 0.35;
    }

    /** Radius of a lane's ring slot, jittered on CastSpread stream 2. */
    public static double ringRadius(int index, long seed) {
        // Base radius 1.30; the jitter term scales it by up to 20% of its value per unit of
        // jitter.
        return 1.30 * (1.0 + 0.20 * CastSpread.jitter(seed, index, 2));
    }

    /**
     * Fires one beam along {@code dir} and resolves it: damage, chains, effects and terrain.
     *
     * @return the impact point.
     */
    static Vec3 fireBeam(ServerPlayer caster, Sigil sigil, SpellStats stats, Vec3 origin, Vec3 drawFrom,
                         Vec3 dir, double powerScale, Set<LivingEntity> struck, SpellTerrain.Budget budget) {
        return fireBeam(caster, sigil, stats, origin, drawFrom, dir, powerScale, struck, budget, false);
    }

    /**
     * Where the drawn lane starts: {@code drawFrom} if it is already far enough from the origin,
     * otherwise a point along {@code dir} at {@code VISUAL_START} or half the lane's length,
     * whichever is shorter.
     */
    static Vec3 pastCircle(Vec3 origin, Vec3 drawFrom, Vec3 dir, Vec3 impact) {
        double total = origin.distanceTo(impact);
        // Example: an impact 3 blocks out gives an offset of 1.5, so a drawFrom 0.6 out is moved
        // to 1.5. Past 5.2 blocks the offset stays at VISUAL_START.
        double offset = Math.min(VISUAL_START, total * 0.5);
        if (origin.distanceTo(drawFrom) >= offset) return drawFrom;
        return origin.add(dir.normalize().scale(offset));
    }

    /** @param projectile whether the caller draws its own projectile, so the lane and its bloom are not drawn. */
    static Vec3 fireBeam(ServerPlayer caster, Sigil sigil, SpellStats stats, Vec3 origin,
                         Vec3 drawFrom, Vec3 dir, double powerScale, Set<LivingEntity> struck,
                         SpellTerrain.Budget budget, boolean projectile) {
        ServerLevel level = (ServerLevel) caster.level();
        Trace trace = trace(caster, origin, dir, stats.range());

        // The beam hits one entity plus one more per point of pierce; it stops at the last one.
        int limit = stats.pierce() + 1;
        Vec3 impact = trace.end();
        int landed = 0;
        double damage = stats.power() * powerScale;
        for (Hit hit : trace.hits()) {
            // The limit stops further direct hits; the impact stays where the last one landed.
            if (landed >= limit) break;
            landed++;
            struck.add(hit.entity());
            hit(caster, hit.entity(), damage, stats);
            // The impact moves to an entity only when the pierce limit is used up. Otherwise the
            // beam passes everyone and ends at the block or at full range.
            if (landed == limit) impact = hit.point();
            // Each directly hit entity starts its own chain from the full beam damage.
            chain(caster, hit.entity(), damage, stats, struck);
        }

        SpellFx.Style style = SpellFx.Style.of(caster, sigil);
        if (!projectile) {
            drawFrom = pastCircle(origin, drawFrom, dir, impact);
            SpellFx.beam(level, style, drawFrom, impact, 0.11f * style.scale(), 9 + style.tier(), 0);
            // Element trails only on small volleys.
            if (stats.beams() <= 4) ElementFx.trail(level, stats.element(), drawFrom, impact, stats.tier());
            // With no spell radius the drawn blast is 0.7 + 0.12 per tier.
            SpellFx.blast(level, style, impact, stats.radius() > 0 ? stats.radius() : 0.7 + 0.12 * style.tier(),
                    8 + style.tier(), 0);
        }
        // Runs even when the caller draws its own projectile, so splash and terrain always happen.
        land(caster, stats, impact, damage, struck, budget, sigil);
        return impact;
    }

    /** A lane's impact: splash damage if the spell has a radius, particles, and terrain edits. */
    static void land(ServerPlayer caster, SpellStats stats, Vec3 impact, double damage,
                     Set<LivingEntity> struck, SpellTerrain.Budget budget, Sigil sigil) {
        ServerLevel level = (ServerLevel) caster.level();
        ParticleOptions dust = dust(sigil);
        if (stats.radius() > 0) {
            // Splash deals 60% and skips everyone already struck, direct or chained.
            blast(caster, impact, stats.radius(), damage * 0.6, stats, struck);
            burst(level, impact, dust,
                    (int) Math.min(40, 8 + stats.radius() * 4), stats.radius() * 0.35);
        } else {
            level.sendParticles(dust, impact.x, impact.y, impact.z, 6, 0.12, 0.12, 0.12, 0.02);
        }
        burst(level, impact, stats.element().accent(), 6, 0.2);
        // Example: radius 2 edits terrain within 2.6 blocks; radius 0 still edits within 1.4.
        SpellTerrain.apply(caster, stats, impact, 1.4 + stats.radius() * 0.6, budget);
    }

    // Strikes.

    private static void strike(ServerPlayer caster, Sigil sigil, SpellStats stats, SpellTerrain.Budget budget,
                               Vec3 target, long seed) {
        ServerLevel level = (ServerLevel) caster.level();
        Set<LivingEntity> struck = new HashSet<>();

        int count = stats.beams();
        // Scatter the strikes in the ground plane around the target point.
        double[] spots = CastSpread.scatter(seed, count, CastSpread.STRIKE_SPREAD);

        for (int i = 0; i < count; i++) {
            Vec3 point = target.add(spots[i * 2], 0, spots[i * 2 + 1]);
            if (i == 0) {
                strikeAt(caster, sigil, stats, budget, point, struck);
            } else {
                // Delayed strikes share struck for chains, but each strike's blast starts a fresh
                // set. An entity under two strikes is hit by both.
                DelayedTasks.later(SpellTimelines.launchOffset(count, i), () -> {
                    if (SpellCaster.canResolve(caster, level)) {
                        strikeAt(caster, sigil, stats, budget, point, struck);
                    }
                });
            }
        }
    }

    private static void strikeAt(ServerPlayer caster, Sigil sigil, SpellStats stats, SpellTerrain.Budget budget,
                                 Vec3 point, Set<LivingEntity> struck) {
        ServerLevel level = (ServerLevel) caster.level();
        boolean lightning = stats.element() == Element.STORM || stats.element() == Element.ARCANE;
        SpellFx.Style style = SpellFx.Style.of(caster, sigil);
        // A strike always covers at least 1.8 blocks, plus the spell radius.
        double strikeRadius = 1.8 + stats.radius();
        if (lightning) {
            // A visual-only lightning bolt; the damage comes from the blast below.
            SpellFx.bolt(level, style, point, 38, 12);
            LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(level);
            if (bolt != null) {
                bolt.moveTo(point.x, point.y, point.z);
                bolt.setVisualOnly(true);
                // Visual-only bolts neither deal damage nor start fires.
                level.addFreshEntity(bolt);
            }
        } else {
            SpellFx.column(level, style, point,
                    Math.max(0.8, strikeRadius * 0.45), 40, 16, 32);
            SpellSounds.play(level, point.x, point.y, point.z,
                    stats.element().impactSound(), SoundSource.PLAYERS, 0.9f, 1.1f);
        }
        SpellFx.blast(level, style, point, strikeRadius, 10 + style.tier(), 0);

        Set<LivingEntity> hitHere = new HashSet<>();
        blast(caster, point, strikeRadius, stats.power(), stats, hitHere);
        struck.addAll(hitHere);
        // Chains add to struck, not to hitHere, so this loop can walk hitHere directly.
        for (LivingEntity victim : hitHere) chain(caster, victim, stats.power(), stats, struck);

        burst(level, point, lightning ? ParticleTypes.ELECTRIC_SPARK : stats.element().accent(), 20, 0.6 + strikeRadius * 0.2);
        SpellTerrain.apply(caster, stats, point, strikeRadius, budget);
    }

    // Buffs.

    /**
     * Who a beneficial spell touches: the caster, and every other living, non-spectator player
     * within {@code radius}.
     */
    static List<Player> alliesAround(ServerPlayer caster, double radius) {
        List<Player> allies = new ArrayList<>();
        allies.add(caster);
        // Without a radius only the caster is touched.
        if (radius <= 0) return allies;
        for (Player other : caster.level()
                .getEntitiesOfClass(Player.class, caster.getBoundingBox().inflate(radius),
                        p -> p != caster && p.isAlive() && !p.isSpectator()
                                && p.distanceToSqr(caster) <= radius * radius)) {
            allies.add(other);
        }
        return allies;
    }

    /**
     * The ward grants absorption, replacing any absorption already active, plus an
     * element-specific extra effect.
     */
    private static void ward(ServerPlayer caster, Sigil sigil, SpellStats stats) {
        // Example: power 10 gives ceil(2.5) - 1 = amplifier 2; power 4 or less gives 0.
        int amplifier = Mth.clamp((int) Math.ceil(stats.power() / 4.0) - 1, 0, 254);
        // 600 ticks is 30 seconds at duration 1.
        int ticks = (int) (600.0 * stats.duration());
        for (Player target : alliesAround(caster, stats.radius())) {
            // Removed first because addEffect alone would keep an existing stronger or longer
            // absorption.
            target.removeEffect(MobEffects.ABSORPTION);
            target.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, ticks, amplifier, false, true, true));
            wardExtra(target, stats.element(), ticks);
        }
        ServerLevel level = (ServerLevel) caster.level();
        Vec3 center = caster.position().add(0, 1, 0);
        SpellFx.Style style = SpellFx.Style.of(caster, sigil);
        for (Player target : alliesAround(caster, stats.radius())) {
            SpellFx.shell(level, style,
                    target.position().add(0, 0.95, 0), 1.25 + 0.06 * style.tier(),
                    60, 0);
        }
        burst(level, center, dust(sigil), 14, 0.9);
        SpellSounds.play(level, caster.getX(), caster.getY(), caster.getZ(),
                net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 1f, 1.4f);
    }

    /** The element-specific effect a ward grants alongside its absorption. */
    private static void wardExtra(Player target, Element element, int ticks) {
        switch (element) {
            case FIRE -> target.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, ticks, 0, false, true, true));
            case WATER -> target.addEffect(new MobEffectInstance(MobEffects.WATER_BREATHING, ticks, 0, false, true, true));
            case EARTH -> target.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, ticks, 0, false, true, true));
            case WIND -> target.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, ticks, 0, false, true, true));
            case STORM -> target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, ticks, 0, false, true, true));
            // Regeneration, invisibility and frost's resistance are capped at 10, 10 and 20
            // seconds whatever the duration.
            case NATURE -> target.addEffect(new MobEffectInstance(MobEffects.REGENERATION, Math.min(ticks, 200), 0, false, true, true));
            case LIGHT -> target.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, ticks, 0, false, true, true));
            case FROST -> target.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, Math.min(ticks, 400), 0, false, true, true));
            case SHADOW -> target.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, Math.min(ticks, 200), 0, false, true, true));
            default -> { }
        }
    }

    private static void restore(ServerPlayer caster, Sigil sigil, SpellStats stats) {
        ServerLevel level = (ServerLevel) caster.level();
        for (Player target : alliesAround(caster, stats.radius())) {
            // The caster gets the full heal, allies 60% of it.
            target.heal((float) (target == caster ? stats.power() : stats.power() * 0.6));
            // Spells of circle four and up clear every harmful effect, not only poison.
            cleanse(target, sigil.minCircle() >= 4);
            if (stats.element() == Element.WATER) target.clearFire();
            if (stats.duration() > 1 || stats.element() == Element.NATURE) {
                target.addEffect(new MobEffectInstance(MobEffects.REGENERATION,
                        (int) (100 * Math.max(0, stats.duration() - 1)) + 40, 1, false, true, true));
            }
            level.sendParticles(ParticleTypes.HAPPY_VILLAGER,
                    target.getX(), target.getY() + 1, target.getZ(), 10, 0.4, 0.6, 0.4, 0);
            SpellFx.column(level, SpellFx.Style.of(caster, sigil), target.position(),
                    0.75, 3.2, 26, 0);
        }
        // The caster's own pets in range are healed too.
        if (stats.radius() > 0) {
            // Pets are not players, so alliesAround never includes them; they are healed here at
            // 60%, and only when the spell has a radius.
            for (Animal animal : level.getEntitiesOfClass(Animal.class,
                    caster.getBoundingBox().inflate(stats.radius()),
                    a -> a instanceof TamableAnimal pet && pet.isOwnedBy(caster))) {
                animal.heal((float) (stats.power() * 0.6));
            }
        }
        rising(level, caster.position(), stats.element().accent(), 1, 2.6);
        SpellSounds.play(level, caster.getX(), caster.getY(), caster.getZ(),
                net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1f, 1.1f);
    }

    /** Removes poison, and with {@code everything} every other harmful effect as well. */
    static void cleanse(LivingEntity target, boolean everything) {
        target.removeEffect(MobEffects.POISON);
        if (everything) {
            // Collected first because removing while walking the active effects would change the
            // collection being iterated.
            List<Holder<MobEffect>> harmful = new ArrayList<>();
            for (MobEffectInstance instance : target.getActiveEffects()) {
                if (instance.getEffect().value().getCategory() == net.minecraft.world.effect.MobEffectCategory.HARMFUL) {
                    harmful.add(instance.getEffect());
                }
            }
            for (Holder<MobEffect> effect : harmful) target.removeEffect(effect);
        }
    }

    // Mobility.

    /**
     * The movement that puts the caster's eye on the furthest collision-free point along its look,
     * searching back from the first block hit (or {@code range}) in half-block steps down to
     * {@code minimum}; null if none is free.
     */
    static Vec3 blinkDelta(ServerPlayer caster, double range, double minimum) {
        Level level = caster.level();
        Vec3 eye = caster.getEyePosition();
        Vec3 look = caster.getViewVector(1f);
        Vec3 far = eye.add(look.scale(range));
        BlockHitResult block = level.clip(new ClipContext(eye, far, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        double reach = block.getType() == HitResult.Type.MISS ? range : eye.distanceTo(block.getLocation());

        // When the free reach is already below minimum, the loop never runs and the result is
        // null. Example: reach 7.3 tries 7.3, 6.8 and so on down to 1.3.
        for (double t = reach; t >= minimum; t -= 0.5) {
            Vec3 spot = eye.add(look.scale(t));
            Vec3 delta = new Vec3(spot.x - caster.getX(),
                    spot.y - caster.getEyeHeight() - caster.getY(), spot.z - caster.getZ());
            if (level.noCollision(caster, caster.getBoundingBox().move(delta))) return delta;
        }
        return null;
    }

    private static boolean blink(ServerPlayer caster, Sigil sigil, SpellStats stats) {
        ServerLevel level = (ServerLevel) caster.level();
        Vec3 delta = blinkDelta(caster, stats.range(), 1);
        // No free spot means no teleport, and the cast reports that the spell did not happen.
        if (delta == null) return false;
        // Effects are drawn a block above the feet, roughly at body height.
        Vec3 from = caster.position().add(0, 1, 0);
        Vec3 spot = from.add(delta);

        // A tracer between the two points, then a flash at each end.
        SpellFx.Style style = SpellFx.Style.of(caster, sigil);
        SpellFx.beam(level, style, from, spot, 0.22f * style.scale(), 14, 0);
        SpellFx.blast(level, style, from, 1.4 + 0.15 * style.tier(), 10, 0);
        SpellFx.blast(level, style, spot, 1.4 + 0.15 * style.tier(), 10, 0);
        caster.teleportTo(caster.getX() + delta.x, caster.getY() + delta.y, caster.getZ() + delta.z);
        // Fall distance built up before the blink does not carry over after it.
        caster.resetFallDistance();
        burst(level, from, ParticleTypes.PORTAL, 24, 0.5);
        burst(level, spot, ParticleTypes.PORTAL, 24, 0.5);
        burst(level, spot, stats.element().accent(), 12, 0.4);
        SpellSounds.play(level, caster.getX(), caster.getY(), caster.getZ(),
                SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 0.8f, 1.3f);
        return true;
    }

    /** The nova at {@code target}: damage, chains, effects and terrain around one point. */
    private static void nova(ServerPlayer caster, Sigil sigil, SpellStats stats, SpellTerrain.Budget budget,
                             Vec3 target) {
        ServerLevel level = (ServerLevel) caster.level();
        SpellFx.Style style = SpellFx.Style.of(caster, sigil);
        Vec3 centre = target.add(0, 0.5, 0);
        double radius = stats.radius();
        Set<LivingEntity> hit = new HashSet<>();
        blast(caster, centre, radius, stats.power(), stats, hit);
        // Iterates a copy because chain adds new victims to the same set.
        for (LivingEntity victim : new ArrayList<>(hit)) chain(caster, victim, stats.power(), stats, hit);
        // The drawn blast, particles and sound all scale with the radius.
        SpellFx.blast(level, style, centre, radius, 14 + (int) Math.round(radius * 1.6),
                style.tier() >= 5 && radius >= 4.0 ? 2 : 0);
        // Example: radius 5 gives 50 particles; the count never exceeds 80.
        burst(level, centre, stats.element().accent(), (int) Math.min(80, 20 + radius * 6), radius * 0.4);
        level.sendParticles(radius >= 6.0 ? ParticleTypes.EXPLOSION_EMITTER : ParticleTypes.EXPLOSION,
                centre.x, centre.y, centre.z, 1, 0, 0, 0, 0);
        SpellSounds.play(level, centre.x, centre.y, centre.z, SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.PLAYERS, (float) Mth.clamp(0.8 + radius * 0.08, 0.8, 3.0),
                (float) Mth.clamp(1.4 - radius * 0.06, 0.5, 1.4));
        SpellTerrain.apply(caster, stats, centre, radius, budget);
    }

    // Aim points.

    /**
     * The live aim point: the first entity on the caster's look ray (at its feet height), otherwise
     * the block the ray hits, otherwise — when {@code groundBelow} — the ground under the ray's end.
     */
    public static Vec3 targetPoint(ServerPlayer caster, SpellStats stats) {
        return targetPoint(caster, stats, true);
    }

    /** The live target point for a sigil; a nova aimed into open air goes off where the ray ends. */
    public static Vec3 aimPoint(ServerPlayer caster, Sigil sigil, SpellStats stats) {
        // Every kind but NOVA drops to the ground when the ray finds nothing in range.
        return targetPoint(caster, stats, sigil.kind() != Sigil.Kind.NOVA);
    }

    private static Vec3 targetPoint(ServerPlayer caster, SpellStats stats, boolean groundBelow) {
        Trace trace = trace(caster, caster.getEyePosition(), caster.getViewVector(1f), stats.range());
        if (!trace.hits().isEmpty()) {
            Vec3 point = trace.hits().get(0).point();
            // Horizontal position from where the ray entered the entity, height from its feet.
            return new Vec3(point.x, trace.hits().get(0).entity().getY(), point.z);
        }
        // A ray that hit a block returns that hit point as it is.
        if (!trace.blocked() && groundBelow) {
            // The ray hit nothing within range: drop to the ground under its end.
            ServerLevel level = (ServerLevel) caster.level();
            int ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING,
                    Mth.floor(trace.end().x), Mth.floor(trace.end().z));
            // Kept at or above the world's minimum build height.
            return new Vec3(trace.end().x, Math.max(level.getMinBuildHeight(), ground), trace.end().z);
        }
        return trace.end();
    }

    // Meteors.

    private static void meteor(ServerPlayer caster, Sigil sigil, SpellStats stats, SpellTerrain.Budget budget,
                               Vec3 target, long seed) {
        ServerLevel level = (ServerLevel) caster.level();
        int count = stats.beams();
        // Spread the falls across the ground around the aimed point.
        double[] spots = CastSpread.scatter(seed, count, CastSpread.METEOR_SPREAD);

        for (int i = 0; i < count; i++) {
            Vec3 landing = meteorLanding(level, target, spots, i);
            if (i == 0) {
                meteorLands(caster, sigil, stats, budget, landing);
            } else {
                DelayedTasks.later(SpellTimelines.launchOffset(count, i), () -> {
                    if (SpellCaster.canResolve(caster, level)) {
                        meteorLands(caster, sigil, stats, budget, landing);
                    }
                });
            }
        }
    }

    /**
     * Where one meteor falls: the aimed point for the first, otherwise the scattered spot on the
     * ground, but no more than four blocks below the aimed point.
     */
    public static Vec3 meteorLanding(ServerLevel level, Vec3 target, double[] spots, int index) {
        // The first meteor always falls exactly on the aimed point.
        if (index == 0) return target;
        double x = target.x + spots[index * 2];
        double z = target.z + spots[index * 2 + 1];
        int ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING, Mth.floor(x), Mth.floor(z));
        // Example: aimed at y 70 with ground at 60, the meteor lands at y 66, in the air above the
        // drop.
        return new Vec3(x, Math.max(ground, target.y - 4), z);
    }

    private static void meteorLands(ServerPlayer caster, Sigil sigil, SpellStats stats, SpellTerrain.Budget budget, Vec3 landing) {
        ServerLevel level = (ServerLevel) caster.level();
        Element element = stats.element();
        SpellFx.Style style = SpellFx.Style.of(caster, sigil);
        Set<LivingEntity> hit = new HashSet<>();
        blast(caster, landing.add(0, 0.5, 0), stats.radius(), stats.power(), stats, hit);
        SpellFx.blast(level, style, landing.add(0, 0.4, 0),
                stats.radius(), 16 + style.tier(), style.tier() >= 5 ? 2 : 0);
        burst(level, landing.add(0, 0.5, 0), element.accent(), 50, stats.radius() * 0.4);
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, landing.x, landing.y + 0.5, landing.z, 1, 0, 0, 0, 0);
        SpellSounds.play(level, landing.x, landing.y, landing.z, SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.PLAYERS, 2f, 0.6f);
        SpellTerrain.apply(caster, stats, landing, stats.radius(), budget);
        // Fire and frost meteors also leave an earth crater.
        if (element == Element.FIRE || element == Element.FROST) {
            // A second pass at 70% radius, drawing on the same budget as the first.
            SpellTerrain.apply(caster, stats, Element.EARTH, landing, stats.radius() * 0.7, budget);
        }
    }

    // Particle helpers.

    public static DustParticleOptions dust(Sigil sigil) {
        int rgb = sigil.color();
        // Only the low 24 bits are read; each channel is scaled from 0-255 to 0-1, with particle
        // size 1.1.
        return new DustParticleOptions(new org.joml.Vector3f(
                ((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f), 1.1f);
    }

    static ParticleOptions arc(Element element) {
        // Storm and arcane arcs use electric sparks; other elements use their accent particle.
        return element == Element.ARCANE || element == Element.STORM
                ? ParticleTypes.ELECTRIC_SPARK : element.accent();
    }

    static void line(ServerLevel level, Vec3 from, Vec3 to, ParticleOptions particle, double spacing) {
        Vec3 delta = to.subtract(from);
        double length = delta.length();
        if (length < 1.0e-4) return;
        // Capped at 160 steps however long the line.
        int steps = (int) Math.min(160, Math.floor(length / spacing));
        // Evenly spaced samples from the start; the divisor is never zero.
        Vec3 step = delta.scale(1.0 / Math.max(1, steps + 1));
        Vec3 point = from;
        // Draws steps + 1 points starting at from; the last stops one step short of to. Example:
        // length 2, spacing 0.4 gives 5 steps of 0.333 and 6 particles.
        for (int i = 0; i <= steps; i++) {
            level.sendParticles(particle, point.x, point.y, point.z, 1, 0.02, 0.02, 0.02, 0);
            point = point.add(step);
        }
    }

    static void burst(ServerLevel level, Vec3 at, ParticleOptions particle, int count, double spread) {
        level.sendParticles(particle, at.x, at.y, at.z, count, spread, spread, spread, 0.05);
    }

    /** A point cloud on a sphere's surface. */
    static void sphere(ServerLevel level, Vec3 center, ParticleOptions particle, double radius, int points) {
        final double golden = Math.PI * (3 - Math.sqrt(5));   // Fibonacci lattice: even spacing.
        for (int i = 0; i < points; i++) {
            // Heights run evenly from just under the top to just above the bottom; ring is the
            // sphere's radius at that height.
            double y = 1 - (i + 0.5) * 2.0 / points;
            double ring = Math.sqrt(1 - y * y);
            double a = i * golden;
            level.sendParticles(particle,
                    center.x + Math.cos(a) * ring * radius,
                    center.y + y * radius,
                    center.z + Math.sin(a) * ring * radius, 1, 0, 0, 0, 0);
        }
    }

    /** Five stacked rings of twelve particles rising {@code height} above {@code base}, each layer twisted. */
    static void rising(ServerLevel level, Vec3 base, ParticleOptions particle, double radius, double height) {
        for (int layer = 0; layer < 5; layer++) {
            // Layers rise from 0.1 up to height + 0.1, each turned a further 0.5 radians.
            double y = base.y + 0.1 + height * layer / 4.0;
            for (int i = 0; i < 12; i++) {
                double a = 2 * Math.PI * i / 12.0 + layer * 0.5;
                level.sendParticles(particle, base.x + Math.cos(a) * radius, y, base.z + Math.sin(a) * radius,
                        1, 0, 0, 0, 0);
            }
        }
    }
}
