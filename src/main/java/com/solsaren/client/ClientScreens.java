package com.solsaren.client;

import com.solsaren.client.fx.CircleRevealRenderer;
import com.solsaren.client.fx.SpellCircleRenderer;
import com.solsaren.client.fx.SpellFxRenderer;
import com.solsaren.client.hud.SpendFeedbackHud;
import com.solsaren.client.screen.AltarScreen;
import com.solsaren.client.screen.CodexScreen;
import com.solsaren.client.screen.CondenserScreen;
import com.solsaren.client.screen.PassiveScreen;
import com.solsaren.network.AltarTrialPayload;
import com.solsaren.network.CircleRevealPayload;
import com.solsaren.network.CondenserStatePayload;
import com.solsaren.network.FieldTargetsResultPayload;
import com.solsaren.network.ManaSpentPayload;
import com.solsaren.network.RiteTargetsPayload;
import com.solsaren.network.SpellCircleFxPayload;
import com.solsaren.network.SpellFxPayload;

/** Opens the client-only screens from network callbacks — referenced only from client-side payload handlers. */
public final class ClientScreens {

    private ClientScreens() {}

    public static void openAltar() {
        // setScreen replaces whatever screen is currently open.
        net.minecraft.client.Minecraft.getInstance().setScreen(new AltarScreen());
    }

    public static void openCondenser(net.minecraft.core.BlockPos pos) {
        net.minecraft.client.Minecraft.getInstance().setScreen(new CondenserScreen(pos));
    }

    /** A condenser state landed — refresh the condenser screen if one is open. */
    public static void onCondenserState(CondenserStatePayload payload) {
        // If the condenser screen is no longer open, the state is dropped.
        if (net.minecraft.client.Minecraft.getInstance().screen instanceof CondenserScreen cond) cond.onState(payload);
    }

    public static void openCodex() {
        net.minecraft.client.Minecraft.getInstance().setScreen(new CodexScreen());
    }

    public static void openPassives() {
        net.minecraft.client.Minecraft.getInstance().setScreen(new PassiveScreen());
    }

    /** Altar read a verdict — only lands if the altar screen is still the one showing. */
    public static void onAltarTrial(AltarTrialPayload payload) {
        // A verdict arriving after the altar screen closes or changes is dropped.
        if (net.minecraft.client.Minecraft.getInstance().screen instanceof AltarScreen altar) altar.onTrial(payload);
    }

    /** Forward to the circle reveal renderer. */
    public static void onCircleReveal(CircleRevealPayload payload) { CircleRevealRenderer.show(payload); }

    public static void onCircleFx(SpellCircleFxPayload payload) { SpellCircleRenderer.add(payload); }

    public static void onManaSpent(ManaSpentPayload payload) { SpendFeedbackHud.onSpent(payload); }

    public static void onRiteTargets(RiteTargetsPayload payload) {
        // The rite target catalogue is stored in TargetPrefs, which also builds the cast requests
        // sent by the input handler.
        com.solsaren.client.TargetPrefs.setCatalogue(payload.catalogue());
    }

    public static void onFieldTargets(FieldTargetsResultPayload payload) { QuickTargets.onResult(payload); }

    /** A cast effect lands — hand it to the spell FX renderer. */
    public static void onSpellFx(SpellFxPayload payload) { SpellFxRenderer.add(payload); }
}
