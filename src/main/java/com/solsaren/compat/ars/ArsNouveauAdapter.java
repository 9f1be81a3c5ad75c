package com.solsaren.compat.ars;

import com.hollingsworth.arsnouveau.api.event.ManaRegenCalcEvent;
import com.hollingsworth.arsnouveau.api.event.MaxManaCalcEvent;
import com.hollingsworth.arsnouveau.api.event.SpellCostCalcEvent;
import com.hollingsworth.arsnouveau.api.event.SpellDamageEvent;
import com.hollingsworth.arsnouveau.common.capability.ManaCap;
import com.hollingsworth.arsnouveau.setup.registry.CapabilityRegistry;
import com.solsaren.compat.ApiProbe;
import com.solsaren.compat.MagicAdapter;
import com.solsaren.compat.MagicAdapters;
import com.solsaren.config.ManaConfig;
import com.solsaren.core.ExternalMagic;
import com.solsaren.core.ManaData;
import com.solsaren.registry.AttachmentRegistries;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Adapter for Ars Nouveau, driven through the mod's own NeoForge events and
 * by mirroring its mana capability. Listeners:
 *
 * <ul>
 * <li>{@link MaxManaCalcEvent}: the mod's bar shows this save's maximum.</li>
 * <li>{@link ManaRegenCalcEvent}: the mod's own regeneration is set to zero.</li>
 * <li>{@link SpellCostCalcEvent.Pre}: the cost is scaled and checked against
 * the pool; a cast the pool cannot pay is refused with a message.</li>
 * <li>{@link SpellCostCalcEvent.Post}: a transcendent caster casts for free.</li>
 * <li>{@link SpellDamageEvent.Pre}: damage follows mana power.</li>
 * </ul>
 *
 * Every event, method and field this adapter touches is resolved against the
 * installed jar first; if an essential one is gone the integration stays off,
 * and missing optional features only switch off their own listener.
 */
public final class ArsNouveauAdapter implements MagicAdapter {

	public static final String MOD_ID = "ars_nouveau";

	/**
	 * Differences up to 0.001 are ignored, so floating-point drift in Ars's double mana is neither
	 * charged nor credited.
	 */
	private static final double EPSILON = 0.001;

	/**
	 * The highest amount handed to Ars as its current mana: one below
	 * {@code Integer.MAX_VALUE}.
	 */
	static final double MOST_SHOWN = Integer.MAX_VALUE - 1;

	/**
	 * Symbols are spelled as strings so ApiProbe can check them against the installed jar without
	 * linking to it. Nested classes use their binary names with '$'.
	 */
	private static final String PKG = "com.hollingsworth.arsnouveau.";
	private static final String CAP = PKG + "common.capability.ManaCap";
	private static final String LIVING = "net.minecraft.world.entity.LivingEntity";

	public static final String CORE = "mana_mirror";
	public static final String REGEN_OFF = "regeneration_off";
	public static final String COST_CHECK = "scaled_cost_check";
	public static final String FREE_AT_TEN = "free_at_circle_10";
	public static final String DAMAGE = "spell_damage_bonus";
	public static final String CLIENT_SYNC = "client_sync";

