package com.solsaren.client.hud;

import com.solsaren.SolsaRen;
import com.solsaren.config.ManaConfig;

import java.util.Locale;
import java.util.Set;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * Mana-Awakened's tempered bars: a health bar with a fixed 7px fill that
 * stacks health in layers of at least 20 hp, and a thin armor bar with a
 * toughness strip. Each takes its own slot in the left stack and replaces the
 * vanilla heart and armor rows while active. Yields to Overflowing Bars and
 * Murim Tempering entirely when loaded.
 */
public final class TemperedBarsLayer {

	public static final ResourceLocation HEALTH_ID = SolsaRen.id("tempered_health");
	public static final ResourceLocation ARMOR_ID = SolsaRen.id("innate_armor");

	/**
	 * Other mods' mana HUDs (Iron's Spells' mana_overlay, Ars Nouveau's
	 * mana_hud, Mahoutsukai's mahou_gui), hidden when hideOtherManaBars is set.
	 */
	private static final Set<ResourceLocation> OTHER_MANA_LAYERS = Set.of(
			ResourceLocation.fromNamespaceAndPath("irons_spellbooks", "mana_overlay"),
			ResourceLocation.fromNamespaceAndPath("ars_nouveau", "mana_hud"),
			ResourceLocation.fromNamespaceAndPath("mahoutsukai", "mahou_gui"));

	private static final int BAR_WIDTH = 81;

	/** Fill height FIXED at 7px. */
	private static final int BAR_HEIGHT = 7;

	/** Slot height taken from the left stack. */
	private static final int SLOT = 10;

	private static final int FRAME = 0xFF05070F;
	private static final int TRACK = 0xD0151A2C;
	private static final int ABSORPTION = 0xFFFFD75E;
	private static final int POISON = 0xFF8FB33A;
	private static final int WITHER = 0xFF4A4A4A;
	private static final int ARMOR_LOW = 0xFF9AA3B5;
	private static final int ARMOR_HIGH = 0xFF7FE9FF;
	private static final int TOUGHNESS = 0xFFD9A441;

	/** Layer palette, one color per health layer. */
	private static final int[] LAYERS = { 0xFFE03030, 0xFFF5C542, 0xFF3FE0E8, 0xFFA055FF, 0xFF1B0A2E };

	private static final int[] LAYER_EDGES = { 0xFFFF8080, 0xFFFFE7A0, 0xFFB7F7FA, 0xFFD8B8FF, 0xFFFF3DCB };

	/**
	 * Null until first asked; the loaded mod list does not change at runtime.
	 */
	private static Boolean yielding; // cached: neither mod changes its mind

	private TemperedBarsLayer() {
	}

	public static void onRegisterGuiLayers(RegisterGuiLayersEvent event) {
		event.registerAbove(VanillaGuiLayers.PLAYER_HEALTH, HEALTH_ID, TemperedBarsLayer::renderHealth);
		event.registerAbove(VanillaGuiLayers.ARMOR_LEVEL, ARMOR_ID, TemperedBarsLayer::renderArmor);
	}

	public static void onRenderLayerPre(RenderGuiLayerEvent.Pre event) {
		// Checked first, so other mods' mana layers are hidden even when the tempered bars yield.
		if (ManaConfig.CLIENT.hideOtherManaBars.get()
				&& OTHER_MANA_LAYERS.contains(event.getName())) {
			event.setCanceled(true);
			return;
		}
		if (event.getName().equals(VanillaGuiLayers.PLAYER_HEALTH) && healthActive()) {
			event.setCanceled(true); // heart row replaced
		} else if (event.getName().equals(VanillaGuiLayers.ARMOR_LEVEL) && armorActive()) {
			event.setCanceled(true);
		}
	}

	/** Overflowing Bars and murim_tempering each reshape the same rows — defer to them. */
	public static boolean isYielding() {
		if (yielding == null)
			yielding = ModList.get().isLoaded("overflowingbars")
					|| ModList.get().isLoaded("murim_tempering");
		return yielding;
	}

	/**
	 * Vanilla hides hearts when the game mode cannot hurt the player, as in creative or spectator;
	 * this bar follows that.
	 */
	private static boolean healthActive() {
		return !isYielding() && ManaConfig.CLIENT.showHealthBar.get()
				&& Minecraft.getInstance().gameMode != null
				&& Minecraft.getInstance().gameMode.canHurtPlayer();
	}

	private static boolean armorActive() {
		return !isYielding() && ManaConfig.CLIENT.showArmorBar.get()
				&& Minecraft.getInstance().gameMode != null
				&& Minecraft.getInstance().gameMode.canHurtPlayer();
	}

