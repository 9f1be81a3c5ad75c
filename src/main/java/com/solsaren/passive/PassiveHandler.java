package com.solsaren.passive;

import com.solsaren.SolsaRen;
import com.solsaren.core.ManaData;
import com.solsaren.network.ManaSpentPayload;
import com.solsaren.network.ModNetwork;
import com.solsaren.registry.AttachmentRegistries;
import com.solsaren.server.SpendFeedback;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerXpEvent;

/**
 * Turns a player's active {@link Passive}s into the world state they describe, plus the damage-event
 * hooks.
 *
 * <p>Every effect-style passive is a <em>refreshed potion</em> (a short duration, reapplied before it
 * runs out) rather than an infinite one, so it lapses soon after the passive is moved away.
 */
public final class PassiveHandler {
    private static final String ATTR_PREFIX = "passive/";

    private record Slot(Holder<Attribute> attribute, ResourceLocation id, AttributeModifier.Operation operation) {
        static Slot of(Holder<Attribute> attribute, String name, AttributeModifier.Operation operation) {
            return new Slot(attribute, SolsaRen.id(ATTR_PREFIX + name), operation);
        }
    }

    // One modifier id per attribute, reapplied to the summed value — so several passives feeding the same
    // attribute never stack two modifiers under one id.
    private static final Slot SPEED = Slot.of(Attributes.MOVEMENT_SPEED, "speed", AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
    private static final Slot ATTACK = Slot.of(Attributes.ATTACK_DAMAGE, "attack", AttributeModifier.Operation.ADD_VALUE);
    private static final Slot ARMOR = Slot.of(Attributes.ARMOR, "armor", AttributeModifier.Operation.ADD_VALUE);
    private static final Slot TOUGHNESS = Slot.of(Attributes.ARMOR_TOUGHNESS, "toughness", AttributeModifier.Operation.ADD_VALUE);
    private static final Slot JUMP = Slot.of(Attributes.JUMP_STRENGTH, "jump", AttributeModifier.Operation.ADD_VALUE);
    private static final Slot FALL = Slot.of(Attributes.FALL_DAMAGE_MULTIPLIER, "fall", AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    private static final Slot KNOCKBACK = Slot.of(Attributes.KNOCKBACK_RESISTANCE, "knockback", AttributeModifier.Operation.ADD_VALUE);
    private static final Slot ENTITY_REACH = Slot.of(Attributes.ENTITY_INTERACTION_RANGE, "entity_reach", AttributeModifier.Operation.ADD_VALUE);
    private static final Slot BLOCK_REACH = Slot.of(Attributes.BLOCK_INTERACTION_RANGE, "block_reach", AttributeModifier.Operation.ADD_VALUE);
    private static final Slot HEALTH = Slot.of(Attributes.MAX_HEALTH, "health", AttributeModifier.Operation.ADD_VALUE);
    /**
     * The order here is the index order applyAttributes writes into: speed 0, attack 1, armor 2,
     * toughness 3, jump 4, fall 5, knockback 6, entity reach 7, block reach 8, health 9.
     * Reordering or inserting a slot without updating those indices sends passive amounts to the
     * wrong attribute.
     */
    private static final Slot[] SLOTS = {SPEED, ATTACK, ARMOR, TOUGHNESS, JUMP, FALL, KNOCKBACK, ENTITY_REACH, BLOCK_REACH, HEALTH};

    /**
     * 400 ticks is 20 s. Effects are reapplied once at most 300 ticks (15 s) remain, and the check
     * runs every 20 ticks, so the effect never runs out while held and ends within 20 s of the
     * passive leaving.
     */
    private static final int EFFECT_TICKS = 400;
    private static final int EFFECT_REFRESH_AT = 300;

    // Re-entrancy guard for Thorns: reflecting damage off ourselves mustn't re-trigger the thorns hook.
    private static final ThreadLocal<Boolean> REFLECTING = ThreadLocal.withInitial(() -> false);

    private PassiveHandler() {
    }

    /** The {@link Passive}s this player currently <em>uses</em> (chosen, and unlocked for their circle). */
    public static List<Passive> active(Player player) {
        // Without this check, getData would attach default data to any player merely being
        // queried.
        if (!player.hasData(AttachmentRegistries.PASSIVES)) {
            return List.of();
        }
        return player.getData(AttachmentRegistries.PASSIVES).active(player.getData(AttachmentRegistries.MANA_DATA).circle());
    }

    public static boolean has(Player player, Passive passive) {
        return active(player).contains(passive);
    }

    /** Combined spell-mana-cost multiplier from cost-reduction passives (1 = no change, lower = cheaper). */
    public static double spellCostMultiplier(Player player) {
        // Multipliers compound; for example, 0.9 and 0.8 give 0.72. There is no floor, so a primary of
        // 0 makes spells free.
        double product = 1.0D;
        for (Passive passive : active(player)) {
            if (passive.kind() == Passive.Kind.SPELL_COST) {
                product *= passive.primary();
            }
        }
        return product;
    }

    /** Combined spell-cooldown multiplier from tempo passives (1 = no change, lower = faster cycling). */
    public static double cooldownMultiplier(Player player) {
        double product = 1.0D;
        for (Passive passive : active(player)) {
            if (passive.kind() == Passive.Kind.SPELL_TEMPO) {
                product *= passive.primary();
            }
        }
        return product;
    }

    /** The growth bonus multiplier the given circle's active passives grant (0 passives → 1.0). */
    public static double growthFor(PassiveData passives, int circle) {
        return product(passives.active(circle), Passive.Kind.GROWTH);
    }

    private static double product(List<Passive> active, Passive.Kind kind) {
        double product = 1.0D;
        for (Passive passive : active) {
            if (passive.kind() == kind) {
                product *= passive.primary();
            }
        }
        return product;
    }

    /** Per-tick update: flight and magnet run often, the lasting effects once a second. */
    public static void tick(ServerPlayer player, ManaData data) {
        PassiveData passives = player.getData(AttachmentRegistries.PASSIVES);
        // This runs before active() so the list reflects the current second-pick mask.
        passives.keepSecondPicks(data.secondPickMask());
        List<Passive> active = passives.active(data.circle());
        data.setPassiveMultipliers(product(active, Passive.Kind.MANA_REGEN), product(active, Passive.Kind.GROWTH));
        // Flight every tick (per-tick upkeep) and the pickup magnet every few ticks (smooth pull).
        tickFlight(player, data, passives, active);
        // Every 4 ticks means five pulls a second.
        if (player.tickCount % 4 == 0) {
            for (Passive passive : active) {
                if (passive.kind() == Passive.Kind.MAGNET) {
                    magnet(player, passive.primary());
                }
            }
        }
        // Everything below runs once a second.
        if (player.tickCount % 20 != 0) {
            return;
        }
        applyAttributes(player, active);
        for (Passive passive : active) {
            switch (passive.kind()) {
                case SATIATE -> satiate(player, data, passive);
                case EFFECT -> effect(player, data, passive);
                case OVERDRIVE -> {
                    if (data.manaFraction() >= passive.primary()) {
                        give(player, MobEffects.DAMAGE_BOOST, 0);
                        give(player, MobEffects.MOVEMENT_SPEED, 0);
                    }
                }
                case WEIGHTLESS -> give(player, MobEffects.SLOW_FALLING, 0);
                case FIRE_IMMUNE -> {
                    if (player.isOnFire()) {
                        player.clearFire();
                    }
                }
                case CLEANSE -> cleanse(player);
                // 50 ticks outlasts the 20-tick interval, so the aura stays continuous in range
                // and fades 2.5 s after a mob leaves it.
                case SEER -> aura(player, passive.primary(), MobEffects.GLOWING, 0, 50);
                case OMNI -> {
                    // Omnivision: see through walls (glow every nearby mob) AND in the dark (night vision).
                    aura(player, passive.primary(), MobEffects.GLOWING, 0, 50);
                    give(player, MobEffects.NIGHT_VISION, 0);
                }
                case PRESENCE -> {
                    aura(player, passive.primary(), MobEffects.WEAKNESS, 0, 50);
                    aura(player, passive.primary(), MobEffects.MOVEMENT_SLOWDOWN, 0, 50);
                }
                default -> {
                }
            }
        }
    }

    /** Grant (or keep refreshing) a passive potion effect — only reapplied near its expiry, so no flicker. */
    private static void give(ServerPlayer player, Holder<MobEffect> effect, int amplifier) {
        MobEffectInstance existing = player.getEffect(effect);
        // Skip when a stronger amplifier is already present, so a passive never downgrades another
        // source, or when the same amplifier still has more than 300 ticks left. A weaker or
        // nearly expired instance is replaced by a fresh 400-tick one.
        if (existing != null && (existing.getAmplifier() > amplifier
                || (existing.getDuration() > EFFECT_REFRESH_AT && existing.getAmplifier() == amplifier))) {
            return; // already present strongly/freshly enough
        }
        player.addEffect(new MobEffectInstance(effect, EFFECT_TICKS, amplifier, true, false, false));
    }

    private static void effect(ServerPlayer player, ManaData data, Passive passive) {
        Passive.EffectSpec spec = passive.effectOf();
        if (spec == null || data.manaFraction() < passive.primary()) {
            return;
        }
        // secondary is the mana charged per once-a-second application; primary is the minimum mana fraction
        // needed.
        if (passive.secondary() > 0.0D && !data.isTranscendent()) {
            if (data.mana() < passive.secondary()) {
                return;
            }
            SpendFeedback.recordContinuous(player, ManaSpentPayload.OTHER, data.spendMana(passive.secondary()));
            data.markDirty();
        }
        give(player, spec.effect(), spec.amplifier());
    }

    /** Top hunger/saturation up from mana — costing mana only when actually spent (Transcendent sustains). */
    private static void satiate(ServerPlayer player, ManaData data, Passive passive) {
        FoodData food = player.getFoodData();
        // At most 40 points per call, which bounds the cost to 40 × primary mana a second. It stops
        // early when food and saturation are both 20 or mana runs short.
        for (int step = 0; step < 40; step++) {
            boolean hungry = food.getFoodLevel() < 20;
            boolean unsaturated = food.getSaturationLevel() < 20.0F; // saturation not yet full
            if (!hungry && !unsaturated) {
                return; // fully topped up — Satiate costs no mana while idle
            }
            if (!data.isTranscendent()) {
                if (data.mana() < passive.primary()) {
                    return;
                }
                SpendFeedback.recordContinuous(player, ManaSpentPayload.OTHER, data.spendMana(passive.primary()));
                data.markDirty();
            }
            if (hungry) {
                food.eat(1, 1.0F);
            } else {
                // Hunger full: top up saturation alone.
                food.setSaturation(Math.min(20.0F, food.getSaturationLevel() + 1.0F));
            }
        }
    }

    /** Strip harmful effects — but never this mod's own effects. */
    private static void cleanse(ServerPlayer player) {
        // Iterate over a copy, because removeEffect changes the player's active-effect map during
        // the loop.
        for (MobEffectInstance instance : List.copyOf(player.getActiveEffects())) {
            Holder<MobEffect> effect = instance.getEffect();
            if (effect.value().getCategory() != MobEffectCategory.HARMFUL) {
                continue;
            }
            boolean ours = effect.unwrapKey()
                    .map(key -> key.location().getNamespace().equals("mana_awakened")).orElse(false);
            if (!ours) {
                player.removeEffect(effect);
            }
        }
    }

    private static void aura(ServerPlayer player, double radius, Holder<MobEffect> effect, int amplifier, int ticks) {
        // The inflated box is a cube; the distance test trims it to a sphere of the given radius.
        // Only Monster entities are affected.
        for (Monster monster : player.level().getEntitiesOfClass(Monster.class,
                player.getBoundingBox().inflate(radius), m -> m.isAlive() && m.distanceToSqr(player) <= radius * radius)) {
            // Ambient and without particles.
            monster.addEffect(new MobEffectInstance(effect, ticks, amplifier, true, false));
        }
    }

    /** Inward pull on nearby dropped items — the player collects as if with a magnet. */
    private static void magnet(ServerPlayer player, double radius) {
        for (ItemEntity item : player.level().getEntitiesOfClass(
                ItemEntity.class, player.getBoundingBox().inflate(radius),
                i -> i.isAlive() && !i.hasPickUpDelay())) {
            Vec3 toward = player.position().add(0.0D, 0.6D, 0.0D).subtract(item.position());
            if (toward.lengthSqr() > 0.64D) { // ~0.8 block: close enough — vanilla pickup takes it from there
                // Existing velocity is damped to 80%, and 0.18 block per tick toward a point 0.6
                // above the player's feet is added. hasImpulse makes the new velocity reach
                // clients.
                item.setDeltaMovement(item.getDeltaMovement().scale(0.8D).add(toward.normalize().scale(0.18D)));
                item.hasImpulse = true;
            }
        }
    }

    // ------------------------------------------------------------------ attribute-granting passives

    /**
     * Sum every <em>active</em> attribute-granting passive into one amount per {@link Slot} and reapply
     * it — updating the existing modifier rather than remove-then-add, so a double-apply is impossible.
     */
    private static void applyAttributes(ServerPlayer player, List<Passive> active) {
        double[] sums = new double[SLOTS.length];
        for (Passive passive : active) {
            switch (passive.kind()) {
                case ATTR_SPEED -> sums[0] += passive.primary();
                case ATTR_ATTACK -> sums[1] += passive.primary();
                case ATTR_ARMOR -> sums[2] += passive.primary();
                case SCALES -> {
                    sums[2] += passive.primary();
                    sums[3] += passive.secondary();
                }
                case ATTR_JUMP -> sums[4] += passive.primary();
                case ATTR_FALL -> sums[5] -= passive.primary();
                case WEIGHTLESS -> sums[5] -= 1.0D; // no fall damage
                case ATTR_KNOCKBACK -> sums[6] += passive.primary();
                case GIANT -> {
                    sums[9] += passive.primary();
                    sums[6] += passive.secondary();
                }
                case REACH -> {
                    sums[7] += passive.primary();
                    sums[8] += passive.primary();
                }
                default -> {
                }
            }
        }
        for (int i = 0; i < SLOTS.length; i++) {
            Slot slot = SLOTS[i];
            AttributeInstance instance = player.getAttribute(slot.attribute());
            if (instance == null) {
                continue;
            }
            // Fall uses ADD_MULTIPLIED_TOTAL, where -1 zeroes the attribute. Clamping stops
            // stacked reductions from making the multiplier negative; for example, Weightless -1
            // plus a 0.5 fall passive gives -1.5, which becomes -1.
            double value = slot.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
                    ? Math.max(-1.0D, sums[i]) : sums[i];
            AttributeModifier existing = instance.getModifier(slot.id());
            // A zero sum removes the modifier. Otherwise it is only rewritten when the amount
            // changed, so the once-a-second pass does not touch unchanged attributes. Transient
            // modifiers are not saved, and this pass restores them.
            if (value == 0.0D) {
                if (existing != null) {
                    instance.removeModifier(slot.id());
                }
            } else if (existing == null || existing.amount() != value) {
                instance.addOrUpdateTransientModifier(new AttributeModifier(slot.id(), value, slot.operation()));
            }
        }
    }

    /** Remove every attribute modifier this handler grants, including the flight grant. */
    public static void clearAttributes(ServerPlayer player) {
        for (Slot slot : SLOTS) {
            AttributeInstance instance = player.getAttribute(slot.attribute());
            if (instance != null) {
                instance.removeModifier(slot.id());
            }
        }
        AttributeInstance flight = player.getAttribute(NeoForgeMod.CREATIVE_FLIGHT);
        if (flight != null) {
            flight.removeModifier(FLIGHT_MODIFIER);
        }
    }

    // Flight is upkeep-gated (unlike every other attribute passive, which is free to hold): you keep it
    // only while you can pay the mana.
    private static final net.minecraft.resources.ResourceLocation FLIGHT_MODIFIER =
            com.solsaren.SolsaRen.id(ATTR_PREFIX + "flight");

    /**
     * Grant flight while the active {@code FLIGHT} passive can be afforded; revoke the moment it's moved
     * away or the mana can't cover it. Never touches creative/spectator players.
     */
    private static void tickFlight(ServerPlayer player, ManaData data, PassiveData passives, List<Passive> active) {
        // While creative or spectator, nothing is granted, charged or revoked; an existing grant
        // stays until the player leaves that mode.
        if (player.isCreative() || player.isSpectator()) {
            return;
        }
        // Only ever toggle our OWN modifier by identity — never gate on the ability's state.
        Passive flight = null;
        // If several FLIGHT passives are active, the last one in the list sets speed and upkeep.
        for (Passive passive : active) {
            if (passive.kind() == Passive.Kind.FLIGHT) {
                flight = passive;
            }
        }
        Abilities abilities = player.getAbilities();
        AttributeInstance flightAttribute = player.getAttribute(NeoForgeMod.CREATIVE_FLIGHT);
        if (flightAttribute == null) {
            return; // attribute unavailable — nothing to grant or revoke
        }
        if (flight == null) {
            // Passive moved away: strip only OUR grant.
            if (passives.flightGranted()) {
                revokeFlight(player, flightAttribute, passives);
            }
            return;
        }
        // secondary is mana per second, spread per tick; for example, secondary 10 costs 0.5 per tick.
        double upkeep = flight.secondary() / 20.0D; // mana per tick, spent while the player is actually flying
        // Affordability only checks one tick of upkeep. Upkeep of 0 or less is free.
        boolean affordable = data.isTranscendent() || upkeep <= 0.0D || data.mana() >= upkeep;
        // The modifier's presence, not the saved flightGranted flag, decides whether to add or
        // revoke here.
        boolean granted = flightAttribute.hasModifier(FLIGHT_MODIFIER);
        if (affordable && !granted) {
            flightAttribute.addTransientModifier(new AttributeModifier(FLIGHT_MODIFIER, 1.0D, AttributeModifier.Operation.ADD_VALUE));
            // 0.05 is the vanilla flying speed, scaled by primary; for example, primary 2 gives 0.1.
            abilities.setFlyingSpeed(0.05F * (float) flight.primary());
            passives.setFlightGranted(true);
            player.onUpdateAbilities();
        } else if (!affordable && granted) {
            revokeFlight(player, flightAttribute, passives);
            player.displayClientMessage(Component.translatable("mana_awakened.passive.flight_empty")
                    .withStyle(ChatFormatting.RED), true);
        }
        // Upkeep is charged only while actually airborne in flight. A revoke above has already
        // cleared flying, so that tick is not charged.
        if (abilities.flying && upkeep > 0.0D && !data.isTranscendent()) {
            SpendFeedback.recordContinuous(player, ManaSpentPayload.OTHER, data.spendMana(upkeep));
            data.markDirty();
        }
    }

    private static void revokeFlight(ServerPlayer player, AttributeInstance attribute, PassiveData passives) {
        attribute.removeModifier(FLIGHT_MODIFIER);
        Abilities abilities = player.getAbilities();
        // Drop flying only for non-creative, non-spectator players.
        if (!player.isCreative() && !player.isSpectator()) {
            abilities.flying = false;
        }
        // Revoking resets flying speed to the vanilla 0.05.
        abilities.setFlyingSpeed(0.05F);
        player.onUpdateAbilities();
        passives.setFlightGranted(false);
    }

    // ------------------------------------------------------------------ event hooks

    private static ServerPlayer attackerOf(DamageSource source) {
        // Fake players never count as attackers, so machine-driven hits get no passive bonuses.
        return source.getEntity() instanceof ServerPlayer player && !(player instanceof FakePlayer) ? player : null;
    }

    /** Outgoing passives boost the attacker's damage; defensive passives mitigate damage a player takes. */
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        DamageSource source = event.getSource();
        ServerPlayer attacker = attackerOf(source);
        if (attacker != null && attacker != event.getEntity()) {
            double multiplier = 1.0D;
            LivingEntity target = event.getEntity();
            for (Passive passive : active(attacker)) {
                if (passive.kind() != Passive.Kind.OUTGOING) {
                    continue;
                }
                // secondary > 0 limits the bonus to targets below a HP fraction; 0 = every target.
                if (passive.secondary() <= 0.0D || target.getHealth() < target.getMaxHealth() * passive.secondary()) {
                    multiplier += passive.primary();
                }
            }
            if (multiplier != 1.0D) {
                event.setAmount((float) (event.getAmount() * multiplier));
            }
        }

        // Damage that bypasses invulnerability skips every defensive passive.
        if (!(event.getEntity() instanceof ServerPlayer player) || player instanceof FakePlayer
                || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return;
        }
        ManaData data = player.getData(AttachmentRegistries.MANA_DATA);
        PassiveData passives = player.getData(AttachmentRegistries.PASSIVES);
        List<Passive> active = passives.active(data.circle());
        if (active.isEmpty()) {
            return;
        }
        float amount = event.getAmount();

        // Full negations first.
        for (Passive passive : active) {
            // Fire immunity cancels and returns before Barrier or Second Wind run, so a fully
            // negated hit never costs mana.
            if (passive.kind() == Passive.Kind.FIRE_IMMUNE && source.is(DamageTypeTags.IS_FIRE)) {
                event.setCanceled(true);
                return;
            }
            if (passive.kind() == Passive.Kind.DEFLECT && source.is(DamageTypeTags.IS_PROJECTILE)
                    && player.getRandom().nextDouble() < passive.primary()) {
                event.setCanceled(true);
                ((ServerLevel) player.level()).sendParticles(ParticleTypes.CRIT, player.getX(), player.getY() + 1.0D,
                        player.getZ(), 12, 0.4D, 0.5D, 0.4D, 0.1D);
                player.level().playSound(null, player.blockPosition(), SoundEvents.SHIELD_BLOCK, SoundSource.PLAYERS, 0.8F, 1.4F);
                return;
            }
        }

        // Flat reductions — multiplicative stacks, floored so at least 15% of the hit gets through.
        // Applied before any mana-paid mitigation fires.
        double keep = 1.0D;
        for (Passive passive : active) {
            if (passive.kind() == Passive.Kind.DAMAGE_REDUCE) {
                keep *= 1.0D - passive.primary();
            }
        }
        amount *= (float) Math.max(0.15D, keep);

        for (Passive passive : active) {
            if (passive.kind() == Passive.Kind.BARRIER && amount > 0.0F) {
                amount -= barrier(player, data, passive, amount);
            }
        }

        // Second Wind answers the hit *after* the other mitigation.
        for (Passive passive : active) {
            // Second Wind sees the amount left after reductions and Barrier. Only the first one
            // that fires is used per hit.
            if (passive.kind() == Passive.Kind.SECOND_WIND && secondWind(player, data, passives, passive, amount)) {
                break;
            }
        }

        event.setAmount(Math.max(0.0F, amount));
    }

    /** Bleed the hit into mana, capped by what the pool can pay. */
    private static float barrier(ServerPlayer player, ManaData data, Passive passive, float amount) {
        // secondary is the share of the hit to absorb, and primary is the mana paid per absorbed point.
        // Example: a 10 hit with secondary 0.5 wants 5; with primary 4 and 12 mana only 3 is affordable, so 3
        // is absorbed for 12 mana. The 1e-6 floor avoids dividing by zero when primary is 0.
        double wanted = amount * passive.secondary();
        double affordable = data.isTranscendent() ? wanted : data.mana() / Math.max(1e-6D, passive.primary()); // mana per damage
        float absorbed = (float) Math.min(wanted, affordable);
        if (absorbed <= 0.0F) {
            return 0.0F;
        }
        if (!data.isTranscendent()) {
            SpendFeedback.record(player, ManaSpentPayload.OTHER, data.spendMana(absorbed * passive.primary()));
            data.markDirty();
        }
        ((ServerLevel) player.level()).sendParticles(ParticleTypes.ENCHANT, player.getX(), player.getY() + 1.0D,
                player.getZ(), 14, 0.5D, 0.6D, 0.5D, 0.3D);
        player.level().playSound(null, player.blockPosition(), SoundEvents.AMETHYST_BLOCK_HIT, SoundSource.PLAYERS, 0.8F, 0.8F);
        return absorbed;
    }

    /**
     * A hit leaving the player at or below 30% health becomes a heal-pop if they can still pay 10% max mana
     * and the cooldown is ready.
     */
    private static boolean secondWind(ServerPlayer player, ManaData data, PassiveData passives, Passive passive, float incoming) {
        long now = player.level().getGameTime();
        // The check is health minus the incoming amount against 30% of max health. The cooldown is
        // an absolute game-time tick.
        if (now < passives.secondWindReady() || player.getHealth() - incoming > player.getMaxHealth() * 0.3F) {
            return false;
        }
        double cost = data.maxMana() * 0.10D; // Transcendent pays nothing
        if (!data.isTranscendent() && data.mana() < cost) {
            return false;
        }
        if (!data.isTranscendent()) {
            SpendFeedback.record(player, ManaSpentPayload.OTHER, data.spendMana(cost));
            data.markDirty();
        }
        // The heal lands before the hit is applied and does not reduce it, so a large enough hit
        // can still kill.
        player.heal((float) (player.getMaxHealth() * passive.primary()));
        // secondary is in seconds; ×20 converts it to ticks.
        passives.setSecondWindReady(now + (long) (passive.secondary() * 20.0D));
        player.sendSystemMessage(Component.translatable("mana_awakened.passive.second_wind").withStyle(ChatFormatting.GREEN));
        ((ServerLevel) player.level()).sendParticles(ParticleTypes.HEART, player.getX(), player.getY() + 1.2D,
                player.getZ(), 8, 0.4D, 0.4D, 0.4D, 0.0D);
        return true;
    }

    /** Post-hit reactions: lifesteal by the attacker, thorns by the victim. */
    public static void onDamaged(LivingDamageEvent.Post event) {
        float dealt = event.getNewDamage();
        if (dealt <= 0.0F) {
            return;
        }
        DamageSource source = event.getSource();
        ServerPlayer attacker = attackerOf(source);
        if (attacker != null && attacker != event.getEntity()) {
            for (Passive passive : active(attacker)) {
                if (passive.kind() == Passive.Kind.LIFESTEAL) {
                    attacker.heal((float) (dealt * passive.primary()));
                }
            }
        }
        if (event.getEntity() instanceof ServerPlayer victim && !(victim instanceof FakePlayer) && !REFLECTING.get()
                && source.getDirectEntity() instanceof LivingEntity melee && melee == source.getEntity() && melee != victim) {
            for (Passive passive : active(victim)) {
                if (passive.kind() == Passive.Kind.THORNS) {
                    REFLECTING.set(true);
                    try {
                        // Reflected damage is dealt × primary + secondary; for example, 8 dealt with primary 0.25
                        // and secondary 1 reflects 3. Each Thorns passive reflects separately.
                        melee.hurt(victim.damageSources().thorns(victim),
                                (float) (dealt * passive.primary() + passive.secondary()));
                    } finally {
                        REFLECTING.set(false);
                    }
                }
            }
        }
    }

    /** Undying on the dying player; kill mana/heal rewards on the killer. */
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && !(player instanceof FakePlayer)) {
            ManaData data = player.getData(AttachmentRegistries.MANA_DATA);
            Passive undying = null;
            PassiveData passives = player.getData(AttachmentRegistries.PASSIVES);
            long now = player.level().getGameTime();
            // Never save from damage that bypasses invulnerability (void, /kill).
            boolean voidDeath = event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY);
            if (!voidDeath && now >= passives.undyingReady()) {
                for (Passive passive : passives.active(data.circle())) {
                    if (passive.kind() == Passive.Kind.UNDYING) {
                        undying = passive;
                        break;
                    }
                }
            }
            if (undying != null) {
                event.setCanceled(true);
                // Health is never restored below 1, even when primary × max health is smaller.
                player.setHealth((float) Math.max(1.0D, player.getMaxHealth() * undying.primary()));
                // Effects are cleared before Resistance and Regeneration are added, so the rescue
                // buffs survive. Resistance is level V for 5 s, and Regeneration is level II for
                // 10 s.
                player.removeAllEffects();
                player.clearFire();
                player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 100, 4));
                player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 200, 1));
                passives.setUndyingReady(now + (long) (undying.secondary() * 20.0D));
                player.sendSystemMessage(Component.translatable("mana_awakened.passive.undying").withStyle(ChatFormatting.GOLD));
                ((ServerLevel) player.level()).sendParticles(ParticleTypes.TOTEM_OF_UNDYING, player.getX(),
                        player.getY() + 1.0D, player.getZ(), 40, 0.5D, 0.8D, 0.5D, 0.4D);
                player.level().playSound(null, player.blockPosition(), SoundEvents.TOTEM_USE, SoundSource.PLAYERS, 1.0F, 1.0F);
                return;
            }
        }
        ServerPlayer killer = attackerOf(event.getSource());
        // Rewards are paid only for a death that stands, whether canceled by Undying above or by
        // another handler.
        if (killer != null && killer != event.getEntity() && !event.isCanceled()) {
            ManaData data = killer.getData(AttachmentRegistries.MANA_DATA);
            for (Passive passive : active(killer)) {
                if (passive.kind() == Passive.Kind.KILL_REWARD) {
                    data.addMana(passive.primary());
                    if (passive.secondary() > 0.0D) {
                        killer.heal((float) passive.secondary());
                    }
                }
            }
        }
    }

    /** XP-boost passives scale experience gained. */
    public static void onXp(PlayerXpEvent.XpChange event) {
        // Only gains are scaled; losses and zero pass through unchanged.
        if (event.getAmount() <= 0 || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        double bonus = 0.0D;
        for (Passive passive : active(player)) {
            if (passive.kind() == Passive.Kind.XP_BOOST) {
                bonus += passive.primary();
            }
        }
        if (bonus > 0.0D) {
            // Rounding up means any bonus on a small gain adds at least 1; for example, 3 × 1.25 =
            // 3.75 becomes 4.
            event.setAmount(Mth.ceil(event.getAmount() * (1.0D + bonus)));
        }
    }

    /** Sync a player's passive loadout on login. */
    public static void onLogin(ServerPlayer player) {
        PassiveData passives = player.getData(AttachmentRegistries.PASSIVES);
        ModNetwork.syncPassives(player, passives);
    }
}