	public static final List<ApiProbe.Feature> FEATURES = List.of(
			ApiProbe.Feature.essential(CORE,
					ApiProbe.Symbol.type(PKG + "api.event.MaxManaCalcEvent"),
					ApiProbe.Symbol.method(PKG + "api.event.MaxManaCalcEvent", "setMax", "void", "int"),
					ApiProbe.Symbol.staticMethod(PKG + "setup.registry.CapabilityRegistry", "getMana", CAP, LIVING),
					ApiProbe.Symbol.method(CAP, "getCurrentMana", "double"),
					ApiProbe.Symbol.method(CAP, "getMaxMana", "int"),
					ApiProbe.Symbol.method(CAP, "setMaxMana", "void", "int"),
					ApiProbe.Symbol.method(CAP, "setMana", "double", "double")),
			/*
			 * Without it Ars keeps regenerating its own mana while the unified pool runs
			 * the mod.
			 */
			ApiProbe.Feature.optional(REGEN_OFF,
					ApiProbe.Symbol.type(PKG + "api.event.ManaRegenCalcEvent"),
					ApiProbe.Symbol.method(PKG + "api.event.ManaRegenCalcEvent", "setRegen", "void", "double")),
			/*
			 * Pre sees the cost before the cast begins, so it can be scaled and checked
			 * against the pool.
			 */
			ApiProbe.Feature.optional(COST_CHECK,
					ApiProbe.Symbol.type(PKG + "api.event.SpellCostCalcEvent$Pre"),
					ApiProbe.Symbol.field(PKG + "api.event.SpellCostCalcEvent$Pre", "context", PKG + "api.spell.SpellContext"),
					ApiProbe.Symbol.field(PKG + "api.event.SpellCostCalcEvent$Pre", "currentCost", "int"),
					ApiProbe.Symbol.method(PKG + "api.spell.SpellContext", "getUnwrappedCaster", LIVING)),
			/*
			 * Post sees the final cost, which is set to zero for a transcendent caster.
			 */
			ApiProbe.Feature.optional(FREE_AT_TEN,
					ApiProbe.Symbol.type(PKG + "api.event.SpellCostCalcEvent$Post"),
					ApiProbe.Symbol.field(PKG + "api.event.SpellCostCalcEvent$Post", "context", PKG + "api.spell.SpellContext"),
					ApiProbe.Symbol.field(PKG + "api.event.SpellCostCalcEvent$Post", "currentCost", "int"),
					ApiProbe.Symbol.method(PKG + "api.spell.SpellContext", "getUnwrappedCaster", LIVING)),
			ApiProbe.Feature.optional(DAMAGE,
					ApiProbe.Symbol.type(PKG + "api.event.SpellDamageEvent$Pre"),
					ApiProbe.Symbol.field(PKG + "api.event.SpellDamageEvent$Pre", "caster", LIVING),
					ApiProbe.Symbol.field(PKG + "api.event.SpellDamageEvent$Pre", "damage", "float")),
			ApiProbe.Feature.optional(CLIENT_SYNC,
					ApiProbe.Symbol.method(CAP, "syncToClient", "void", "net.minecraft.server.level.ServerPlayer")));

	private final ApiProbe.Result api;

	/**
	 * UUID to the mana left in Ars's bar as of our last pass.
	 */
	private final Map<UUID, Double> mirrored = new HashMap<>();

	public ArsNouveauAdapter() {
		// Resolved with this class's loader, the same one that later links the Ars types used
		// here.
		api = ApiProbe.resolve(ArsNouveauAdapter.class.getClassLoader(), FEATURES);
		// If an essential feature is missing, the constructor throws, and no listener has been
		// registered by then.
		if (!api.usable())
			throw new ApiProbe.Unavailable(api.offFeatures());

		// An absent feature keeps its whole integration out of the bus with it.
		NeoForge.EVENT_BUS.register(new MaxManaListener());
		if (api.isOn(REGEN_OFF))
			NeoForge.EVENT_BUS.register(new RegenListener());
		if (api.isOn(COST_CHECK))
			NeoForge.EVENT_BUS.register(new CostCheckListener());
		if (api.isOn(FREE_AT_TEN))
			NeoForge.EVENT_BUS.register(new FreeCastListener());
		if (api.isOn(DAMAGE))
			NeoForge.EVENT_BUS.register(new DamageListener());
	}

	@Override
	public String modId() {
		return MOD_ID;
	}

	@Override
	public List<String> offFeatures() {
		return api.offFeatures();
	}

	private static boolean enabled() {
		// The config switches are only read once the server config has loaded.
		return ManaConfig.SERVER_SPEC.isLoaded() && MagicAdapters.isEnabled(MOD_ID);
	}

	private static final class MaxManaListener {
		@SubscribeEvent
		public void onMaxMana(MaxManaCalcEvent event) {
			if (event.getEntity() instanceof Player player && enabled()) {
				double max = player.getData(AttachmentRegistries.MANA_DATA).maxMana();
				// The maximum is floored and clamped to the int range: 150.9 becomes 150.
				event.setMax((int) Math.min(Integer.MAX_VALUE, Math.floor(max)));
			}
		}
	}

	/**
	 * Zero, so Ars does not refill its own mana beside the unified pool.
	 */
	private static final class RegenListener {
		@SubscribeEvent
		public void onRegen(ManaRegenCalcEvent event) {
			// Only players lose Ars regeneration; other entities keep it.
			if (event.getEntity() instanceof Player && enabled())
				event.setRegen(0);
		}
	}

	/**
	 * Scales the spell's cost by the pool's multiplier and replaces it with the
	 * figure from {@link #checkedCost}; a caster who cannot afford the scaled cost
	 * is told so.
	 */
	private static final class CostCheckListener {
		@SubscribeEvent
		public void onSpellCheck(SpellCostCalcEvent.Pre event) {
			if (event.context == null)
				return;
			if (event.context.getUnwrappedCaster() instanceof Player player && enabled()) {
				ManaData data = player.getData(AttachmentRegistries.MANA_DATA);
				// The cost is left unscaled here; the Post listener sets it to zero.
				if (data.isTranscendent())
					return;
				// A current cost of 20 with a multiplier of 1.5 gives 30.
				double cost = event.currentCost * ExternalMagic.costMultiplier(data, MOD_ID);
				event.currentCost = checkedCost(data.mana(), cost);
				/*
				 * The refusal follows whether the scaled cost can actually be paid
				 * ({@link MagicAdapters#reportSpent}).
				 */
				if (player instanceof ServerPlayer server && !ExternalMagic.affords(data.mana(), cost))
					MagicAdapters.refuse(server, cost);
			}
		}
	}

