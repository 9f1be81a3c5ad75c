/*
 * Server-side travel rites that move a player or point them somewhere, each returning null on
 * success or a short reason key on failure. Every actual move goes through teleport, which wraps
 * the relocation in departure and arrival effects. Wayfinder, homeward and the anchor pair resolve
 * a stored place: spawn, bed, last death, or one of three saved anchors. The compass and the rift
 * step share locate's single structure query, and chronoStep rewinds through PlayerHistory.
 * Dimension gates live in the static OPEN list and PASSED map, re-scheduling themselves every two
 * ticks until their game-time deadline, and clear empties both collections.
 */
package com.solsaren.spell;

import com.solsaren.registry.AttachmentRegistries;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Travel rites: wayfinding, recall to places and anchors, structure search,
 * dimension gates and a rewind through the recent past.
 */
final class RiteTravel {

    /**
     * Every member is static, so the constructor is private and no instance is ever made.
     */
    private RiteTravel() {
    }

    // ---- shared movement FX ----

    /** Pop-out flash at the departure point. */
    private static void departure(ServerLevel level, Vec3 at, SpellFx.Style style) {
        // Effects are centred one block above the feet so they sit around the torso rather than in
        // the ground.
        Vec3 chest = at.add(0, 1.0, 0);
        // The blast radius grows with tier; for example, a tier of 2 gives 1.6 + 0.24 = 1.84.
        SpellFx.blast(level, style, chest, 1.6 + 0.12 * style.tier(), 12, 0);
        level.sendParticles(ParticleTypes.PORTAL, chest.x, chest.y, chest.z, 40, 0.4, 0.8, 0.4, 0.6);
        level.sendParticles(ParticleTypes.REVERSE_PORTAL, chest.x, chest.y, chest.z, 20, 0.3, 0.6, 0.3, 0.1);
        // The pitch is higher than the arrival's 0.8, so leaving and landing sound different.
        SpellSounds.play(level, at.x, at.y, at.z, SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 0.9f, 1.1f);
    }

    /** Pop-in bloom and a ring at the arrival point. */
    private static void arrival(ServerLevel level, Vec3 at, SpellFx.Style style) {
        Vec3 chest = at.add(0, 1.0, 0);
        // The arrival blast starts from a slightly larger base radius than the departure's 1.6.
        SpellFx.blast(level, style, chest, 1.8 + 0.12 * style.tier(), 12, 0);
        ElementFx.ring(level, ParticleTypes.END_ROD, at.add(0, 0.15, 0), 0.6, 20, 0.2, 0.02);
        level.sendParticles(ParticleTypes.REVERSE_PORTAL, chest.x, chest.y, chest.z, 30, 0.3, 0.7, 0.3, 0.2);
        SpellSounds.play(level, at.x, at.y, at.z, SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 0.9f, 0.8f);
        SpellSounds.play(level, at.x, at.y, at.z, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 0.7f, 1.4f);
    }

    /** Instant move with full VFX — the shared mechanic under every teleport rite. */
    static void teleport(ServerPlayer p, ServerLevel dest, Vec3 to, float yaw, float pitch, SpellFx.Style style) {
        // Departure reads the player's current level and position, so it must run before
        // teleportTo changes both.
        departure((ServerLevel) p.level(), p.position(), style);
        p.teleportTo(dest, to.x, to.y, to.z, yaw, pitch);
        // Zeroing fall distance keeps a fall that was under way before the jump from being charged
        // on landing.
        p.resetFallDistance();
        // Arrival effects are drawn in the destination level at the target coordinates, not where
        // the player came from.
        arrival(dest, to, style);
    }

    // ---- wayfinder: "bearing + distance to your bed / spawn / grave" ----

    private record Place(ResourceKey<Level> dimension, BlockPos pos) {
    }

    /**
     * Turns a choice id into a dimension and block position. It returns null when there is no
     * server, the choice is unknown, the player has no respawn position, or no last death is
     * recorded.
     */
    @Nullable
    private static Place placeOf(ServerPlayer p, String choice) {
        MinecraftServer server = p.getServer();
        if (server == null) {
            return null;
        }
        return switch (choice) {
            // Spawn is always read from the overworld's shared spawn, whatever level the caster
            // stands in.
            case "spawn" -> new Place(Level.OVERWORLD, server.overworld().getSharedSpawnPos());
            case "bed" -> {
                BlockPos bed = p.getRespawnPosition();
                // A bed place uses the player's respawn dimension, which can differ from the cast
                // level.
                yield bed == null ? null : new Place(p.getRespawnDimension(), bed);
            }
            case "death" -> p.getLastDeathLocation()
                    .map(d -> new Place(d.dimension(), d.pos()))
                    .orElse(null);
            // Any other choice id yields null, which callers report through missing.
            default -> null;
        };
    }

    /** The "no such place" reason line. */
    private static String missing(String choice) {
        // Only "death" has its own reason; every other choice, including "spawn" and unknown ids,
        // reports no_bed.
        return "death".equals(choice) ? "no_death" : "no_bed";
    }

