/*
 * Spell shapes (pillar, cone, wave, barrage, rain, vortex, sanctuary, buff, curse and dash) each
 * run on the server level, given the caster, its sigil, the computed SpellStats and usually a
 * terrain budget. Each shape finds its targets, applies damage or effects through SpellEffects,
 * draws visuals through SpellFx and ElementFx, plays sounds and reshapes ground through
 * SpellTerrain. Shapes with several parts run the first part at once and queue the rest with
 * DelayedTasks, spaced by SpellTimelines.launchOffset or by fixed tick steps. Each queued part
 * first checks that the caster can still act (canResolve, or alive and not removed) and otherwise
 * does nothing. Every SpellTerrain.apply call made by one cast draws on the same Budget.
 */
package com.solsaren.spell;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The ground, area and buff spell shapes.
 */
final class SpellKinds {

    /**
     * Only static members, so the constructor is private and the class is never instantiated.
     */
    private SpellKinds() {
    }

    // ------------------------------------------------------------------
    // Ring — a circle of particles
    // ------------------------------------------------------------------

    /**
     * One ring of particles, sent point by point because {@code sendParticles}
     * has no ring mode.
     */
    static void ring(ServerLevel level, Vec3 centre, double radius, net.minecraft.core.particles.ParticleOptions particle, int points) {
        // The point count is clamped to 8..96: a request of 40 stays 40, 4 becomes 8 and 200
        // becomes 96.
        int n = net.minecraft.util.Mth.clamp(points, 8, 96);
        for (int i = 0; i < n; i++) {
            // The points are evenly spaced in angle. With n = 36 and i = 9, a = π/2, so the point
            // sits at centre.z + radius on the x of the centre.
            double a = Math.PI * 2.0 * i / n;
            // A count of 1 with zero spread and zero speed puts each particle exactly on its
            // circle point instead of scattering it.
            level.sendParticles(particle,
                    centre.x + Math.cos(a) * radius, centre.y, centre.z + Math.sin(a) * radius,
                    1, 0, 0, 0, 0);
        }
    }

    // ------------------------------------------------------------------
    // Pillar — an eruption under the impact point
    // ------------------------------------------------------------------

    /** Kick an entity straight up. */
    private static void lift(LivingEntity entity, double amount) {
        // push adds to the current velocity rather than replacing it, so an entity already moving
        // keeps its sideways motion.
        entity.push(0, amount, 0);
        // Setting hurtMarked makes the server send the changed velocity to the client on the next
        // tick. Without it the lift would not show for players.
        entity.hurtMarked = true;
    }

    /**
     * Eruption: a column of force at the target point and at scattered spots
     * around it, lifting everything caught and opening the ground beneath.
     *
     * <p>Earth and frost pillars pass column flag 8.
     */
    static void pillar(ServerPlayer caster, Sigil sigil, SpellStats stats, SpellTerrain.Budget budget, Vec3 impact, long seed) {
        // The cast is valid because a ServerPlayer always lives in a ServerLevel.
        ServerLevel level = (ServerLevel) caster.level();
        // The radius is raised to at least 1.5, so a zero-radius stat still gives a usable
        // eruption.
        double r = Math.max(1.5, stats.radius());
        SpellFx.Style style = SpellFx.Style.of(caster, sigil);
        // Only earth and frost pass flag 8 to SpellFx.column; every other element passes 0.
        int flags = stats.element() == Element.EARTH || stats.element() == Element.FROST ? 8 : 0;

        int n = stats.beams();
        // scatter returns x,z offset pairs in one flat array. Spot i reads indices i*2 and i*2+1,
        // so the array holds 2n values.
        double[] spots = CastSpread.scatter(seed, n, CastSpread.PILLAR_SPREAD);

        // Spot 0 keeps the exact impact point. The other spots are snapped to the ground at their
        // offset, so on uneven terrain they can sit at a different height.
        for (int i = 0; i < n; i++) {
            // Spot 0 is the point the caster aimed at; the others land on the
            // ground scattered around it.
            Vec3 where = i == 0 ? impact : SpellTerrain.ground(
                    level, impact.add(spots[i * 2], 0.0, spots[i * 2 + 1]));

            // Each eruption is a closure over its own spot, so the same code serves the immediate
            // eruption and the delayed ones.
            Runnable erupt = () -> {
                // A delayed eruption can fire after the caster has died or left. canResolve is
                // checked first, and the eruption does nothing when the check fails.
                if (!SpellCaster.canResolve(caster, level)) {
                    return;
                }
                ElementFx.ambience(level, stats.element(), where, r, stats.tier());
                // A fresh set per eruption means one entity caught by several overlapping
                // eruptions is hit by each of them.
                Set<LivingEntity> hit = new HashSet<>();
                SpellEffects.blast(caster, where.add(0, 0.6, 0), r, stats.power(), stats, hit);
                // Only entities still alive after the blast are lifted, by a fixed 0.9 upward
                // push.
                for (LivingEntity e : hit) {
                    if (e.isAlive()) {
                        lift(e, 0.9);
                    }
                }
                // Chain from every victim of the blast.
                for (LivingEntity e : new java.util.ArrayList<>(hit)) {
                    // The loop walks a copy because the same set is handed to chain. If chain adds
                    // to it, adding to a HashSet while iterating it directly would throw
                    // ConcurrentModificationException.
                    SpellEffects.chain(caster, e, stats.power(), stats, hit);
                }
                // The column height grows with the radius. For r = 3 it is 9 + 6.6 = 15.6, with a
                // width of 2.4.
                SpellFx.column(level, style, where, r * 0.8, 9.0 + r * 2.2, 26, flags);
                SpellFx.blast(level, style, where.add(0, 0.3, 0), r * 0.9, 12 + style.tier(), 0);
                SpellSounds.play(level, where.x, where.y, where.z, stats.element().impactSound(), SoundSource.PLAYERS, 1.0F, 0.8F);
                // Terrain is applied last, after damage and visuals, and it draws on the budget
                // shared by all spots of this cast.
                SpellTerrain.apply(caster, stats, where, r, budget);
            };

            // Spot 0 erupts immediately. Spot i waits launchOffset(n, i) ticks, so the eruptions
            // ripple out rather than all landing together.
            if (i == 0) {
                erupt.run();
            } else {
                DelayedTasks.later(SpellTimelines.launchOffset(n, i), erupt);
            }
        }
    }

