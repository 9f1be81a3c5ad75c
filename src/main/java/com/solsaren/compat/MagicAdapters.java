package com.solsaren.compat;

import com.solsaren.SolsaRen;
import com.solsaren.compat.ars.ArsNouveauAdapter;
import com.solsaren.compat.irons.IronsSpellsAdapter;
import com.solsaren.compat.mahou.MahouTsukaiAdapter;
import com.solsaren.config.ManaConfig;
import com.solsaren.core.CompactNumber;
import com.solsaren.core.ExternalMagic;
import com.solsaren.core.ManaData;
import com.solsaren.network.ManaSpentPayload;
import com.solsaren.server.ManaSpendHandler;
import com.solsaren.server.SpendFeedback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModList;

import org.apache.maven.artifact.versioning.DefaultArtifactVersion;
import org.apache.maven.artifact.versioning.InvalidVersionSpecificationException;
import org.apache.maven.artifact.versioning.VersionRange;

/**
 * The entry point for magic mod integration. {@link #init} attaches an adapter
 * for each supported magic mod that is loaded, and {@link #TESTED} holds the
 * version range each adapter was written against.
 */
public final class MagicAdapters {

	private static final AdapterSet ADAPTERS = new AdapterSet(SolsaRen.LOGGER::warn);
	/**
	 * Version ranges in Maven syntax, keyed by mod id; square brackets include both ends. They
	 * only feed the launch note in untestedNote and never decide whether an adapter attaches.
	 */
	public static final Map<String, String> TESTED = Map.of(
			"irons_spellbooks", "[1.21-3.4.4,1.21.1-3.16.3]",
			ArsNouveauAdapter.MOD_ID, "[5.8.2,5.13.3]",
			"mahoutsukai", "[1.21.0-v1.35.12,1.21.1-v1.36.28]");

	private static boolean initialized;

	private MagicAdapters() {
	}

	/** Call once from the mod constructor. Idempotent. */
	public static synchronized void init() {
		// The flag is set before any adapter is tried, so a second call returns at once even if
		// the first one threw partway through.
		if (initialized)
			return;
		initialized = true;

		tryAdd("irons_spellbooks", IronsSpellsAdapter::new);
		tryAdd(ArsNouveauAdapter.MOD_ID, ArsNouveauAdapter::new);
		tryAdd("mahoutsukai", MahouTsukaiAdapter::new);

		// Having no supported mod is not an error; it is only logged.
		if (ADAPTERS.active().isEmpty())
			SolsaRen.LOGGER.info("No supported magic mods found; Mana Awakened runs with its own mana only.");
	}

	private static void tryAdd(String modId, Supplier<MagicAdapter> factory) {
		// The factory is only called for a mod that is loaded, so an adapter is never constructed
		// without its mod.
		if (!ModList.get().isLoaded(modId))
			return;
		/*
		 * The note doesn't gate anything: the adapter is attached or not regardless
		 * of the version.
		 */
		String version = ModList.get().getModContainerById(modId)
				.map(c -> c.getModInfo().getVersion().toString())
				.orElse("?");
		String note = untestedNote(modId, version);
		if (note != null)
			SolsaRen.LOGGER.info(note);
		// The ownership line is logged only when attach reports success.
		if (ADAPTERS.attach(modId, version, factory))
			SolsaRen.LOGGER.info("Mana Awakened now owns the mana of '{}'.", modId);
	}

	/**
	 * The note printed at launch when a present mod reports a version outside the
	 * range its adapter was written against, or {@code null} if there is nothing to
	 * note. Advisory only.
	 */
	public static String untestedNote(String modId, String version) {
		String tested = TESTED.get(modId);
		// A mod without a tested range never gets a note.
		if (tested == null)
			return null;
		try {
			// With "[5.8.2,5.13.3]", 5.13.3 is inside and gives no note, while 5.13.4 gives one.
			if (VersionRange.createFromVersionSpec(tested)
					.containsVersion(new DefaultArtifactVersion(version)))
				return null;
		} catch (InvalidVersionSpecificationException impossible) {
			// A malformed range in TESTED gives no note instead of failing at launch.
			return null;
		}

		return "Mana Awakened: " + modId + " " + version + " is an untested version (tested " + tested + "); trying anyway.";
	}

	/** True if at least one adapter is currently owning calculations. */
	public static boolean isEnabled() {
		for (MagicAdapter a : ADAPTERS.active())
			if (isEnabled(a.modId()))
				return true;
		return false;
	}

	/**
	 * True if {@code modId}'s adapter is attached and currently owning
	 * calculations: the master switch, then that mod's own switch. Unknown ids fall
	 * through to the master switch alone.
	 */
	public static boolean isEnabled(String modId) {
		// The registry is checked first, so a mod with no attached adapter is never enabled,
		// whatever its switch says.
		return ADAPTERS.has(modId) && allows(modId,
				ManaConfig.SERVER.unifyMagicMods.get(),
				ManaConfig.SERVER.unifyIrons.get(),
				ManaConfig.SERVER.unifyArs.get(),
				ManaConfig.SERVER.unifyMahou.get());
	}