	/**
	 * Negative until the first frame, so the first reading never counts as damage.
	 */
	private static float lastHealth = -1; // flash detection across frames
	private static long damageFlashUntil;

	private static void renderHealth(GuiGraphics graphics, DeltaTracker deltaTracker) {
		Minecraft minecraft = Minecraft.getInstance();
		LocalPlayer player = minecraft.player;
		if (player == null || minecraft.options.hideGui || !healthActive())
			return;

		float hp = player.getHealth();
		// At least 1, so hp / max and absorb / max never divide by zero.
		float max = Math.max(1.0f, (float) player.getAttributeValue(Attributes.MAX_HEALTH));
		float absorb = player.getAbsorptionAmount();
		float time = player.tickCount + deltaTracker.getGameTimeDeltaPartialTick(false);

		// A deadline further ahead than one flash belongs to an earlier player whose ticks restarted.
		if (damageFlashUntil > player.tickCount + 10)
			damageFlashUntil = 0;
		// Damage flash: any drop since the last frame turns the frame white for ~0.5 s.
		if (lastHealth >= 0 && hp < lastHealth - 0.01f)
			damageFlashUntil = player.tickCount + 10;
		// Updated every frame, so only a drop between consecutive frames starts the flash.
		lastHealth = hp;

		int left = graphics.guiWidth() / 2 - 91;
		// Top is read before leftHeight grows; the bump reserves this slot so later left-side
		// layers stack above it.
		int top = graphics.guiHeight() - minecraft.gui.leftHeight;
		minecraft.gui.leftHeight += SLOT;
		int barY = top + 1; // sit inside the slot near its top

		// Splits max health over the five palette layers, rounded up to a multiple of 20 with 20
		// as the least, so five bands always cover max. Max 250 gives 50, rounded to 60.
		float band = Math.max(20.0f, (float) Math.ceil(max / LAYERS.length / 20.0f) * 20.0f);
		// The small offset keeps exactly full bands on their own layer: 20 hp with band 20 is
		// layer 0 at full fill, not layer 1 at empty.
		int layer = Mth.clamp((int) Math.floor((hp - 0.001f) / band), 0, LAYERS.length - 1);
		float layerFill = Mth.clamp((hp - layer * band) / band, 0.0f, 1.0f);
		if (hp <= 0) {
			layer = 0;
			layerFill = 0.0f;
		}

		int frame = FRAME;
		if (player.tickCount < damageFlashUntil)
			frame = 0xFFFFFFFF; // fresh damage
		graphics.fill(left - 1, barY - 1, left + BAR_WIDTH + 1, barY + BAR_HEIGHT + 1, frame);
		graphics.fill(left, barY, left + BAR_WIDTH, barY + BAR_HEIGHT, TRACK);

		// A raised layer means the one below is full, so its color fills the whole track behind
		// the partial fill.
		int under = layer > 0 ? LAYERS[layer - 1] : TRACK;
		int fore = LAYERS[layer];
		int edge = LAYER_EDGES[layer];
		// Poison wins over wither when both are active.
		if (player.hasEffect(MobEffects.POISON)) {
			fore = POISON;
			edge = 0xFFC9F08A;
		} else if (player.hasEffect(MobEffects.WITHER)) {
			fore = WITHER;
			edge = 0xFF8A8A8A;
		}
		if (player.hasEffect(MobEffects.REGENERATION))
			edge = FastColor.ARGB32.lerp(0.5f + 0.5f * Mth.sin(time * 0.6f), edge, 0xFFFFFFFF);

		if (layer > 0)
			graphics.fill(left, barY, left + BAR_WIDTH, barY + BAR_HEIGHT, under); // shadowed lower plies
		int filled = Mth.clamp(Math.round(layerFill * BAR_WIDTH), 0, BAR_WIDTH);
		if (filled > 0) {
			graphics.fillGradient(left, barY, left + filled, barY + BAR_HEIGHT, edge, fore);
			// Vertical shade + top gloss give the bar volume.
			graphics.fill(left, barY, left + filled, barY + 1,
					HudGeometry.withAlpha(0xFFFFFFFF, 0.35f));
		}

		// Low-health pulse rides the frame.
		if (hp > 0.0f && hp / max < 0.2f) {
			float pulse = 0.5f + 0.5f * Mth.sin(time * 0.9f);
			graphics.fill(left - 1, barY - 1, left + BAR_WIDTH + 1, barY + BAR_HEIGHT + 1,
					HudGeometry.withAlpha(0xFFFF3030, 0.25f * pulse));
		}

		// Layer boundaries: each tick tells the player how many bands they hold.
		for (int i = 1; i < LAYERS.length; i++) {
			// Four ticks at fifths of 81 px: 16, 32, 49 and 65.
			int tx = left + Math.round((float) (BAR_WIDTH * i) / LAYERS.length);
			graphics.fill(tx, barY + BAR_HEIGHT - 2, tx + 1, barY + BAR_HEIGHT,
					HudGeometry.withAlpha(0xFFFFFFFF, i <= layer ? 0.9f : 0.30f));
		}

		// Absorption: a warm strip along the bar's top edge.
		if (absorb > 0.0f) {
			// At least 1 px so tiny absorption stays visible, and at most the bar width.
			int extra = Mth.clamp(Math.round(absorb / max * BAR_WIDTH), 1, BAR_WIDTH);
			graphics.fill(left, barY - 1, left + extra, barY + 1, ABSORPTION);
		}

		if (ManaConfig.CLIENT.showBarNumbers.get()) {
			Font font = minecraft.font;
			// Rounded up so a fraction of a heart never shows as 0.
			String text = absorb > 0.0f
					? String.format(Locale.ROOT, "%d+%d / %d",
							Mth.ceil(hp), Mth.ceil(absorb), Mth.ceil(max))
					: String.format(Locale.ROOT, "%d / %d",
							Mth.ceil(hp), Mth.ceil(max));
			int tx = left + BAR_WIDTH / 2 - font.width(text) / 2;
			int ty = barY + BAR_HEIGHT / 2 - font.lineHeight / 2 + 1;
			graphics.pose().pushPose();
			// Lifts the text one step in z so it draws over the fills.
			graphics.pose().translate(0.0f, 0.0f, 1.0f);
			graphics.drawString(font, text, tx, ty, 0xFFFFFFFF, true);
			graphics.pose().popPose();
		}
	}

