/*
 * Turns cultivation events into particle bursts, sounds and title packets, all built on the
 * server. Most effects go through burst, which centres particles on the player's body, and sound,
 * which plays at the player's feet. Guardian effects go through at, which centres on a given
 * entity. Refinement effects are tinted by the refinement kind's packed RGB colour.
 */
package com.solsaren.server;

import com.solsaren.core.Refinement;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

import org.joml.Vector3f;

/**
 * Server-side particles, sounds and titles for cultivation moments. Everything goes through the
 * player's level, so nearby players see and hear it too; titles go to the player alone.
 */
public final class CultivationFx {

    /** Dark red dust for bleeding wounds. */
    public static final ParticleOptions BLOOD = new DustParticleOptions(new Vector3f(0.55f, 0.02f, 0.04f), 1.0f);

    /**
     * Static helpers only; no instances are made.
     */
    private CultivationFx() {}

    public static void sound(ServerPlayer player, SoundEvent sound, float volume, float pitch) {
        // Passing null as the excluded player means the acting player hears the sound along with
        // everyone nearby.
        player.serverLevel().playSound(null, player.getX(), player.getY(), player.getZ(), sound, SoundSource.PLAYERS, volume, pitch);
    }

    /**
     * Both packets go over this player's own connection, so no one else sees the title.
     */
    public static void title(ServerPlayer player, Component title, Component subtitle) {
        // The subtitle is sent first, so it is in place when the title shows.
        player.connection.send(new ClientboundSetSubtitleTextPacket(subtitle));
        player.connection.send(new ClientboundSetTitleTextPacket(title));
    }

    public static void meditationAura(ServerPlayer player) {
        // Six enchant particles at the middle of the body.
        burst(player, ParticleTypes.ENCHANT, 6, 0.6, 1.0);
    }

    public static void overheat(ServerPlayer player) {
        burst(player, ParticleTypes.LARGE_SMOKE, 8, 0.3, 1.2);
        sound(player, SoundEvents.FIRE_EXTINGUISH, 0.6f, 0.8f);
    }

    /** Particles drawn towards the player; more of them as the charge fills. */
    public static void chargeConverge(ServerPlayer player, double progress) {
        // When progress is 0, this shows 4 particles with a spread of 1.5. When progress is 1, it
        // shows 24 particles with a spread of 0.5, so the cloud tightens as the charge fills.
        burst(player, ParticleTypes.PORTAL, 4 + (int) (progress * 20), 1.5 - progress, 1.0);
    }

    /** A column of light that grows with the circle reached. */
    public static void ascension(ServerPlayer player, int circle) {
        // For example, circle 3 gives 48 end rods with a spread of 0.7, 32 totem particles, and a
        // pitch of 0.92.
        burst(player, ParticleTypes.END_ROD, 30 + 6 * circle, 0.4 + 0.1 * circle, 1.0);
        burst(player, ParticleTypes.TOTEM_OF_UNDYING, 20 + 4 * circle, 0.8, 1.0);
        sound(player, SoundEvents.PLAYER_LEVELUP, 1.0f, 0.8f + 0.04f * circle);
    }

    public static void transcendence(ServerPlayer player) {
        // A spread of zero puts both flashes exactly at the body's centre.
        burst(player, ParticleTypes.FLASH, 2, 0.0, 1.0);
        burst(player, ParticleTypes.END_ROD, 120, 2.0, 1.0);
        sound(player, SoundEvents.END_PORTAL_SPAWN, 1.0f, 1.0f);
    }

    public static void backlash(ServerPlayer player) {
        burst(player, ParticleTypes.LARGE_SMOKE, 30, 0.8, 1.0);
        // GENERIC_EXPLODE is a holder, so value() unwraps the sound event.
        sound(player, SoundEvents.GENERIC_EXPLODE.value(), 0.8f, 1.4f);
    }

    public static void rupture(ServerPlayer player) {
        burst(player, BLOOD, 40, 0.5, 1.0);
        sound(player, SoundEvents.GLASS_BREAK, 1.0f, 0.5f);
    }

