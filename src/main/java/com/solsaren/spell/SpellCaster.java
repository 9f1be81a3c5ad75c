package com.solsaren.spell;

import com.solsaren.core.ManaData;
import com.solsaren.network.ManaSpentPayload;
import com.solsaren.network.ModNetwork;
import com.solsaren.passive.PassiveHandler;
import com.solsaren.registry.AttachmentRegistries;
import com.solsaren.server.ManaSpendHandler;
import com.solsaren.server.SpendFeedback;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Casting a spell — validation, cost, cooldown, and the timed pipeline that resolves it.
 *
 * <p>This runs on the server: the {@link SpellStats} are computed here from the stored recipe and
 * the caster's current Circle.
 */
public final class SpellCaster {

	private SpellCaster() {}

	/**
	 * Remembers, per player, the server tick at which a summoning's wind-up ends, so a second cast is
	 * refused while the first is still winding up.
	 */
	private static final Map<UUID, Long> WIND_UPS = new HashMap<>();

	/** Selects a spell to cast next, then syncs. */
	public static void select(ServerPlayer player, int spellId) {
		SpellBook book = player.getData(AttachmentRegistries.SPELL_BOOK);
		book.select(spellId);
		ModNetwork.syncSpells(player, book);
	}

	/** @return the mana a cast of this spell would draw for this caster right now */
	public static double costFor(Player player, ManaData data, SpellRecipe spell) {
		// A Transcendent caster pays nothing, and no stats are computed.
		if (data.isTranscendent()) {
			return 0d;
		}
		return SpellStats.of(spell, data.circle()).cost() * PassiveHandler.spellCostMultiplier(player);
	}

	/**
	 * Casts the given spell, or the selected one for {@link SpellBook#NO_SELECTION}, with no colour
	 * override.
	 *
	 * @return {@code true} if the cast fired
	 */
	public static boolean cast(ServerPlayer player, int spellId) {
		return cast(player, spellId, SpellBook.NO_SELECTION, null);
	}

	/**
	 * Validates and runs a spell. The given colours are used only when {@code colorSpellId} names the
	 * spell being cast.
	 *
	 * @return {@code true} if the cast fired
	 */
	public static boolean cast(ServerPlayer player, int spellId, int colorSpellId, int[] colors) {
		SpellBook book = player.getData(AttachmentRegistries.SPELL_BOOK);
		ManaData data = player.getData(AttachmentRegistries.MANA_DATA);
		// An explicit id is selected before any other check. An unknown id fails here and leaves
		// the selection unchanged.
		if (spellId != SpellBook.NO_SELECTION) {
			if (book.get(spellId) == null) {
				return false;
			}
			// The selection sticks even if the cast is refused further on.
			book.select(spellId);
		}
		SpellRecipe spell = book.selectedSpell();
		if (spell == null) {
			player.displayClientMessage(Component.translatable("mana_awakened.spell.none")
					.withStyle(ChatFormatting.GRAY), true);
			// Sync so the client drops a stale selection.
			ModNetwork.syncSpells(player, book);
			return false;
		}
		if (!player.isAlive() || player.isSpectator()) {
			return false;
		}
		if (data.circle() < 1) {
			player.displayClientMessage(Component.translatable("mana_awakened.spell.circle_needed")
					.withStyle(ChatFormatting.GRAY), true);
			return false;
		}
		// Sync on refusal so the client's cooldown display is corrected.
		if (book.cooldown(spell.id()) > 0) {
			player.playNotifySound(SoundEvents.NOTE_BLOCK_BASS.value(), SoundSource.PLAYERS, 0.5F, 0.6F);
			ModNetwork.syncSpells(player, book);
			return false;
		}
		SpellStats stats = SpellStats.of(spell, data.circle());
		// A summoning is still winding up: refuse before any mana is spent.
		if (stats.timeline().summon() > 0 && isWindingUp(player)) {
			player.displayClientMessage(Component.translatable("mana_awakened.spell.winding_up")
					.withStyle(ChatFormatting.GRAY), true);
			player.playNotifySound(SoundEvents.NOTE_BLOCK_BASS.value(), SoundSource.PLAYERS, 0.5F, 0.7F);
			return false;
		}
		if (data.isFractured()) {
			player.displayClientMessage(Component.translatable("mana_awakened.spell.fractured")
					.withStyle(ChatFormatting.RED), true);
			return false;
		}
		Rite rite = spell.sigil().rite();
		// A rite whose targets are no longer on the server names the missing one instead of casting.
		String missing = player.getServer() == null ? null
				: RiteTargets.missing(rite, spell.targets(), RiteTargets.catalogue(player.getServer()));
		if (missing != null) {
			player.displayClientMessage(Component.translatable("mana_awakened.rite.fail.missing_target", missing)
					.withStyle(ChatFormatting.GRAY), true);
			return false;
		}
		int[] castColors = TargetColors.forCast(RiteTargets.effective(rite, spell.targets()),
				colorSpellId == spell.id() ? colors : null);
		double cost = costFor(player, data, spell);
		// The 1e-6 tolerance lets rounding pass. For example, 9.9999999 mana covers a cost of 10.
		if (data.mana() + 1e-6 < cost) {
			player.displayClientMessage(Component.translatable("mana_awakened.spell.not_enough_mana", spell.name())
					.withStyle(ChatFormatting.GRAY), true);
			player.playNotifySound(SoundEvents.NOTE_BLOCK_BASS.value(), SoundSource.PLAYERS, 0.5F, 0.5F);
			return false;
		}
		// Remember mana and heat so a spell that fizzles can be refunded.
		double manaBefore = data.mana();
		double heatBefore = data.bodyHeat();
		double paid = cost > 0 ? ManaSpendHandler.spend(player, data, cost) : 0;
		SpendFeedback.record(player, ManaSpentPayload.OWN_SPELL, paid);

		SpellTimelines.Timeline timeline = stats.timeline();
		// An at-target spell aims once, now, and keeps that point for every timed impact.
		Vec3 aim = spell.sigil().atTarget() ? SpellEffects.aimPoint(player, spell.sigil(), stats) : null;
		// One seed per cast, shared by every impact and sent to the client.
		long seed = player.getRandom().nextLong();
		ServerLevel level = (ServerLevel) player.level();
		if (timeline.instant()) {
			// An instant spell resolves now. No effect at all means nothing happened: refund the mana
			// and the heat, so only a spell that actually fired is ever charged for.
			if (!SpellEffects.resolve(player, spell, stats, castColors, aim, seed)) {
				// The saved values are restored rather than paid being added back, so the heat
				// from the spend is undone as well.
				data.setMana(manaBefore);
				data.setBodyHeat(heatBefore);
				SpendFeedback.retract(player, ManaSpentPayload.OWN_SPELL, paid);
				// A utility spell fizzles silently.
				if (spell.sigil().kind() != Sigil.Kind.UTILITY) {
					player.displayClientMessage(Component.translatable("mana_awakened.spell.fizzle",
							spell.name()).withStyle(ChatFormatting.GRAY), true);
				}
				// A fizzle sets no cooldown, and the refunded mana is pushed at once.
				ModNetwork.syncNow(player, data);
				return false;
			}
			ModNetwork.sendCast(player, spell.sigil(), stats, aim, seed);
		} else {
			// A timed spell: the client shows the cast at once and the impact is scheduled; the
			// wind-up is recorded so a second cast waits for it.
			WIND_UPS.put(player.getUUID(), DelayedTasks.now() + timeline.summon());
			ModNetwork.sendCast(player, spell.sigil(), stats, aim, seed);
			DelayedTasks.later(impactDelay(stats),
					() -> impact(player, level, spell, stats, castColors, aim, seed));
		}
		// Echoes repeat the impact in staggered waves with the same seed.
		for (int wave = 1; wave <= stats.echoes(); wave++) {
			DelayedTasks.later(
					impactDelay(stats) + SpellTimelines.waveOffset(stats.beams(), stats.echoes(), wave),
					() -> impact(player, level, spell, stats, castColors, aim, seed));
		}
		// Cooldown starts at the cast; Transcendence quarters it.
		double shorterCooldown = stats.cooldownTicks() * PassiveHandler.cooldownMultiplier(player);
		// Transcendence truncates and other casts round, and every cast gets at least 1 tick. For
		// example, 45 ticks becomes 11 when Transcendent and 45 otherwise.
		int cooldownTicks = data.isTranscendent()
				? Math.max(1, (int) (shorterCooldown / 4))
				: Math.max(1, (int) Math.round(shorterCooldown));
		book.setCooldown(spell.id(), cooldownTicks);
		ModNetwork.syncSpells(player, book);
		ModNetwork.syncNow(player, data); // a cast changes mana immediately
		return true;
	}