    /** Bearing, distance and a spirit drawn toward the place. */
    static String wayfinder(Rites.Cast c) {
        // Returns a reason key without drawing anything when the place is missing or lies in
        // another dimension; otherwise it shows the readout and the spirit, and returns null.
        ServerPlayer caster = c.caster();
        String choice = c.choiceId();
        Place place = placeOf(caster, choice);
        if (place == null) {
            return missing(choice);
        }
        if (place.dimension() != c.level().dimension()) {
            return "other_world";
        }
        Vec3 from = caster.position();
        Vec3 to = Vec3.atBottomCenterOf(place.pos());
        // Only horizontal distance counts; for example, from (0, 64, 0) to (30, 10, 40) gives 50,
        // whatever the height gap.
        double dist = Math.sqrt((to.x - from.x) * (to.x - from.x) + (to.z - from.z) * (to.z - from.z));
        // The second argument true sends the text to the action bar rather than chat. The bearing
        // is reduced to a compass point.
        caster.displayClientMessage(Component.translatable("mana_awakened.rite.bearing",
                        c.rite().choiceName(choice), (int) Math.round(dist),
                        Rites.compassPoint(Rites.bearing(from, to)))
                .withStyle(ChatFormatting.AQUA), true);
        // The spirit travels at least 12 blocks even with a short range stat; a range of 40 lets
        // it cover up to 40.
        spirit(c, from, to, Math.max(12.0, c.stats().range()));
        SpellSounds.play(c.level(), from.x, from.y, from.z,
                SoundEvents.BREEZE_SHOOT, SoundSource.PLAYERS, 0.9f, 1.3f);
        return null;
    }