    public static void refinementStart(ServerPlayer player, Refinement.Kind kind) {
        // The colour comes from the refinement kind, through dust.
        burst(player, dust(kind), 20, 0.8, 1.0);
        sound(player, SoundEvents.BEACON_ACTIVATE, 0.8f, 1.2f);
    }

    public static void refinementSwirl(ServerPlayer player, Refinement.Kind kind, double progress) {
        // Goes from 3 particles with a spread of 1.0 at progress 0 to 12 particles with a spread
        // of 0.5 at progress 1.
        burst(player, dust(kind), 3 + (int) (progress * 9), 1.0 - 0.5 * progress, 1.0);
    }

    public static void refinementBurst(ServerPlayer player, Refinement.Kind kind) {
        burst(player, dust(kind), 60, 1.2, 1.0);
        sound(player, SoundEvents.TOTEM_USE, 0.8f, 1.0f);
    }

    public static void dragonVortex(ServerPlayer player, double progress) {
        // Goes from 4 particles with a spread of 1.6 to 20 particles with a spread of 0.6 as
        // progress goes from 0 to 1.
        burst(player, ParticleTypes.DRAGON_BREATH, 4 + (int) (progress * 16), 1.6 - progress, 1.0);
    }

    public static void dragonAscension(ServerPlayer player) {
        burst(player, ParticleTypes.DRAGON_BREATH, 80, 1.5, 1.0);
        sound(player, SoundEvents.WITHER_SPAWN, 0.6f, 1.2f);
    }

    public static void trialStart(ServerPlayer player) {
        // A height of 0.5 centres the flames at a quarter of the body height, near the feet.
        burst(player, ParticleTypes.SOUL_FIRE_FLAME, 40, 1.5, 0.5);
        sound(player, SoundEvents.BELL_RESONATE, 1.0f, 0.8f);
    }

    public static void guardianArrival(ServerLevel level, Mob mob) {
        // The sound is played under the HOSTILE source, unlike the player effects.
        at(level, mob, ParticleTypes.REVERSE_PORTAL, 30);
        level.playSound(null, mob.getX(), mob.getY(), mob.getZ(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE, 1.0f, 0.8f);
    }

    public static void trialVictory(ServerPlayer player) {
        burst(player, ParticleTypes.TOTEM_OF_UNDYING, 50, 1.0, 1.0);
        sound(player, SoundEvents.PLAYER_LEVELUP, 1.0f, 1.2f);
    }

    public static void trialFailure(ServerPlayer player) {
        burst(player, ParticleTypes.SMOKE, 30, 0.8, 1.0);
        sound(player, SoundEvents.BEACON_DEACTIVATE, 1.0f, 0.6f);
    }

    public static void guardianDismissed(ServerLevel level, Entity entity) {
        at(level, entity, ParticleTypes.POOF, 20);
    }

    private static DustParticleOptions dust(Refinement.Kind kind) {
        // Unpacks 0xRRGGBB into channels from 0 to 1. For example, 0xFF8000 gives 1.0, about
        // 0.502, and 0.0. The size of 1.2 is larger than BLOOD's 1.0.
        int rgb = kind.rgb();
        return new DustParticleOptions(new Vector3f((rgb >> 16 & 0xFF) / 255f, (rgb >> 8 & 0xFF) / 255f, (rgb & 0xFF) / 255f), 1.2f);
    }

    /** {@code count} particles around the player's body, {@code height} body heights up. */
    private static void burst(ServerPlayer player, ParticleOptions particle, int count, double spread, double height) {
        // The centre is the feet plus half the body height times height, so 1.0 is mid-body. The
        // spread is the same offset on all three axes, with a particle speed of 0.02.
        player.serverLevel().sendParticles(particle, player.getX(), player.getY() + player.getBbHeight() * 0.5 * height,
                player.getZ(), count, spread, spread, spread, 0.02);
    }

    private static void at(ServerLevel level, Entity entity, ParticleOptions particle, int count) {
        // The spread is taller than it is wide, with a faster speed of 0.05.
        level.sendParticles(particle, entity.getX(), entity.getY() + entity.getBbHeight() * 0.5, entity.getZ(),
                count, 0.4, 0.6, 0.4, 0.05);
    }
}