	/**
	 * {@link #isEnabled(String)} minus the adapter registry: the whole policy in
	 * pure data, so it stays testable where no magic mod can be on the classpath.
	 */
	public static boolean allows(String modId, boolean master, boolean irons, boolean ars, boolean mahou) {
		// The master switch overrides every per-mod switch.
		if (!master)
			return false;
		// A String switch throws NullPointerException on null, so modId must not be null.
		return switch (modId) {
			case "irons_spellbooks" -> irons;
			case ArsNouveauAdapter.MOD_ID -> ars;
			case "mahoutsukai" -> mahou;
			// Any other id depends on the master switch alone.
			default -> true;
		};
	}

	public static List<MagicAdapter> active() {
		return ADAPTERS.active();
	}

	/**
	 * Ids of the mods whose mana the unified pool currently covers: each active
	 * adapter whose mod is enabled.
	 */
	public static List<String> sharing() {
		// A new list is built on each call, so callers may keep or change it.
		List<String> shared = new ArrayList<>();
		for (MagicAdapter a : ADAPTERS.active())
			if (isEnabled(a.modId()))
				shared.add(a.modId());
		return shared;
	}

	public static void tick(ServerPlayer player, ManaData data) {
		// Adapters whose switch is off are skipped, so their mod keeps its own mana for that tick.
		ADAPTERS.forEach(a -> {
			if (isEnabled(a.modId()))
				a.tick(player, data);
		});
	}

	public static void forceSync(ServerPlayer player, ManaData data) {
		ADAPTERS.forEach(a -> {
			if (isEnabled(a.modId()))
				a.forceSync(player, data);
		});
	}

	public static void forget(ServerPlayer player) {
		// Unlike tick and forceSync, this reaches every attached adapter, so per-player state is
		// dropped even while a mod is switched off.
		ADAPTERS.forEach(a -> a.forget(player));
	}

	/**
	 * Routes a spell's mana cost through the unified pool. The mod's base cost is
	 * scaled by the magic-cost multiplier before it is charged.
	 *
	 * @return the mana actually spent, or 0 when a caster who is not transcendent
	 *         cannot afford the scaled cost
	 */
	public static double reportSpent(ServerPlayer player, ManaData data, String modId, double baseCost) {
		return reportSpent(player, data, modId, baseCost, false);
	}

	/**
	 * {@link #reportSpent} with the spend recorded as continuous or as a single
	 * cast for the feedback shown to the player.
	 */
	public static double reportSpent(ServerPlayer player, ManaData data, String modId, double baseCost, boolean continuous) {
		// A base cost of 10 with a multiplier of 1.5 charges 15.
		double cost = baseCost * ExternalMagic.costMultiplier(data, modId);
		// A transcendent caster skips the affordability check and is always charged.
		if (!data.isTranscendent() && !ExternalMagic.affords(data.mana(), cost))
			return 0.0;

		// The figure that is returned and recorded is what spend reports, not the requested cost.
		double paid = ManaSpendHandler.spend(player, data, cost);
		if (continuous)
			SpendFeedback.recordContinuous(player, ManaSpentPayload.EXTERNAL, paid);
		else
			SpendFeedback.record(player, ManaSpentPayload.EXTERNAL, paid);
		return paid;
	}

	/**
	 * The count shown in the mirrored mod for {@code data}: the whole mana while
	 * transcendent, otherwise how many units can be paid at the mod's scaled cost.
	 */
	public static long mirrorUnits(ManaData data, String modId) {
		if (data.isTranscendent())
			return (long) Math.max(0.0, Math.floor(data.mana()));
		return ExternalMagic.affordableUnits(data.mana(), ExternalMagic.costMultiplier(data, modId));
	}

	/**
	 * What one cast of {@code base} is charged from this save's pool: the scaled
	 * figure, with a transcendent caster paying nothing of it.
	 */
	public static double scaledCost(ManaData data, String modId, double base) {
		return data.isTranscendent() ? 0.0 : base * ExternalMagic.costMultiplier(data, modId);
	}

	/** Tells the player why a cast was refused. */
	public static void refuse(ServerPlayer player, double cost) {
		// Passing true shows the message above the hotbar instead of in chat.
		player.displayClientMessage(Component.translatable(
				"mana_awakened.integration.not_enough", CompactNumber.ceil(cost))
				.withStyle(ChatFormatting.RED), true);
	}

	public static void reportGained(ServerPlayer player, ManaData data, double gained) {
		ManaSpendHandler.gain(player, data, gained);
	}
}