	private static void renderArmor(GuiGraphics graphics, DeltaTracker deltaTracker) {
		Minecraft minecraft = Minecraft.getInstance();
		LocalPlayer player = minecraft.player;
		if (player == null || minecraft.options.hideGui || !armorActive())
			return;

		int armor = player.getArmorValue();
		// Returns before touching leftHeight, so no armor reserves no slot.
		if (armor <= 0)
			return;

		double toughness = player.getAttributeValue(Attributes.ARMOR_TOUGHNESS);

		int left = graphics.guiWidth() / 2 - 91;
		int top = graphics.guiHeight() - minecraft.gui.leftHeight;
		minecraft.gui.leftHeight += SLOT;
		int barY = top + 4;
		int height = 3;

		graphics.fill(left - 1, barY - 1, left + BAR_WIDTH + 1, barY + height + 1, FRAME);
		graphics.fill(left, barY, left + BAR_WIDTH, barY + height, TRACK);

		// 0..20 fills the bar; armor past 20 paints an overflow strip along the top.
		float fill = Math.min(1.0f, armor / 20.0f);
		// Armor 10 fills half: 40.5 rounds to 41 px.
		int fillPx = Math.round(fill * BAR_WIDTH);
		int armorColor = FastColor.ARGB32.lerp(fill, ARMOR_LOW, ARMOR_HIGH);
		graphics.fillGradient(left, barY, left + fillPx, barY + height, 0xFFFFFFFF, armorColor);
		if (armor > 20) {
			// Overflow past 20 uses the same scale: armor 30 gives 41 px; 40 or more fills the
			// strip.
			int extra = Math.min(BAR_WIDTH, Math.round((armor - 20) / 20.0f * BAR_WIDTH));
			graphics.fill(left, barY, left + extra, barY + 1, 0xFFE8FBFF);
		}

		// Toughness gauge: a thin strip under the bar once present.
		if (toughness > 0.0) {
			// Toughness also scales to 20, with at least 1 px once present.
			int tw = Mth.clamp(
					(int) Math.round(Math.min(1.0, toughness / 20.0) * BAR_WIDTH), 1, BAR_WIDTH);
			graphics.fill(left, barY + height, left + tw, barY + height + 1, TOUGHNESS);
		}

		// The number rides the bar's right end.
		Font font = minecraft.font;
		String text = toughness > 0.0
				? String.format(Locale.ROOT, "%d \u2694 %.0f", armor, toughness)
				: Integer.toString(armor);
		graphics.drawString(font, text, left + BAR_WIDTH + 3, barY - 3, 0xFFDDE6F5, true);
	}
}