    /** A spirit drifts along the ground toward the place, leaving a trail; a beacon marks it when in reach. */
    private static void spirit(Rites.Cast c, Vec3 from, Vec3 to, double range) {
        ServerLevel level = c.level();
        Vec3 flat = new Vec3(to.x - from.x, 0, to.z - from.z);
        double dist = flat.length();
        SpellFx.Style style = c.style();
        // Within one block horizontally there is no direction to normalise, so the beacon shows at
        // once at the target.
        if (dist < 1) {
            beacon(level, style, to);
            return;
        }
        Vec3 dir = flat.scale(1 / dist);
        // The trail covers the nearer of range and distance in steps of 1.4 blocks; for example,
        // 10 blocks takes ceil(10 / 1.4) = 8 steps.
        double travel = Math.min(range, dist);
        int steps = (int) Math.ceil(travel / 1.4);
        // This is a one-element array so the scheduled lambdas can share and advance the previous
        // orb point; it starts at chest height on the caster.
        Vec3[] last = {from.add(0, 1.0, 0)};
        for (int s = 1; s <= steps; s++) {
            int step = s;
            // Step s runs 2s ticks later, so the head advances 1.4 blocks every two ticks, and the
            // last step is clamped to travel.
            DelayedTasks.later(s * 2, () -> {
                double prog = Math.min(travel, step * 1.4);
                BlockPos column = BlockPos.containing(from.x + dir.x * prog, from.y, from.z + dir.z * prog);
                // Steps over unloaded columns are skipped rather than loading chunks, so the head
                // simply doesn't appear there.
                if (!level.isLoaded(column)) {
                    return;
                }
                // The height map ignores leaves, so the head rides half a block above the terrain
                // even under tree canopies.
                double groundY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        column.getX(), column.getZ());
                Vec3 head = new Vec3(from.x + dir.x * prog, groundY + 0.5, from.z + dir.z * prog);
                ElementFx.swirl(level, ParticleTypes.CLOUD, head, 0.45, 1.1, 8, 0.25);
                level.sendParticles(ParticleTypes.END_ROD, head.x, head.y + 0.3, head.z, 3, 0.12, 0.15, 0.12, 0.01);
                level.sendParticles(ParticleTypes.POOF, head.x, head.y, head.z, 2, 0.15, 0.05, 0.15, 0.01);
                // Every third step (3, 6, 9 and so on), an orb links the previous link point to
                // this one, giving a chained trail.
                if (step % 3 == 0) {
                    Vec3 now = head.add(0, 0.6, 0);
                    SpellFx.orb(level, style, last[0], now, 0.2f, 7, 0, 0);
                    last[0] = now;
                }
                // The beacon appears only on the final step and only if the whole distance was
                // within range; a farther place gets a trail that stops short with no marker.
                if (step == steps && dist <= range) {
                    beacon(level, style, new Vec3(to.x, groundY, to.z));
                }
            });
        }
    }

    /**
     * Shows the marker column, ground ring and chime at a place's base; it is used both for the
     * immediate case and at the end of a spirit trail.
     */
    private static void beacon(ServerLevel level, SpellFx.Style style, Vec3 base) {
        SpellFx.column(level, style, base, 0.6, 16, 100, 32);
        ElementFx.ring(level, ParticleTypes.END_ROD, base.add(0, 0.2, 0), 1.2, 24, 0.12, 0.05);
        SpellSounds.play(level, base.x, base.y, base.z, SoundEvents.AMETHYST_BLOCK_CHIME,
                SoundSource.PLAYERS, 1.0f, 1.5f);
    }

    // ---- homeward: a timed channel that ends at a safe landing ----

    /** A safe spot near the position, falling back to the surface of its column. */
    @Nullable
    private static Vec3 landingFor(ServerLevel level, BlockPos pos) {
        // Tries a nearby safe spot with the arguments 4 and 10 first, then the top of the
        // position's own column; it is null only when both lookups fail.
        Vec3 near = SafeSpot.near(level, pos, 4, 10, false);
        return near != null ? near : SafeSpot.surface(level, pos.getX(), pos.getZ(), false);
    }

    /** Channel FX: a spiralling mote vortex with a contracting inhale ring. */
    private static void gather(ServerLevel level, ServerPlayer p, int elapsed, int total,
                               ParticleOptions motes) {
        // Progress runs from 0 to 1 over the channel, and max(1, total) avoids division by zero;
        // at elapsed 50 of 100 it is 0.5.
        double progress = Mth.clamp(elapsed / (double) Math.max(1, total), 0, 1);
        Vec3 feet = p.position();
        // The swirl radius shrinks from 1.1 to 0.6 as progress climbs.
        ElementFx.swirl(level, motes, feet, 1.1 - 0.5 * progress, 2.2, 12, 0.2);
        // Every 20 ticks, the inhale ring contracts from radius 2.4 toward 0.8 and the hum pitch
        // rises from 0.8 toward 1.4.
        if (elapsed % 20 == 0) {
            ElementFx.ring(level, ParticleTypes.ENCHANT, feet.add(0, 0.1, 0),
                    2.4 - 1.6 * progress, 24, -0.12, 0.03);
            SpellSounds.play(level, feet.x, feet.y, feet.z, SoundEvents.BEACON_AMBIENT,
                    SoundSource.PLAYERS, 0.5f, 0.8f + 0.6f * (float) progress);
        }
    }

    /** Channel toward the chosen place, then appear at its doorstep. */
    static String homeward(Rites.Cast c) {
        ServerPlayer caster = c.caster();
        String choice = c.choiceId();
        Place place = placeOf(caster, choice);
        MinecraftServer server = caster.getServer();
        // A missing server is reported with the same reason as a missing place.
        if (place == null || server == null) {
            return missing(choice);
        }
        ServerLevel dest = server.getLevel(place.dimension());
        // The landing is found before the channel starts, so a failure is reported at once rather
        // than after the wait. A destination level the server lacks also ends as no_safe_spot.
        Vec3 landing = dest == null ? null : landingFor(dest, place.pos());
        if (landing == null) {
            return "no_safe_spot";
        }
        SpellFx.Style style = c.style();
        // The channel lasts 100 ticks, which is five seconds at the game's 20 ticks per second.
        int total = 100;
        // The progress callback draws around the caster in the cast level. The completion callback
        // reads the caster's rotation only when it fires, so the player keeps the facing they have
        // at that moment.
        Rites.channel(caster, total,
                elapsed -> gather(c.level(), caster, elapsed, total, ParticleTypes.END_ROD),
                () -> teleport(caster, dest, landing, caster.getYRot(), caster.getXRot(), style));
        return null;
    }

    // ---- anchor pair: Set plants a spawn point, Return recalls to it ----

    /** The anchor slot '1'–'3' from the choice; anything else is slot 1. */
    private static int anchorSlot(Rites.Cast c) {
        // Only the single characters '1', '2' and '3' map to their digit; for example, '3' - '0' =
        // 3. Ids such as "4", "12" or any longer text fall back to slot 1.
        String choice = c.choiceId();
        return choice.length() == 1 && choice.charAt(0) >= '1' && choice.charAt(0) < '4'
                ? choice.charAt(0) - '0' : 1;
    }

    /** Plant the anchor here. */
    static String anchorSet(Rites.Cast c) {
        ServerPlayer caster = c.caster();
        int slot = anchorSlot(c);
        SpellBook book = caster.getData(AttachmentRegistries.SPELL_BOOK);
        Vec3 at = caster.position();
        // The dimension is stored as its id string and the yaw is saved, but the pitch is not.
        book.setAnchor(slot, new SpellBook.Anchor(c.level().dimension().location().toString(),
                at.x, at.y, at.z, caster.getYRot()));
        SpellFx.Style style = c.style();
        ServerLevel level = c.level();
        SpellFx.column(level, style, at, 0.5, 5, 50, 0);
        SpellFx.shell(level, style, at.add(0, 0.1, 0), 1.1, 30, 0);
        ElementFx.ring(level, ParticleTypes.ENCHANT, at.add(0, 0.1, 0), 1.4, 28, 0, 0);
        ElementFx.swirl(level, ParticleTypes.END_ROD, at, 0.8, 2.4, 16, 0.2);
        SpellSounds.play(level, at.x, at.y, at.z, SoundEvents.RESPAWN_ANCHOR_SET_SPAWN,
                SoundSource.PLAYERS, 1.0f, 1.2f);
        // Coordinates are truncated by int casts, so -3.7 shows as -3.
        caster.displayClientMessage(Component.translatable("mana_awakened.rite.anchor_set",
                        slot, (int) at.x, (int) at.y, (int) at.z).withStyle(ChatFormatting.AQUA), true);
        return null;
    }

    /** Recall to the planted anchor. */
    static String anchorReturn(Rites.Cast c) {
        ServerPlayer caster = c.caster();
        int slot = anchorSlot(c);
        SpellBook.Anchor anchor = caster.getData(AttachmentRegistries.SPELL_BOOK).anchor(slot);
        MinecraftServer server = caster.getServer();
        if (anchor == null || server == null) {
            return "no_anchor";
        }
        // The stored string is parsed back into a dimension; an unparsable id and a dimension the
        // server doesn't have both read as no_anchor.
        ResourceLocation dimId = ResourceLocation.tryParse(anchor.dimension());
        ServerLevel dest = dimId == null ? null
                : server.getLevel(ResourceKey.create(Registries.DIMENSION, dimId));
        if (dest == null) {
            return "no_anchor";
        }
        // The landing is a safe spot near the anchor, not necessarily its exact coordinates.
        Vec3 landing = landingFor(dest, BlockPos.containing(anchor.x(), anchor.y(), anchor.z()));
        if (landing == null) {
            return "no_safe_spot";
        }
        SpellFx.Style style = c.style();
        // The channel is 60 ticks, shorter than homeward's 100.
        int total = 60;
        Rites.channel(caster, total,
                elapsed -> gather(c.level(), caster, elapsed, total, ParticleTypes.GLOW),
                () -> teleport(caster, dest, landing, anchor.yaw(), caster.getXRot(), style));
        return null;
    }

    // ---- structure search (shared by the compass and the rift) ----

    /** What the world found, plus which of the cast's targets it answered to. */
    record Found(BlockPos pos, Holder<Structure> structure, int target) {
    }

    /**
     * The nearest structure matching any known target, or null. A structure
     * shared by several targets answers to the earliest of them.
     */
    @Nullable
    static Found locate(Rites.Cast c, BlockPos from, int chunks) {
        // A null result means either that no known target maps to any structure or that the
        // generator found nothing within the radius.
        ServerLevel level = c.level();
        Registry<Structure> registry = level.registryAccess()
                .registryOrThrow(Registries.STRUCTURE);
        // One query for all targets: the generator finds the nearest of the
        // whole set, and a map records which target each structure answers.
        Map<Holder<Structure>, Integer> wanted = new LinkedHashMap<>();
        // Targets are walked in list order and putIfAbsent keeps the first index, so a structure
        // listed under targets 0 and 2 answers to 0.
        for (int i = 0; i < c.targets().size(); i++) {
            String target = c.targets().get(i);
            // Targets the caster doesn't know are skipped entirely.
            if (!c.known(target)) {
                continue;
            }
            for (Holder<Structure> holder : RiteTargets.structuresOf(registry, target)) {
                wanted.putIfAbsent(holder, i);
            }
        }
        // With nothing wanted, the generator is never queried.
        if (wanted.isEmpty()) {
            return null;
        }
        // The last argument false means structures that were already found are not skipped. The
        // search radius is counted in chunks.
        var found = level.getChunkSource().getGenerator().findNearestMapStructure(
                level, HolderSet.direct(new ArrayList<>(wanted.keySet())),
                from, chunks, false);
        // The index for the returned holder comes from the map; getOrDefault falls back to target
        // 0 if it isn't a key.
        return found == null ? null
                : new Found(found.getFirst(), found.getSecond(),
                        wanted.getOrDefault(found.getSecond(), 0));
    }

    /**
     * The structure's display name is tinted with the colour of the target it answered to.
     */
    private static Component foundName(Rites.Cast c, Found f) {
        String id = f.structure().unwrapKey()
                .map(k -> k.location().toString()).orElse("");
        return RiteTargets.displayName(Rite.TargetKind.STRUCTURE, id)
                .withColor(c.color(f.target()));
    }

    /** Chunk radius for the searches: the range, clamped to 12–100 chunks. */
    private static int searchChunks(Rites.Cast c) {
        // For example, a range of 7.4 rounds to 7 and is raised to 12, while 150 is cut to 100.
        return Mth.clamp((int) Math.round(c.stats().range()), 12, 100);
    }

    // ---- dowsing compass: a compass that actually points ----

    static String structureCompass(Rites.Cast c) {
        ServerPlayer caster = c.caster();
        Found f = locate(c, caster.blockPosition(), searchChunks(c));
        if (f == null) {
            return "no_structure";
        }
        // The target is the centre of the found block column. Y is left at 0 because only
        // horizontal bearing and distance use it.
        Vec3 target = new Vec3(f.pos().getX() + 0.5, 0, f.pos().getZ() + 0.5);
        int ticks = c.ticks(30);
        Component name = foundName(c, f);
        int rgb = c.color(f.target());
        // Unpacks the target's 0xRRGGBB colour into 0–1 floats for dust; for example, 0xFF8000
        // gives (1.0, 0.502, 0.0), at size 1.2.
        DustParticleOptions needle = new DustParticleOptions(new Vector3f(
                ((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f), 1.2f);
        SpellSounds.play(c.level(), caster.getX(), caster.getY(), caster.getZ(),
                SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 1.0f, 0.7f);
        // A pulse runs every 5 ticks from 0 through ticks inclusive; the pulse for t = 0 is
        // scheduled at delay 1 by Math.max.
        for (int t = 0; t <= ticks; t += 5) {
            // The loop variable is copied so each lambda captures its own pulse time.
            int at = t;
            DelayedTasks.later(Math.max(1, t),
                    () -> compassTick(c, caster, target, name, needle, at, ticks));
        }
        return null;
    }

    /** One dowsing-needle pulse: an arrow drawn along the bearing, a
     *  spinning crown for the duration, and a live action-bar readout. */
    private static void compassTick(Rites.Cast c, ServerPlayer caster, Vec3 target, Component name,
                                    DustParticleOptions needle, int at, int ticks) {
        // Every pulse checks this on its own, so pulses left over after the caster stops
        // qualifying do nothing.
        if (caster.isRemoved() || !caster.isAlive() || caster.level() != c.level()) {
            return; // dead, gone, or dimension-hopped: quietly stop
        }
        ServerLevel level = c.level();
        Vec3 here = caster.position();
        double bearing = Rites.bearing(here, target);
        double rad = Math.toRadians(bearing);
        // The bearing becomes a horizontal unit vector, using sin for x and -cos for z; bearing 0
        // points toward negative z and 90 toward positive x.
        Vec3 dir = new Vec3(Math.sin(rad), 0, -Math.cos(rad));
        // This is the horizontal perpendicular, used to spread the arrow's barbs left and right.
        Vec3 side = new Vec3(-dir.z, 0, dir.x);
        Vec3 base = new Vec3(here.x, here.y + 0.12, here.z);
        // The arrow itself: a flat dust shaft along the bearing at the feet.
        for (int i = 0; i <= 6; i++) {
            // The seven shaft points run from 0.4 to 1.72 blocks out (0.4 + 0.22 × 6).
            Vec3 p = base.add(dir.scale(0.4 + 0.22 * i));
            level.sendParticles(needle, p.x, p.y, p.z, 1, 0, 0, 0, 0);
        }
        // Barbed head angled out from the tip.
        Vec3 tip = base.add(dir.scale(1.9));
        for (int i = 1; i <= 3; i++) {
            // Each barb pair steps back 0.15 and out 0.12 per i, forming a V that opens backward
            // from the tip.
            level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, tip.x - dir.x * .15 * i + side.x * .12 * i,
                    tip.y, tip.z - dir.z * .15 * i + side.z * .12 * i, 1, 0, 0, 0, 0);
            level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, tip.x - dir.x * .15 * i - side.x * .12 * i,
                    tip.y, tip.z - dir.z * .15 * i - side.z * .12 * i, 1, 0, 0, 0, 0);
        }
        // The crown turns 0.05 radians per tick of age, which is 0.25 radians between 5-tick
        // pulses.
        double spin = at * 0.05;
        for (int i = 0; i < 10; i++) {
            double a = spin + Math.PI * 2 * i / 10.0;
            level.sendParticles(ParticleTypes.ENCHANT, base.x + Math.cos(a) * 1.5, base.y + 0.15,
                    base.z + Math.sin(a) * 1.5, 1, 0, 0, 0, 0);
        }
        double distance = Math.sqrt((target.x - here.x) * (target.x - here.x)
                + (target.z - here.z) * (target.z - here.z));
        // The readout refreshes on pulses at multiples of 20 ticks, or on every pulse once the
        // caster is within 24 blocks.
        if (at % 20 == 0 || distance < 24) {
            caster.displayClientMessage(Component.translatable("mana_awakened.rite.compass_bar",
                    name, (int) Math.round(distance),
                    Rites.arrow(bearing, caster.getYRot())).withStyle(ChatFormatting.AQUA), true);
        }
        // The fanfare plays within 12 blocks on any pulse except the final one; pulses continue,
        // so it repeats while the caster stays close.
        if (distance < 12 && at < ticks) {
            // Arrived: a column and a fanfare.
            SpellFx.column(level, c.style(), here, 0.6, 8, 60, 32);
            SpellSounds.play(level, here.x, here.y, here.z, SoundEvents.PLAYER_LEVELUP,
                    SoundSource.PLAYERS, 0.6f, 1.4f);
            caster.displayClientMessage(Component.translatable("mana_awakened.rite.compass_here", name)
                    .withStyle(ChatFormatting.GOLD), true);
        }
    }

    // ---- rift step: a tunnel keyed to the found structure ----

    static String riftWalk(Rites.Cast c) {
        ServerPlayer caster = c.caster();
        ServerLevel level = c.level();
        Found f = locate(c, caster.blockPosition(), searchChunks(c));
        if (f == null) {
            return "no_structure";
        }
        // The landing is the top of the found structure's column, looked up with the flag true,
        // unlike the other surface lookups here.
        Vec3 spot = SafeSpot.surface(level, f.pos().getX(), f.pos().getZ(), true);
        if (spot == null) {
            return "no_safe_spot";
        }
        Vec3 look = c.look().multiply(1, 0, 1);
        // Looking straight up or down leaves no horizontal direction, so +z is used instead.
        Vec3 dir = look.lengthSqr() < 1.0E-4 ? new Vec3(0, 0, 1) : look.normalize();
        Vec3 side = new Vec3(-dir.z, 0, dir.x);
        // The door hangs 1.6 blocks ahead of the caster and 1.1 blocks up.
        Vec3 portal = caster.position().add(dir.scale(1.6)).add(0, 1.1, 0);
        SpellFx.Style style = c.style();
        SpellSounds.play(level, portal.x, portal.y, portal.z, SoundEvents.PORTAL_TRIGGER,
                SoundSource.PLAYERS, 0.5f, 1.6f);
        // The door opens live in front of the player...
        for (int t = 0; t < 10; t++) {
            // Frames run at ticks 1 to 10. Each frame redraws an ellipse 0.35 wide and 1.15 tall,
            // scaled by grow from 0.1 to 1.0.
            int frame = t;
            DelayedTasks.later(1 + t, () -> {
                double grow = (frame + 1) / 10.0;
                for (int i = 0; i < 16; i++) {
                    double a = Math.PI * 2 * i / 16.0;
                    Vec3 rim = portal.add(side.scale(Math.cos(a) * 0.35 * grow))
                            .add(0, Math.sin(a) * 1.15 * grow, 0);
                    level.sendParticles(ParticleTypes.PORTAL, rim.x, rim.y, rim.z, 1, 0, 0, 0, 0);
                    // Every fourth rim point streams toward the centre, which is four streams per
                    // frame.
                    if (i % 4 == 0) {
                        ElementFx.stream(level, ParticleTypes.PORTAL, rim, portal, 1);
                    }
                }
                level.sendParticles(ParticleTypes.REVERSE_PORTAL, portal.x, portal.y, portal.z,
                        3, 0.1, 0.5 * grow, 0.1, 0.04);
            });
        }
        // ...and the caster steps through once it has fully opened.
        DelayedTasks.later(12, () -> {
            // The step runs at tick 12, two ticks after the last frame. It is skipped if the
            // caster has died, been removed, or changed level in the meantime.
            if (caster.isRemoved() || !caster.isAlive() || caster.level() != level) {
                return;
            }
            // The destination is the cast level itself, since the found structure was searched
            // there.
            teleport(caster, level, spot, caster.getYRot(), caster.getXRot(), style);
        });
        caster.displayClientMessage(Component.translatable("mana_awakened.rite.rift", foundName(c, f))
                .withStyle(ChatFormatting.LIGHT_PURPLE), true);
        return null;
    }

    // ---- dimension gate: a keyed two-way door ----

    private static final double GATE_HALF_WIDTH = 1.3;
    /**
     * The door is an ellipse 2.6 wide and 3.6 tall; the same half sizes drive both the drawing and
     * the crossing test.
     */
    private static final double GATE_HALF_HEIGHT = 1.8;
    /**
     * This is the number of ticks a player must wait between crossings, compared against stored
     * game times.
     */
    private static final long GATE_COOLDOWN = 60;

    /**
     * An open door holds where it stands (level, centre and facing), where it sends players
     * (destination and exit), and the game time it closes at. Its particles are picked from the
     * destination dimension.
     */
    private static final class Gate {

        final ServerLevel level;
        final Vec3 center;
        /**
         * This is the horizontal unit facing; the door's face spans the vector perpendicular to
         * it.
         */
        final Vec3 normal;
        final ServerLevel destination;
        final Vec3 exit;
        /**
         * This is the game time in the gate's own level after which the next pulse closes it.
         */
        final long until;
        final ParticleOptions rim;
        final ParticleOptions inner;
        final SpellFx.Style style;

        Gate(ServerLevel level, Vec3 center, Vec3 normal, ServerLevel destination, Vec3 exit,
             long until, SpellFx.Style style) {
            this.level = level;
            this.center = center;
            this.normal = normal;
            this.destination = destination;
            this.exit = exit;
            this.until = until;
            this.style = style;
            // The rim tints itself to where it leads, so the door announces its
            // destination before anyone reads their bearing.
            ResourceKey<Level> key = destination.dimension();
            // Any dimension other than the three listed falls through to enchant and
            // reverse-portal particles.
            if (key == Level.NETHER) {
                this.rim = ParticleTypes.FLAME;
                this.inner = ParticleTypes.LAVA;
            } else if (key == Level.END) {
                this.rim = ParticleTypes.DRAGON_BREATH;
                this.inner = ParticleTypes.PORTAL;
            } else if (key == Level.OVERWORLD) {
                this.rim = ParticleTypes.HAPPY_VILLAGER;
                this.inner = ParticleTypes.CLOUD;
            } else {
                this.rim = ParticleTypes.ENCHANT;
                this.inner = ParticleTypes.REVERSE_PORTAL;
            }
        }
    }

    /** Nether scale. */
    private static Vec3 scaled(ServerLevel from, ServerLevel to, Vec3 at) {
        // Only overworld-to-nether and nether-to-overworld scale horizontally, by 1/8 or 8. Y is
        // kept, and every other pair maps 1:1; for example, nether (50, 70, -12) becomes overworld
        // (400, 70, -96).
        double scale = 1.0;
        if (from.dimension() == Level.OVERWORLD && to.dimension() == Level.NETHER) {
            scale = 0.125;
        } else if (from.dimension() == Level.NETHER && to.dimension() == Level.OVERWORLD) {
            scale = 8;
        }
        return new Vec3(at.x * scale, at.y, at.z * scale);
    }

    /**
     * Opens a near gate and, when a spot is found, a mirror gate at the landing; both share one
     * closing time.
     */
    static String dimensionGate(Rites.Cast c) {
        ServerPlayer caster = c.caster();
        MinecraftServer server = caster.getServer();
        if (server == null) {
            return "no_world";
        }
        // With no targets the gate leads to the overworld; otherwise only the first target is
        // parsed as a dimension id.
        ResourceLocation dimId = ResourceLocation.tryParse(c.targets().isEmpty()
                ? "minecraft:overworld" : c.targets().get(0));
        ServerLevel dest = dimId == null ? null
                : server.getLevel(ResourceKey.create(Registries.DIMENSION, dimId));
        ServerLevel level = c.level();
        if (dest == null) {
            return "no_world"; // unknown dimension
        }
        // A gate into the level the caster already stands in is refused.
        if (dest == level) {
            return "same_world";
        }
        Vec3 flat = c.look().multiply(1, 0, 1);
        Vec3 dir = flat.lengthSqr() < 1.0E-4 ? new Vec3(0, 0, 1) : flat.normalize();
        // The near gate stands at the aimed point (or 3 blocks ahead when that
        // is too close); the landing is that point, scaled into the destination.
        Vec3 ground = SpellEffects.targetPoint(caster, c.stats());
        // When the aimed point is within 2 blocks (squared distance under 4), the gate stands 3
        // blocks ahead along the look direction instead.
        Vec3 from = ground.distanceToSqr(caster.position()) < 4 ? caster.position().add(dir.scale(3)) : ground;
        // The exit is the surface at the gate's position scaled into the destination; for example,
        // overworld x = 800, z = -160 lands on the nether column x = 100, z = -20.
        Vec3 exit = SafeSpot.surface(dest, Mth.floor(scaled(level, dest, from).x),
                Mth.floor(scaled(level, dest, from).z), false);
        // Only the End falls back to a built platform; any other destination without a surface
        // fails.
        if (exit == null && dest.dimension() == Level.END) {
            exit = platform(dest);
        }
        if (exit == null) {
            return "no_safe_spot";
        }
        // The closing time is the current game time plus c.ticks(12).
        long until = level.getGameTime() + c.ticks(12);
        // Raising the centre by the half height plus 0.1 puts the ellipse's bottom 0.1 above the
        // chosen point.
        Vec3 center = from.add(0, GATE_HALF_HEIGHT + 0.1, 0);
        Gate gate = new Gate(level, center, dir, dest, exit, until, c.style());
        open(gate);
        // The mirror door stands at the landing, so the other side's traffic
        // finds the way home — two-way, closing together.
        Vec3 mirrorAt = SafeSpot.near(dest, BlockPos.containing(exit.add(dir.scale(3))), 2, 3, false);
        if (mirrorAt != null) {
            // The home exit aims 3 blocks behind the near gate, outside its 1.3-block reach. If no
            // safe spot is found there, it falls back to the caster's position at cast time.
            Vec3 homeExit = SafeSpot.near(level, BlockPos.containing(from.add(dir.scale(-3))), 3, 4, false);
            // The mirror faces the opposite way and closes at the same until value as the near
            // gate.
            open(new Gate(dest, mirrorAt.add(0, GATE_HALF_HEIGHT + 0.1, 0), dir.scale(-1),
                    level, homeExit != null ? homeExit : caster.position(), until, c.style()));
        }
        caster.displayClientMessage(Component.translatable("mana_awakened.rite.gate",
                Rite.dimensionName(dest.dimension())).withStyle(ChatFormatting.LIGHT_PURPLE), true);
        SpellSounds.play(level, center.x, center.y, center.z, SoundEvents.END_PORTAL_SPAWN,
                SoundSource.PLAYERS, 0.8f, 1.2f);
        return null;
    }

    /** The landing when the End has no usable surface: a 5×5 obsidian
     *  platform with a 3-high clearing over the End spawn point. */
    private static Vec3 platform(ServerLevel end) {
        // The platform is centred on the End's fixed spawn point, with its floor layer one block
        // below.
        BlockPos c = ServerLevel.END_SPAWN_POINT;
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                BlockPos floor = c.offset(dx, -1, dz);
                // Only air floor cells are filled, so existing blocks stay as they are.
                if (end.getBlockState(floor).isAir()) {
                    end.setBlockAndUpdate(floor, Blocks.OBSIDIAN.defaultBlockState());
                }
                // Three layers from spawn height upward are cleared over the same 5×5 area, and
                // destroyBlock with true drops the removed blocks' items.
                for (int dy = 0; dy < 3; dy++) {
                    BlockPos air = c.offset(dx, dy, dz);
                    if (!end.getBlockState(air).isAir()) {
                        end.destroyBlock(air, true);
                    }
                }
            }
        }
        return Vec3.atBottomCenterOf(c);
    }

    /** Register a gate and start its pulse. */
    private static void open(Gate gate) {
        // The gate is listed first so gatesIn sees it, then pulsed immediately at age 0; each
        // pulse schedules the next.
        OPEN.add(gate);
        pulse(gate, 0);
    }

    private static void pulse(Gate gate, int age) {
        ServerLevel level = gate.level;
        // Closing is checked first on every pulse. Past until, the gate leaves OPEN, puffs, and
        // schedules no further pulse.
        if (level.getGameTime() > gate.until) {
            OPEN.remove(gate);
            level.sendParticles(ParticleTypes.POOF, gate.center.x, gate.center.y, gate.center.z,
                    20, 0.5, 0.9, 0.5, 0.05);
            SpellSounds.play(level, gate.center.x, gate.center.y, gate.center.z,
                    SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 0.7f, 1.2f);
            return;
        }
        Vec3 n = gate.normal;
        Vec3 side = new Vec3(-n.z, 0, n.x);
        // The rings materialise, growing from the middle over the first pulses.
        double grow = Math.min(1.0, (age + 2) / 8.0);
        // Growth is (age + 2) / 8, so over the first four pulses (ages 0, 2, 4, 6) it is 0.25,
        // 0.5, 0.75 and then 1.0. The phase turns both rings.
        double phase = age * 0.2;
        for (int i = 0; i < 24; i++) {
            // The 24 rim points turn slowly, at 0.15 of the inner ring's phase.
            double a = Math.PI * 2 * i / 24.0 + phase * 0.15;
            Vec3 p = gate.center.add(side.scale(Math.cos(a) * GATE_HALF_WIDTH * grow))
                    .add(0, Math.sin(a) * GATE_HALF_HEIGHT * grow, 0);
            level.sendParticles(gate.rim, p.x, p.y, p.z, 1, 0.02, 0.02, 0.02, 0);
        }
        for (int i = 0; i < 8; i++) {
            double a = phase + Math.PI * 2 * i / 8.0;
            // (i × 5) % 8 permutes 0 to 7 as 0, 5, 2, 7, 4, 1, 6, 3, so the eight motes sit in a
            // fixed scattered order between 0.3 and about 0.78 of the rim's size.
            double dist = 0.3 + 0.55 * ((i * 5) % 8) / 8.0; // gently jittered pool
            Vec3 p = gate.center.add(side.scale(Math.cos(a) * GATE_HALF_WIDTH * dist * grow))
                    .add(0, Math.sin(a) * GATE_HALF_HEIGHT * dist * grow, 0);
            level.sendParticles(gate.inner, p.x, p.y, p.z, 1, 0, 0, 0, 0);
        }
        // Age steps by 2, so multiples of 10 are reached, and the ambient sound plays every 10
        // ticks.
        if (age % 10 == 0) {
            SpellSounds.play(level, gate.center.x, gate.center.y, gate.center.z,
                    SoundEvents.PORTAL_AMBIENT, SoundSource.PLAYERS, 0.5f, 0.9f);
        }
        long now = level.getGameTime();
        // The box is only a coarse query; the exact elliptical test comes below.
        AABB reach = new AABB(gate.center, gate.center)
                .inflate(GATE_HALF_WIDTH, GATE_HALF_HEIGHT, GATE_HALF_WIDTH);
        for (ServerPlayer p : level.getEntitiesOfClass(ServerPlayer.class, reach,
                o -> o.isAlive() && !o.isSpectator())) {
            Vec3 d = p.getBoundingBox().getCenter().subtract(gate.center);
            // This is a normalised ellipsoid test on the player's box centre, where values of 1 or
            // less are inside. For example, 0.65 blocks across and 0.9 blocks up gives 0.25 + 0.25
            // = 0.5, which is inside.
            double across = (d.x * d.x + d.z * d.z) / (GATE_HALF_WIDTH * GATE_HALF_WIDTH)
                    + (d.y * d.y) / (GATE_HALF_HEIGHT * GATE_HALF_HEIGHT);
            Long last = PASSED.get(p.getUUID());
            // Crossing needs the player inside the ellipse and either no stamp or more than 60
            // ticks since the last one.
            if (across <= 1.0 && (last == null || now - last > GATE_COOLDOWN)) {
                PASSED.put(p.getUUID(), now);
                teleport(p, gate.destination, gate.exit, p.getYRot(), p.getXRot(), gate.style);
                // Stamped with the destination's time, so the mirror door
                // doesn't send the crosser straight back.
                PASSED.put(p.getUUID(), gate.destination.getGameTime());
            }
        }
        // Next pulse in two ticks.
        DelayedTasks.later(2, () -> pulse(gate, age + 2));
    }

    /**
     * Last crossing time per player UUID. It is shared by every gate, so the cooldown spans a gate
     * pair, and entries stay until clear.
     */
    private static final Map<UUID, Long> PASSED = new HashMap<>();
    /**
     * Gates that are currently pulsing; pulse removes each one when it closes.
     */
    private static final List<Gate> OPEN = new ArrayList<>();

    /** How many open gates have their center inside a volume. */
    static int gatesIn(net.minecraft.world.level.Level level,
                       net.minecraft.world.phys.AABB box) {
        // Counts by level identity and by whether each gate's centre lies in the box, whatever
        // part of its rim does.
        int count = 0;
        for (Gate gate : OPEN) {
            if (gate.level == level && box.contains(gate.center)) {
                count++;
            }
        }
        return count;
    }

    /** Forget all open gates and crossings. */
    static void clear() {
        // Both collections are emptied together.
        PASSED.clear();
        OPEN.clear();
    }

    // ---- chrono step: rewind through the time tail ----

    static String chronoStep(Rites.Cast c) {
        ServerPlayer caster = c.caster();
        // Rewind depth is capped at how far the history reaches, 1200 ticks.
        int back = Math.min(PlayerHistory.REACH, c.ticks(5));
        // A missing snapshot ends the cast as no_history before any effect is drawn.
        PlayerHistory.Snapshot snapshot = PlayerHistory.before(caster, back);
        if (snapshot == null) {
            return "no_history";
        }
        // A snapshot taken in another dimension is refused rather than crossing worlds.
        if (snapshot.dimension() != c.level().dimension()) {
            return "other_world";
        }
        // The player lands on a safe spot worked out from the recorded position, not necessarily
        // that exact point.
        Vec3 to = SafeSpot.landing(c.level(), snapshot.position());
        if (to == null) {
            return "no_safe_spot";
        }
        ServerLevel level = c.level();
        // Trace the recorded path back, latest point first.
        List<Vec3> path = new ArrayList<>(PlayerHistory.path(caster, back));
        // The beam starts at chest height at the current position, so it must be read before the
        // teleport.
        Vec3 now = caster.position().add(0, 1.0, 0);
        ElementFx.swirl(level, ParticleTypes.REVERSE_PORTAL, caster.position(), 0.9, 2.0, 16, -0.3);
        // The path is walked from its last index down, and END_ROD marks every third point counted
        // from that end.
        for (int i = path.size() - 1; i >= 0; i--) {
            Vec3 p = path.get(i).add(0, 0.2, 0);
            level.sendParticles(ParticleTypes.REVERSE_PORTAL, p.x, p.y + 0.6, p.z, 2, 0.1, 0.3, 0.1, 0.02);
            if ((path.size() - 1 - i) % 3 == 0) {
                level.sendParticles(ParticleTypes.END_ROD, p.x, p.y + 0.8, p.z, 1, 0.05, 0.1, 0.05, 0);
            }
        }
        // The beam links the current chest point to the landing's chest point and is drawn before
        // the move.
        SpellFx.beam(level, c.style(), now, to.add(0, 1.0, 0), 0.12f, 12, 16);
        ElementFx.ring(level, ParticleTypes.ENCHANT, caster.position().add(0, 0.1, 0), 1.5, 24, -0.15, 0.02);
        SpellSounds.play(level, caster.getX(), caster.getY(), caster.getZ(),
                SoundEvents.BELL_RESONATE, SoundSource.PLAYERS, 1.0f, 0.5f);
        // The player's recorded yaw and pitch are restored along with the position.
        teleport(caster, level, to, snapshot.yaw(), snapshot.pitch(), c.style());
        // Health lost since the snapshot comes back; fire is put out.
        if (snapshot.health() > caster.getHealth()) {
            // Health is only ever raised, and capped at the maximum; a snapshot with lower health
            // changes nothing.
            caster.setHealth(Math.min(caster.getMaxHealth(), snapshot.health()));
        }
        // Fire is cleared whatever the snapshot held.
        caster.setRemainingFireTicks(0);
        return null;
    }
}