    // ------------------------------------------------------------------
    // Cone — fill the space in front
    // ------------------------------------------------------------------

    /** A filled cone in front of the caster, dealt over a few ticks. */
    static void cone(ServerPlayer caster, Sigil sigil, SpellStats stats, SpellTerrain.Budget budget) {
        ServerLevel level = (ServerLevel) caster.level();
        // The cone starts 0.2 below eye height. The start point and the look direction are
        // captured once, so later pulses keep the original aim even if the caster turns.
        Vec3 eye = caster.getEyePosition().add(0, -0.2, 0);
        Vec3 look = caster.getViewVector(1.0F);
        // Reach is at least 3 and spread at least 1.5. The half-angle is atan(spread / reach) but
        // never below 0.3 rad. For example, reach 10 and spread 3 give atan(0.3) ≈ 0.29, which is
        // raised to 0.3.
        double reach = Math.max(3.0, stats.range());
        double spread = Math.max(1.5, stats.radius());
        double half = Math.max(0.3, Math.atan(spread / reach));
        // The damage is split over three pulses, four ticks apart.
        double perPulse = stats.power() / 3.0;
        // The visuals are drawn once, at cast time, from the eye to the tip at full reach, even
        // though the damage arrives over three pulses.
        SpellFx.cone(level, SpellFx.Style.of(caster, sigil), eye, eye.add(look.scale(reach)), spread, 18);
        ElementFx.muzzle(level, stats.element(), eye.add(look.scale(2.6)), look, stats.tier());
        ElementFx.trail(level, stats.element(), eye.add(look.scale(2.6)), eye.add(look.scale(reach)), stats.tier());

        // Pulse 0 runs now, pulse 1 at 4 ticks and pulse 2 at 8 ticks, each dealing a third of the
        // power.
        for (int pulse = 0; pulse < 3; pulse++) {
            final int pulseIndex = pulse;
            Runnable go = () -> {
                // The delayed pulses check only that the caster is alive and not removed, not
                // canResolve.
                if (caster.isRemoved() || !caster.isAlive()) {
                    return;
                }
                // The box from the eye to the tip, grown by spread + 1, is only a coarse filter.
                // The exact cone test follows per entity.
                AABB box = new AABB(eye, eye.add(look.scale(reach))).inflate(spread + 1.0);
                for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box,
                        en -> SpellEffects.canHarm(caster, en))) {
                    Vec3 to = e.getBoundingBox().getCenter().subtract(eye);
                    double along = to.length();
                    // The distance limit is stretched by the target's width, so a large mob whose
                    // centre is just beyond reach still counts.
                    if (along > reach + e.getBbWidth()) {
                        continue;
                    }
                    // A centre almost on the eye would make normalize produce a zero or undefined
                    // direction, so such a target is skipped.
                    if (along < 0.001) {
                        continue;
                    }
                    // The dot product is clamped to [-1, 1] because rounding can push it slightly
                    // past 1, and acos of that returns NaN, which would fail every angle test.
                    double angle = Math.acos(net.minecraft.util.Mth.clamp(to.normalize().dot(look), -1, 1));
                    // Angular extent of the target's own box, so being *close* to
                    // the caster counts rather than only being far in front.
                    double size = Math.atan(e.getBbWidth() / Math.max(1.0, along));
                    // Example: a target 0.6 wide at distance 5 adds atan(0.12) ≈ 0.12, so it is
                    // accepted up to 0.42 rad off-axis. Below distance 1 the divisor stays 1,
                    // giving about 0.54 rad of slack for a target right against the caster.
                    if (angle > half + size) {
                        continue;
                    }
                    // A target is skipped when any block collision lies between the eye and the
                    // target's centre, so walls block the cone.
                    if (level.clip(new net.minecraft.world.level.ClipContext(eye, e.getBoundingBox().getCenter(),
                            net.minecraft.world.level.ClipContext.Block.COLLIDER,
                            net.minecraft.world.level.ClipContext.Fluid.NONE, caster))
                            .getType() != net.minecraft.world.phys.HitResult.Type.MISS) {
                        continue;
                    }
                    // The last argument is true only on the third pulse, which separates the final
                    // pulse from the first two.
                    SpellEffects.hit(caster, e, perPulse, stats, pulseIndex == 2);
                }
                // Terrain changes only on the middle pulse, centred at three quarters of the
                // reach, with a radius of at least 1.5.
                if (pulseIndex == 1) {
                    SpellTerrain.apply(caster, stats, eye.add(look.scale(reach * 0.75)), Math.max(1.5, spread * 0.8), budget);
                }
            };
            if (pulse == 0) {
                go.run();
            } else {
                // A pulse at index p is queued 4·p ticks out.
                DelayedTasks.later(pulse * 4, go);
            }
        }
        // The cast sound plays right away at the caster's feet, after the later pulses are queued.
        SpellSounds.play(level, caster.getX(), caster.getY(), caster.getZ(), stats.element().castSound(), SoundSource.PLAYERS, 0.9F, 0.8F);
    }

    // ------------------------------------------------------------------
    // Wave — a front that walks and rolls out
    // ------------------------------------------------------------------

    /** A wall of force rolling out in front, hitting everything along the way. */
    static void wave(ServerPlayer caster, Sigil sigil, SpellStats stats, SpellTerrain.Budget budget) {
        ServerLevel level = (ServerLevel) caster.level();
        Vec3 origin = caster.position();
        // The view is flattened to the horizontal plane. Looking straight up or down leaves a
        // near-zero vector, so the yaw alone gives the direction instead.
        Vec3 look = caster.getViewVector(1.0F).multiply(1, 0, 1);
        if (look.lengthSqr() < 0.0001) {
            look = net.minecraft.world.phys.Vec3.directionFromRotation(0, caster.getYRot()).multiply(1, 0, 1);
        }
        // The flattened vector is normalized, so the steps below are exactly 1.6 blocks apart.
        look = look.normalize();
        double width = Math.max(1.0, stats.radius());
        // Steps are range / 1.6, clamped to 2..40. A range of 16 gives 10 steps, and the front
        // reaches 16 blocks out.
        int steps = (int) net.minecraft.util.Mth.clamp(stats.range() / 1.6, 2, 40);
        SpellFx.Style style = SpellFx.Style.of(caster, sigil);

        int n = stats.beams();
        for (int p = 0; p < n; p++) {
            // Front p is turned from the look direction by fan with a spacing of 14. The origin
            // was taken once, so every front starts where the caster stood at the cast.
            final Vec3 dir = SpellEffects.fan(look, p, 14.0);
            // One set per front is shared by all steps of that front and passed to each blast.
            // Separate fronts keep separate sets.
            final Set<LivingEntity> already = new HashSet<>();
            Runnable roll = () -> {
                if (!SpellCaster.canResolve(caster, level)) {
                    return;
                }
                // One visual covers the whole path of the front, from the first step to the last,
                // with a lifetime of steps·2 + 6.
                SpellFx.wave(level, style, SpellTerrain.ground(level, origin.add(dir.scale(1.6))), SpellTerrain.ground(level, origin.add(dir.scale(steps * 1.6))), width, steps * 2 + 6, 0);
                for (int s = 1; s <= steps; s++) {
                    final int step = s;
                    // Step s fires 2·s ticks after the front is launched, so the front advances
                    // 1.6 blocks every 2 ticks. A 10-step front finishes after 20 ticks.
                    DelayedTasks.later(step * 2, () -> {
                        if (caster.isRemoved() || !caster.isAlive()) {
                            return;
                        }
                        // Each step point is snapped to the ground on its own, so the front
                        // follows slopes.
                        Vec3 at = SpellTerrain.ground(level, origin.add(dir.scale(step * 1.6)));
                        SpellEffects.blast(caster, at.add(0, 0.8, 0), width, stats.power(), stats, already);
                        ElementFx.ambience(level, stats.element(), at, width, stats.tier());
                        // Terrain changes on even steps only, halving the calls made against the
                        // budget.
                        if (step % 2 == 0) {
                            SpellTerrain.apply(caster, stats, at, width, budget);
                        }
                    });
                }
            };
            if (p == 0) {
                roll.run();
            } else {
                DelayedTasks.later(SpellTimelines.launchOffset(n, p), roll);
            }
        }
        SpellSounds.play(level, caster.getX(), caster.getY(), caster.getZ(), stats.element().castSound(), SoundSource.PLAYERS, 1.0F, 0.7F);
    }

    // ------------------------------------------------------------------
    // Barrage — many small bolts at the nearest things
    // ------------------------------------------------------------------

    /**
     * Many light, seeking projectiles, each launched from its own point
     * around the caster's eye.
     */
    static void barrage(ServerPlayer caster, Sigil sigil, SpellStats stats, SpellTerrain.Budget budget, long seed) {
        ServerLevel level = (ServerLevel) caster.level();
        int n = stats.beams();
        // The travel time is at least 1 tick. It sets both the orb's flight time and the delay
        // before the bolt resolves.
        int travel = Math.max(1, stats.timeline().travel());
        // One set is shared by every bolt of this volley and handed to hit, chain, land and
        // fireBeam.
        Set<LivingEntity> takenThisVolley = new HashSet<>();

        for (int i = 0; i < n; i++) {
            final int bolt = i;
            Runnable fire = () -> {
                if (!SpellCaster.canResolve(caster, level)) {
                    return;
                }
                // Each bolt takes the visible target at its own index in the
                // nearest-first list, so the volley spreads over the crowd.
                Vec3 look = caster.getViewVector(1.0F);
                // ringOrigin places each bolt's launch point around the caster's view.
                Vec3 spawn = SpellEffects.ringOrigin(caster.getEyePosition(), look, bolt, n, seed);

                // The candidates are gathered in a box around the caster but measured from this
                // bolt's own spawn point.
                List<LivingEntity> free = new java.util.ArrayList<>();
                for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                        caster.getBoundingBox().inflate(stats.range()), en -> SpellEffects.canHarm(caster, en))) {
                    Vec3 c = e.getBoundingBox().getCenter();
                    Vec3 toE = c.subtract(spawn);
                    // The box can reach past the range at its corners, so the distance from the
                    // spawn point is checked exactly.
                    if (toE.length() > stats.range()) {
                        continue;
                    }
                    // A target must lie within about 72.5° of the view direction (dot above 0.3),
                    // so nothing behind or beside the caster is chosen.
                    if (toE.normalize().dot(look) <= 0.3) {
                        continue;
                    }
                    // The line from the spawn point to the target's centre must be free of block
                    // collisions.
                    if (level.clip(new ClipContext(spawn, c, ClipContext.Block.COLLIDER,
                            ClipContext.Fluid.NONE, caster)).getType() != HitResult.Type.MISS) {
                        continue;
                    }
                    free.add(e);
                }
                LivingEntity target = null;
                Vec3 dir = look;
                if (!free.isEmpty()) {
                    // The list is sorted nearest to the caster first. Bolt i takes entry i mod
                    // size, so with 5 bolts and 2 targets, bolts 0, 2 and 4 take the nearer target
                    // and bolts 1 and 3 the other.
                    free.sort(java.util.Comparator.comparingDouble(e -> e.distanceToSqr(caster)));
                    target = free.get(bolt % free.size());
                    // With no visible target, dir stays the view direction and the orb is aimed at
                    // the full range along it.
                    dir = target.getBoundingBox().getCenter().subtract(spawn).normalize();
                }

                SpellFx.Style style = SpellFx.Style.of(caster, sigil);
                // A zero radius stat falls back to 0.7 + 0.1·tier, so tier 3 gives 1.0.
                double radius = stats.radius() > 0.0 ? stats.radius() : 0.7 + 0.1 * style.tier();
                Vec3 aimPoint = target != null ? target.getBoundingBox().getCenter() : spawn.add(dir.scale(stats.range()));
                // The target's entity id is passed, or -1 when there is none.
                SpellFx.seekingOrb(level, style, spawn, aimPoint, target != null ? target.getId() : -1,
                        0.2F * style.scale(), travel, radius, n > 1 ? 64 : 0);
                // Only small volleys leave element trails.
                if (n <= 4) {
                    ElementFx.follow(level, stats.element(), spawn, aimPoint, travel, stats.tier());
                }
                level.sendParticles(stats.element().accent(), spawn.x, spawn.y, spawn.z,
                        5, 0.15, 0.15, 0.15, 0.03);
                // Only even-numbered bolts play a sound: a 5-bolt volley makes 3 sounds, each with
                // a slightly random higher pitch.
                if (bolt % 2 == 0) {
                    SpellSounds.play(level, spawn.x, spawn.y, spawn.z, stats.element().castSound(),
                            SoundSource.PLAYERS, 0.5F, 1.4F + level.random.nextFloat() * 0.3F);
                }

                // The target and direction are copied to final locals so the lambda queued below
                // can capture them.
                final LivingEntity aimed = target;
                final Vec3 fallback = dir;
                // The bolt resolves exactly travel ticks later, when the orb visual arrives.
                DelayedTasks.later(travel, () -> {
                    if (!SpellCaster.canResolve(caster, level)) {
                        return;
                    }
                    // The target must still be alive, in this level and within 1.5 × range of the
                    // caster (2.25 = 1.5²). With range 10 that allows a squared distance up to
                    // 225.
                    if (aimed != null && aimed.isAlive() && aimed.level() == level
                            && aimed.distanceToSqr(caster) <= stats.range() * stats.range() * 2.25) {
                        Vec3 where = aimed.getBoundingBox().getCenter();
                        // The target joins the volley set before the hit, so chain and land, which
                        // receive the same set, see it already taken.
                        takenThisVolley.add(aimed);
                        SpellEffects.hit(caster, aimed, stats.power(), stats);
                        SpellEffects.chain(caster, aimed, stats.power(), stats, takenThisVolley);
                        SpellEffects.land(caster, stats, where, stats.power(), takenThisVolley, budget, sigil);
                    } else {
                        // With no valid target left, the bolt resolves as a beam fired from its
                        // spawn point along its original direction.
                        SpellEffects.fireBeam(caster, sigil, stats, spawn, spawn, fallback, 1.0, takenThisVolley, budget, true);
                    }
                });
            };
            // Bolt 0 fires now, and bolt i waits launchOffset(n, i) ticks.
            if (i == 0) {
                fire.run();
            } else {
                DelayedTasks.later(SpellTimelines.launchOffset(n, i), fire);
            }
        }
    }

    // ------------------------------------------------------------------
    // Rain — timed impacts over an area
    // ------------------------------------------------------------------

    /**
     * Rain: a downpour for the duration, hitting random spots in the area.
     * The duration is capped at 600 ticks.
     */
    static void rain(ServerPlayer caster, Sigil sigil, SpellStats stats, SpellTerrain.Budget budget, Vec3 centre) {
        ServerLevel level = (ServerLevel) caster.level();
        // The area radius is at least 2.
        double r = Math.max(2.0, stats.radius());
        // The downpour lasts 80 ticks per unit of duration, capped at 600. A duration of 3 gives
        // 240 ticks, and 8 would give 640, which is cut to 600.
        int ticks = (int) Math.min(600, 16 * 5 * stats.duration());

        ParticleOptions ink = SpellEffects.dust(sigil);
        ParticleOptions accent = stats.element().accent();
        SpellFx.Style style = SpellFx.Style.of(caster, sigil);
        // The boundary ring is drawn once at cast time, just above the centre.
        SpellKinds.ring(level, centre.add(0, 0.1, 0), r, ink, 40);

        // Waves fall at ticks 2, 6, 10 and so on, every 4 ticks up to the duration. 240 ticks give
        // 60 waves of beams drops each.
        for (int t = 2; t <= ticks; t += 4) {
            final int at = t;
            DelayedTasks.later(t, () -> {
                if (caster.isRemoved() || !caster.isAlive()) {
                    return;
                }
                ElementFx.ambience(level, stats.element(), centre, r, stats.tier());
                // Half the drops, on average, aim at a target inside the area.
                List<LivingEntity> foes = level.getEntitiesOfClass(LivingEntity.class,
                        new AABB(centre, centre).inflate(r, 4.0, r),
                        en -> SpellEffects.canHarm(caster, en)
                                && en.position().subtract(centre).multiply(1, 0, 1).length() <= r);
                // The foes are taken in a box ±4 high and kept only within horizontal distance r,
                // so the area is a circle and not a square.
                for (int i = 0; i < stats.beams(); i++) {
                    Vec3 point;
                    // When foes exist, nextBoolean gives each drop an even chance to target one.
                    // With none, every drop lands at a random point.
                    if (!foes.isEmpty() && level.random.nextBoolean()) {
                        point = SpellTerrain.ground(level,
                                foes.get(level.random.nextInt(foes.size())).position());
                    } else {
                        double a = level.random.nextDouble() * Math.PI * 2;
                        // The square root of the random fraction spreads the points evenly over
                        // the disc's area. Without it, drops would crowd toward the centre.
                        double d = r * Math.sqrt(level.random.nextDouble());
                        point = SpellTerrain.ground(level, centre.add(Math.cos(a) * d, 0, Math.sin(a) * d));
                    }
                    // Only the first three drops get a visible falling orb.
                    if (i < 3) {
                        // The visible orb starts 26 blocks up with a random slant of -3..3 on x
                        // and half that on z, and falls to the drop point.
                        final Vec3 where = point;
                        double slant = (level.random.nextDouble() * 6) - 3;
                        Vec3 sky = where.add(slant, 26, slant * 0.5);
                        SpellFx.orb(level, style, sky, where.add(0, 0.3, 0),
                                (0.22F + 0.03F * style.tier()) * style.scale() * 0.8F, 5,
                                1.2 + 0.1 * style.tier(), 1);
                    }
                    // The impact lands five ticks later, when the drop arrives.
                    final Vec3 landAt = point;
                    DelayedTasks.later(5, () -> {
                        if (caster.isRemoved() || !caster.isAlive()) {
                            return;
                        }
                        // Each drop gets a fresh hit set, so one entity standing under several
                        // drops takes every hit.
                        SpellEffects.blast(caster, landAt.add(0, 0.5, 0), 1.4, stats.power(), stats, new HashSet<>());
                        level.sendParticles(accent, landAt.x, landAt.y + 0.3, landAt.z, 6, 0.3, 0.1, 0.3, 0.05);
                        SpellTerrain.apply(caster, stats, landAt, 1.5, budget);
                    });
                    // Only the first drop of waves at ticks 2, 14, 26 and so on (every third wave)
                    // plays the impact sound.
                    if (at % 12 == 2 && i == 0) {
                        SpellSounds.play(level, point.x, point.y, point.z, stats.element().impactSound(),
                                SoundSource.PLAYERS, 0.6F, 1.0F + level.random.nextFloat() * 0.4F);
                    }
                }
            });
        }
        // The cast sound plays at the centre immediately, before any wave lands.
        SpellSounds.play(level, centre.x, centre.y, centre.z, stats.element().castSound(), SoundSource.PLAYERS, 0.9F, 0.8F);
    }

    // ------------------------------------------------------------------
    // Vortex — hold things together for a while
    // ------------------------------------------------------------------

    /**
     * A vortex: a lasting pull toward the centre, with periodic damage.
     */
    static void vortex(ServerPlayer caster, Sigil sigil, SpellStats stats, SpellTerrain.Budget budget, Vec3 centre) {
        ServerLevel level = (ServerLevel) caster.level();
        double r = Math.max(2.0, stats.radius());
        // The vortex lasts 60 ticks per unit of duration, capped at 600.
        int ticks = (int) Math.min(600, 12 * 5 * stats.duration());
        // The visual lasts 8 ticks past the final pull, so it is still showing when the last pulse
        // fires.
        SpellFx.vortex(level, SpellFx.Style.of(caster, sigil), centre, r, 4.0 + r * 0.7, ticks + 8);

        // Pulses run every 2 ticks, from tick 2 up to ticks.
        for (int t = 2; t <= ticks; t += 2) {
            final int at = t;
            // This marks only the last pulse: with ticks = 60, only at = 60 satisfies at + 2 > 60.
            boolean beat = at + 2 > ticks;
            DelayedTasks.later(t, () -> {
                if (caster.isRemoved() || !caster.isAlive()) {
                    return;
                }
                // Damage lands only on pulses at multiples of 10 ticks. The pull runs on every
                // pulse.
                boolean strike = at % 10 == 0;
                if (at % 4 == 0) {
                    ElementFx.ambience(level, stats.element(), centre, r, stats.tier());
                }
                // A set per pulse ensures no entity is hit twice within one pulse. The next strike
                // pulse starts with a new set.
                Set<LivingEntity> struck = new HashSet<>();
                for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                        new AABB(centre, centre).inflate(r, 3.0, r), en -> SpellEffects.canHarm(caster, en))) {
                    Vec3 toward = centre.add(0, 0.8, 0).subtract(e.position());
                    // Entities exactly at the pull point are skipped, because normalize needs a
                    // non-zero vector. So are those horizontally beyond r, since the box is
                    // square.
                    if (toward.lengthSqr() < 0.0001 || toward.multiply(1, 0, 1).length() > r) {
                        continue;
                    }
                    // Every 2 ticks the velocity gains 0.12 toward a point 0.8 above the centre,
                    // plus 0.04 upward, which keeps the caught entities slightly lifted.
                    e.setDeltaMovement(e.getDeltaMovement().add(toward.normalize().scale(0.12)).add(0, 0.04, 0));
                    e.hurtMarked = true;
                    if (strike && struck.add(e)) {
                        SpellEffects.hit(caster, e, stats.power(), stats, beat);
                    }
                }
                // Terrain changes every 20 ticks (at 20, 40 and so on) with 70% of the radius.
                if (at % 20 == 0) {
                    SpellTerrain.apply(caster, stats, centre, r * 0.7, budget);
                }
                // The wind sound plays at ticks 2, 22, 42 and so on, once per second.
                if (at % 20 == 2) {
                    // A wind sound rather than an explosion: a vortex draws in.
                    SpellSounds.play(level, centre.x, centre.y, centre.z, net.minecraft.sounds.SoundEvents.BREEZE_WIND_CHARGE_BURST.value(),
                            SoundSource.PLAYERS, 0.5F, 0.8F);
                }
            });
        }
        SpellSounds.play(level, centre.x, centre.y, centre.z, stats.element().castSound(), SoundSource.PLAYERS, 0.9F, 0.7F);
    }

    // ------------------------------------------------------------------
    // Sanctuary — heal and cleanse around the caster
    // ------------------------------------------------------------------

    /**
     * A sanctuary: repeated healing and cleansing of every living,
     * non-spectator player around the caster. Light also harms undead inside.
     */
    static void sanctuary(ServerPlayer caster, Sigil sigil, SpellStats stats, SpellTerrain.Budget budget) {
        ServerLevel level = (ServerLevel) caster.level();
        Vec3 centre = caster.position();
        // The radius is at least 2, and the centre is fixed where the caster stood at cast time.
        double r = Math.max(2.0, stats.radius());
        // Beats are 5 per unit of duration, rounded and clamped to 1..30. A duration of 2.3 gives
        // 11.5, which rounds to 12 beats.
        int beats = (int) net.minecraft.util.Mth.clamp(Math.round(5.0 * stats.duration()), 1, 30);
        ParticleOptions ink = SpellEffects.dust(sigil);
        ParticleOptions accent = stats.element().accent();
        // The shell lasts beats·20 + 10 ticks, longer than the last beat at tick 1 + (beats -
        // 1)·20.
        SpellFx.shell(level, SpellFx.Style.of(caster, sigil), centre, r, beats * 20 + 10, 4);

        for (int b = 0; b < beats; b++) {
            final int beat = b;
            // Beat b fires at tick 1 + 20·b, so the beats are one second apart.
            DelayedTasks.later(1 + b * 20, () -> {
                if (caster.isRemoved() || !caster.isAlive()) {
                    return;
                }
                ring(level, centre.add(0, 0.1, 0), r, ink, 36);
                ring(level, centre.add(0, 0.1, 0), r * 0.5, accent, 18);
                SpellEffects.rising(level, centre, accent, r * 0.8, 2.5);
                ElementFx.ambience(level, stats.element(), centre, r, stats.tier());
                // Every living, non-spectator player within horizontal distance r is healed. That
                // includes the caster whenever it is still inside, with no team check here.
                for (Player ally : level.getEntitiesOfClass(Player.class,
                        new AABB(centre, centre).inflate(r, 3.0, r), p
                        -> p.isAlive() && !p.isSpectator() && p.position().subtract(centre).multiply(1, 0, 1).length() <= r)) {
                    ally.heal((float) stats.power());
                    // The cleanse flag is true only for sigils whose minCircle is at least 6.
                    SpellEffects.cleanse(ally, sigil.minCircle() >= 6);
                    // Water also puts out burning allies.
                    if (stats.element() == Element.WATER) {
                        ally.clearFire();
                    }
                    level.sendParticles(net.minecraft.core.particles.ParticleTypes.HAPPY_VILLAGER,
                            ally.getX(), ally.getY() + 1.0, ally.getZ(), 4, 0.3, 0.5, 0.3, 0.0);
                }
                // Undead for light are taken from the square box with no circular distance check,
                // so corners up to r·√2 out are included.
                if (stats.element() == Element.LIGHT) {
                    for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                            new AABB(centre, centre).inflate(r, 3.0, r), en
                            -> SpellEffects.canHarm(caster, en) && en.getType().is(net.minecraft.tags.EntityTypeTags.UNDEAD))) {
                        SpellEffects.hit(caster, e, stats.power(), stats, false);
                    }
                }
                // Terrain changes on even beats only.
                if (beat % 2 == 0) {
                    SpellTerrain.apply(caster, stats, centre, r * 0.8, budget);
                }
                // The chime rises in pitch by 0.05 per beat: beat 0 plays at 0.8 and beat 4 at
                // 1.0.
                SpellSounds.play(level, centre.x, centre.y, centre.z, net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.8F, 0.8F + 0.05F * beat);
            });
        }
    }

    // ------------------------------------------------------------------
    // Buff — give, do not take
    // ------------------------------------------------------------------

    /**
     * Buff: give the caster's allies in range the element's strength.
     *
     * <p>An element with no buff palette becomes a general strength buff.
     */
    static void buff(ServerPlayer caster, Sigil sigil, SpellStats stats) {
        ServerLevel level = (ServerLevel) caster.level();
        // The amplifier is power / 6, truncated and clamped to 0..4. Power 14 gives 2, and power
        // 30 gives 5, which is cut to 4.
        int amp = net.minecraft.util.Mth.clamp((int) (stats.power() / 6.0), 0, 4);
        // The buff lasts 900 ticks per unit of duration, capped at 24,000 ticks.
        int dur = (int) Math.min(24_000, 20 * 45 * stats.duration());

        // The recipients come from alliesAround with the stat radius. The visuals below repeat for
        // each of them.
        for (Player hero : SpellEffects.alliesAround(caster, stats.radius())) {
            switch (stats.element()) {
                case WIND -> {
                    give(hero, MobEffects.MOVEMENT_SPEED, dur, amp);
                    give(hero, MobEffects.JUMP, dur, amp);
                    give(hero, MobEffects.SLOW_FALLING, dur, 0);
                }
                case STORM -> {
                    give(hero, MobEffects.MOVEMENT_SPEED, dur, amp);
                    give(hero, MobEffects.DIG_SPEED, dur, amp);
                }
                case FIRE -> {
                    give(hero, MobEffects.DAMAGE_BOOST, dur, amp);
                    give(hero, MobEffects.FIRE_RESISTANCE, dur, 0);
                }
                case EARTH -> {
                    give(hero, MobEffects.DAMAGE_RESISTANCE, dur, amp);
                    // Earth's strength is one level below its resistance, floored at 0.
                    give(hero, MobEffects.DAMAGE_BOOST, dur, Math.max(0, amp - 1));
                }
                case FROST -> {
                    give(hero, MobEffects.DAMAGE_RESISTANCE, dur, amp);
                    give(hero, MobEffects.FIRE_RESISTANCE, dur, 0);
                }
                case LIGHT -> {
                    give(hero, MobEffects.REGENERATION, dur, Math.min(amp, 2));
                    give(hero, MobEffects.NIGHT_VISION, dur, 0);
                    give(hero, MobEffects.ABSORPTION, dur, amp);
                }
                case NATURE -> {
                    give(hero, MobEffects.REGENERATION, dur, Math.min(amp, 2));
                    // Saturation is capped at 200 ticks whatever the duration.
                    give(hero, MobEffects.SATURATION, Math.min(dur, 200), 0);
                }
                case WATER -> {
                    give(hero, MobEffects.DOLPHINS_GRACE, dur, 0);
                    give(hero, MobEffects.WATER_BREATHING, dur, 0);
                    give(hero, MobEffects.CONDUIT_POWER, dur, 0);
                }
                case SHADOW -> {
                    give(hero, MobEffects.INVISIBILITY, dur, 0);
                    give(hero, MobEffects.MOVEMENT_SPEED, dur, amp);
                    give(hero, MobEffects.NIGHT_VISION, dur, 0);
                }
                default -> {
                    // Elements without their own palette.
                    give(hero, MobEffects.MOVEMENT_SPEED, dur, amp);
                    give(hero, MobEffects.DAMAGE_BOOST, dur, amp);
                    // The resistance here is one level below the amplifier, floored at 0.
                    give(hero, MobEffects.DAMAGE_RESISTANCE, dur, Math.max(0, amp - 1));
                }
            }
            // The visuals play on the recipient, not on the caster.
            SpellFx.column(level, SpellFx.Style.of(caster, sigil), hero.position(), 0.9, 3.8, 34, 0);
            SpellFx.shell(level, SpellFx.Style.of(caster, sigil), hero.position().add(0, 0.95, 0), 1.3, 34, 0);
            // Ambience is called twice in a row for each recipient.
            ElementFx.ambience(level, stats.element(), hero.position(), 1.4, stats.tier());
            ElementFx.ambience(level, stats.element(), hero.position(), 1.4, stats.tier());
        }
        // The sound plays once at the caster, after every recipient has been buffed.
        SpellSounds.play(level, caster.getX(), caster.getY(), caster.getZ(), net.minecraft.sounds.SoundEvents.BEACON_POWER_SELECT,
                SoundSource.PLAYERS, 1.0F, 1.2F);
    }

    /** Non-ambient effect, with visible particles and an icon. */
    private static void give(Player hero, net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect> effect, int dur, int amp) {
        // The flags are ambient false, particles visible, icon shown.
        hero.addEffect(new net.minecraft.world.effect.MobEffectInstance(effect, dur, amp, false, true, true));
    }

    // ------------------------------------------------------------------
    // Curse — stat control, not blackout
    // ------------------------------------------------------------------

    /**
     * Curse: damage a crowd, then weaken the survivors for a while.
     */
    static void curse(ServerPlayer caster, Sigil sigil, SpellStats stats, SpellTerrain.Budget budget, Vec3 centre) {
        ServerLevel level = (ServerLevel) caster.level();
        double r = Math.max(2.0, stats.radius());
        // The same amplifier formula as buff: power / 6, truncated and clamped to 0..4.
        int amp = net.minecraft.util.Mth.clamp((int) (stats.power() / 6.0), 0, 4);
        // Debuffs last 160 ticks per unit of duration, capped at 2,400.
        int dur = (int) Math.min(2_400, 160 * stats.duration());

        SpellFx.Style style = SpellFx.Style.of(caster, sigil);
        // Shell, vortex and column visuals all start at once, centred on the target point.
        SpellFx.shell(level, style, centre, r, 44, 4);
        SpellFx.vortex(level, style, centre, r * 0.8, 3.5, 40);
        SpellFx.column(level, style, centre, r * 0.5, 12.0, 30, 32);
        // Three ambience bursts at ticks 1, 7 and 13.
        for (int w = 0; w < 3; w++) {
            DelayedTasks.later(1 + w * 6,
                    () -> ElementFx.ambience(level, stats.element(), centre, r, stats.tier()));
        }
        // Targets are limited to harmable entities within horizontal distance r and 3 blocks
        // vertically.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(centre, centre).inflate(r, 3.0, r),
                en -> SpellEffects.canHarm(caster, en)
                        && en.position().subtract(centre).multiply(1, 0, 1).length() <= r)) {
            // Damage first; only survivors get the debuffs.
            SpellEffects.hit(caster, e, stats.power(), stats);
            // Entities killed by the hit are skipped, so effects are applied only to survivors.
            if (!e.isAlive()) {
                continue;
            }
            // Weakness uses the full amplifier. Slowness is capped at level 2, and mining fatigue
            // is applied with its particles hidden.
            e.addEffect(new net.minecraft.world.effect.MobEffectInstance(MobEffects.WEAKNESS, dur, amp, false, true));
            e.addEffect(new net.minecraft.world.effect.MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, dur, Math.min(2, amp), false, true));
            e.addEffect(new net.minecraft.world.effect.MobEffectInstance(MobEffects.DIG_SLOWDOWN, dur, amp, false, false));
            if (stats.element() == Element.SHADOW) {
                // Shadow adds wither, capped at 100 ticks.
                e.addEffect(new net.minecraft.world.effect.MobEffectInstance(MobEffects.WITHER,
                        Math.min(dur, 100), Math.min(2, amp), false, true));
            }
            level.sendParticles(stats.element().accent(), e.getX(), e.getY() + 1.0, e.getZ(), 8, 0.3, 0.5, 0.3, 0.02);
        }
        // Terrain changes once, after all targets are handled.
        SpellTerrain.apply(caster, stats, centre, r * 0.8, budget);
        SpellSounds.play(level, centre.x, centre.y, centre.z, net.minecraft.sounds.SoundEvents.WITHER_SPAWN,
                SoundSource.PLAYERS, 0.25F, 1.6F);
    }

    // ------------------------------------------------------------------
    // Dash — a forced step forward
    // ------------------------------------------------------------------

    /**
     * Dash: move the caster forward, hitting what lies along the way.
     * Returns false when there is no room to dash.
     */
    static boolean dash(ServerPlayer caster, Sigil sigil, SpellStats stats, SpellTerrain.Budget budget) {
        ServerLevel level = (ServerLevel) caster.level();
        // blinkDelta gives the movement vector. When it returns null, the dash does nothing and
        // reports false.
        Vec3 step = SpellEffects.blinkDelta(caster, stats.range(), 2.0);
        if (step == null) {
            return false;
        }
        // The swept line starts 0.9 above the caster's feet and ends at the same height after the
        // step.
        Vec3 start = caster.position().add(0, 0.9, 0);
        Vec3 end = start.add(step);
        // The dash is a shockwave along its line: everyone under it, not one
        // enemy at the far end.
        List<LivingEntity> struck = new java.util.ArrayList<>();
        // The grown box is a coarse filter. The exact test is the distance from each centre to the
        // segment.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(start, end).inflate(2.0), en -> SpellEffects.canHarm(caster, en))) {
            // Example: radius 2 and width 0.6 give a limit of 1.4 + 0.6 + 0.3 = 2.3 blocks from
            // the line.
            if (segmentDistance(e.getBoundingBox().getCenter(), start, end)
                    <= 1.4 + stats.radius() * 0.3 + e.getBbWidth() * 0.5) {
                struck.add(e);
            }
        }
        // The nearest entities are hit first, up to 3 + pierce of them. Anyone beyond that count
        // is missed.
        struck.sort(java.util.Comparator.comparingDouble(e -> e.distanceToSqr(caster)));
        int cap = 3 + stats.pierce();
        java.util.Set<LivingEntity> done = new java.util.HashSet<>();
        for (int i = 0; i < struck.size() && i < cap; i++) {
            done.add(struck.get(i));
            SpellEffects.hit(caster, struck.get(i), stats.power(), stats);
        }
        SpellFx.Style style = SpellFx.Style.of(caster, sigil);
        // Visuals are drawn from the start point before the teleport, so they trace the path.
        SpellFx.beam(level, style, start, end, 0.35F * style.scale(), 16, 0);
        ElementFx.trail(level, stats.element(), start, end, stats.tier());
        SpellFx.blast(level, style, start, 1.5 + 0.15 * style.tier(), 10, 0);
        SpellFx.blast(level, style, end, 1.8 + 0.2 * style.tier(), 12, 0);
        // The caster moves only after the hits and visuals, and the sound and terrain below use
        // the new position.
        caster.teleportTo(caster.getX() + step.x, caster.getY() + step.y, caster.getZ() + step.z);
        // The fall distance is reset so a dash out of a fall does not bring fall damage on
        // landing.
        caster.resetFallDistance();
        SpellEffects.burst(level, start, stats.element().accent(), 14, 0.5);
        SpellEffects.burst(level, end, stats.element().accent(), 14, 0.5);
        SpellSounds.play(level, caster.getX(), caster.getY(), caster.getZ(), stats.element().castSound(),
                SoundSource.PLAYERS, 0.9F, 1.5F);
        // Terrain changes at the landing spot, with a radius of at least 1.5.
        SpellTerrain.apply(caster, stats, caster.position(), Math.max(1.5, stats.radius()), budget);
        return true;
    }

    /** Distance from a point to a segment - the dash's swept volume. */
    private static double segmentDistance(Vec3 p, Vec3 a, Vec3 b) {
        // Projects p onto the line from a to b and clamps the projection into the segment.
        // Example: a = (0,0,0), b = (10,0,0) and p = (12,1,0) give t = 1.2, clamped to 1, so the
        // distance is to b, √5 ≈ 2.24.
        Vec3 dir = b.subtract(a);
        double len2 = dir.lengthSqr();
        // A zero-length segment (a equals b) would divide by zero, so t is 0 and the distance is
        // just to a.
        double t = len2 < 1.0e-9 ? 0 : net.minecraft.util.Mth.clamp(p.subtract(a).dot(dir) / len2, 0, 1);
        return p.distanceTo(a.add(dir.scale(t)));
    }

}