	/**
	 * The delay before a timed cast's impact: a barrage lands at the end of its wind-up, other spells
	 * at their impact tick.
	 */
	static int impactDelay(SpellStats stats) {
		// For example, a barrage lands at windUp; any other kind lands at impactTick.
		return stats.kind() == Sigil.Kind.BARRAGE
				? stats.timeline().windUp()
				: stats.timeline().impactTick();
	}

	/**
	 * Resolves one impact of a timed cast, or does nothing if the caster has since left, died or
	 * changed world.
	 */
	private static void impact(ServerPlayer player, ServerLevel level, SpellRecipe spell, SpellStats stats,
			int[] colors, @Nullable Vec3 aim, long seed) {
		if (!canResolve(player, level)) {
			return;
		}
		SpellEffects.resolve(player, spell, stats, colors, aim, seed);
	}

	/** @return whether this player is still present, alive and in the world the cast started in */
	public static boolean canResolve(ServerPlayer player, ServerLevel level) {
		// A player object with no connection has logged out. The level check drops impacts after a
		// change of world.
		return !player.isRemoved() && player.isAlive() && player.connection != null
				&& player.level() == level;
	}

	/** @return whether this player's last summoning is still winding up */
	public static boolean isWindingUp(ServerPlayer player) {
		Long due = WIND_UPS.get(player.getUUID());
		if (due == null) {
			return false;
		}
		// An expired entry is removed here, on first read after it is due.
		if (DelayedTasks.now() >= due) {
			WIND_UPS.remove(player.getUUID());
			return false;
		}
		return true;
	}

	/** Forgets every pending wind-up. */
	public static void clearWindUps() {
		WIND_UPS.clear();
	}

	/** Per-player server tick: record history and drain cooldowns. */
	public static void tick(ServerPlayer player) {
		PlayerHistory.record(player);
		SpellBook book = player.getData(AttachmentRegistries.SPELL_BOOK);
		boolean changed = book.tickCooldowns();
		// Push a cooldown refresh back often enough for the HUD, but not every single tick.
		if (book.isDirty() && (!changed || player.tickCount % 20 == 0)) {
			ModNetwork.syncSpells(player, book);
		}
	}
}