	/**
	 * The whole cost, capped at the whole mana (and {@link #MOST_SHOWN}) when the
	 * pool can afford it, and clamped to the int range.
	 */
	static int checkedCost(double mana, double cost) {
		// Rounding up could ask for more than the bar holds. With 50.4 mana and a cost of 50.2, if
		// affords holds, 51 is cut back to 50.
		double whole = Math.ceil(cost);
		if (ExternalMagic.affords(mana, cost))
			whole = Math.min(whole, Math.min(Math.floor(mana), MOST_SHOWN));
		// A negative scaled cost becomes 0.
		return (int) Math.max(0, Math.min(Integer.MAX_VALUE, whole));
	}

	/**
	 * A transcendent caster's spells cost nothing.
	 */
	private static final class FreeCastListener {
		@SubscribeEvent
		public void onSpellCost(SpellCostCalcEvent.Post event) {
			if (event.context == null)
				return;
			// Unlike the Pre listener, this one only acts for ServerPlayer.
			if (event.context.getUnwrappedCaster() instanceof ServerPlayer player && enabled()
					&& player.getData(AttachmentRegistries.MANA_DATA).isTranscendent())
				event.currentCost = 0;
		}
	}

	/**
	 * Scales spell damage by the caster's mana power.
	 */
	private static final class DamageListener {
		@SubscribeEvent
		public void onSpellDamage(SpellDamageEvent.Pre event) {
			if (event.caster instanceof ServerPlayer player && enabled())
				event.damage = (float) (event.damage
						* ExternalMagic.powerMultiplier(player.getData(AttachmentRegistries.MANA_DATA)));
		}
	}

	/**
	 * Compares Ars's mana with what was written last pass: a drop is charged to
	 * the pool, a rise is added to it while Ars's own regeneration is off. Then
	 * the pool is written back to Ars.
	 */
	@Override
	public void tick(ServerPlayer player, ManaData data) {
		// Without the capability, nothing is compared or recorded this tick.
		ManaCap cap = CapabilityRegistry.getMana(player);
		if (cap == null)
			return;

		double current = cap.getCurrentMana();
		Double last = mirrored.get(player.getUUID());
		// The first pass after joining or forget only sets a baseline, so Ars's starting mana is
		// never charged or credited.
		if (last != null) {
			double diff = current - last;
			// The result is ignored; push overwrites Ars's bar with the pool either way. The drop
			// was already scaled by the Pre listener, so it is charged back as its base cost.
			if (diff < -EPSILON)
				MagicAdapters.reportSpent(player, data, MOD_ID, -diff / ExternalMagic.costMultiplier(data, MOD_ID));
			else if (diff > EPSILON && api.isOn(REGEN_OFF))
				MagicAdapters.reportGained(player, data, diff);
		}
		// This must run after the comparison so the next tick measures against the value written
		// now.
		push(player, data, cap);
	}

	@Override
	public void forceSync(ServerPlayer player, ManaData data) {
		ManaCap cap = CapabilityRegistry.getMana(player);
		if (cap == null)
			return;
		push(player, data, cap);
		// The client is synced only here, not on every tick.
		if (api.isOn(CLIENT_SYNC))
			cap.syncToClient(player);
	}

	@Override
	public void forget(ServerPlayer player) {
		// Dropping the baseline makes the next tick push only, without charging.
		mirrored.remove(player.getUUID());
	}

	private void push(ServerPlayer player, ManaData data, ManaCap cap) {
		// This uses the same clamp as MaxManaListener; setMaxMana is called only when the value
		// differs.
		int max = (int) Math.min(Integer.MAX_VALUE, Math.floor(data.maxMana()));
		if (cap.getMaxMana() != max)
			cap.setMaxMana(max);
		double shown = Math.min(data.mana(), MOST_SHOWN);
		// Compare against what Ars reports.
		if (Math.abs(cap.getCurrentMana() - shown) > EPSILON)
			cap.setMana(shown);
		// The value is re-read after setMana, so the baseline is whatever Ars actually holds.
		mirrored.put(player.getUUID(), cap.getCurrentMana());
	}
}
