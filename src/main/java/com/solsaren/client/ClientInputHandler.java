package com.solsaren.client;

import com.solsaren.client.screen.SpellWheelScreen;
import com.solsaren.core.ManaData;
import com.solsaren.network.BreakthroughChargePayload;
import com.solsaren.network.SpellSelectPayload;
import com.solsaren.network.ToggleMeditationPayload;
import com.solsaren.registry.AttachmentRegistries;
import com.solsaren.spell.SpellBook;
import com.solsaren.spell.SpellCaster;
import com.solsaren.spell.SpellRecipe;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Client-side input routing: keys, spell wheel, meditate sit/stand-up, breakthrough charge. */
public final class ClientInputHandler {

    private ClientInputHandler() {}

    private static boolean breakthroughHeld;

    /** Hold-to-cast: ticks until the first refire, then ticks between repeats. */
    private static final int FIRST_REPEAT_TICKS = 8;
    private static final int REPEAT_TICKS = 3;
    private static int castRepeat;

    private static final int SIT_WAIT_TICKS = 10;
    /** Ticks left to freeze movement after Meditate is pressed, until meditation starts. */
    private static int sitPending;
    private static boolean movingBefore;
    private static boolean standRequested;

    private static void cycle(SpellBook book, int direction) {
        List<SpellRecipe> list = book.spellList();
        // Cycling is ignored while any screen is open.
        if (list.isEmpty() || Minecraft.getInstance().screen != null) return;
        int cur = -1;
        for (int i = 0; i < list.size(); i++) if (list.get(i).id() == book.selected()) cur = i;
        // With no match, the start is -1 going forward so the next pick is index 0, and 0 going
        // back so it wraps to the last spell.
        if (cur < 0) cur = direction > 0 ? -1 : 0;
        SpellRecipe next = list.get(Math.floorMod(cur + direction, list.size()));
        book.select(next.id());
        PacketDistributor.sendToServer(new SpellSelectPayload(next.id(), false));
    }

    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || mc.getConnection() == null) {
            breakthroughHeld = false; // reset across logins so a held key doesn't resume stale
            return;
        }
        ManaData playerMana = player.getData(AttachmentRegistries.MANA_DATA);
        // Predict the local player's and other players' mana between server syncs so displays stay smooth.
        if (!mc.isPaused()) {
            playerMana.predictClientTick();
            player.getData(AttachmentRegistries.SPELL_BOOK).predictClientTick();
            if (mc.level != null) {
                for (AbstractClientPlayer p : mc.level.players()) {
                    // Skips the local player, already predicted above, and players without mana
                    // data so getData does not attach a default.
                    if (p == player || !p.hasData(AttachmentRegistries.MANA_DATA)) continue;
                    p.getData(AttachmentRegistries.MANA_DATA).predictClientTick();
                }
            }
        }

        // Spell wheel
        while (ModKeyMappings.SPELL_WHEEL.consumeClick()) {
            if (mc.screen == null) mc.setScreen(new SpellWheelScreen());
        }

        SpellBook book = player.getData(AttachmentRegistries.SPELL_BOOK);
        while (ModKeyMappings.PASSIVES.consumeClick()) {
            if (mc.screen == null) ClientScreens.openPassives();
        }
        // Quick Targets menu
        while (ModKeyMappings.QUICK_TARGETS.consumeClick()) {
            if (mc.screen == null) QuickTargets.openMenu(mc, player);
        }
        QuickTargets.tick(player);
        while (ModKeyMappings.CAST.consumeClick()) {
            if (mc.screen == null) {
                PacketDistributor.sendToServer(TargetPrefs.castRequest(book));
                // A click fires at once, then a held key waits FIRST_REPEAT_TICKS before the first
                // refire and REPEAT_TICKS between later ones.
                castRepeat = FIRST_REPEAT_TICKS;
            }
        }
        // While held, re-send the cast every few ticks, but only when the selected spell is off cooldown
        // and affordable.
        if (mc.screen == null && ModKeyMappings.CAST.isDown()) {
            if (--castRepeat <= 0) {
                castRepeat = REPEAT_TICKS;
                SpellRecipe held = book.selectedSpell();
                if (held != null && book.cooldown(held.id()) <= 0
                        && (playerMana.isTranscendent() || playerMana.mana() >= SpellCaster.costFor(player, playerMana, held))) {
                    PacketDistributor.sendToServer(TargetPrefs.castRequest(book));
                }
            }
        } else {
            // Cleared on release or when a screen opens, so the next hold starts from a fresh
            // click.
            castRepeat = 0;
        }

        // Spell cycle
        while (ModKeyMappings.NEXT_SPELL.consumeClick()) cycle(book, 1);
        while (ModKeyMappings.PREVIOUS_SPELL.consumeClick()) cycle(book, -1);

        // Meditate: one button. Press to begin sitting (movement held for a beat); press again to rise.
        while (ModKeyMappings.MEDITATE.consumeClick()) {
            boolean start = !playerMana.isMeditating();
            PacketDistributor.sendToServer(new ToggleMeditationPayload(start, false));
            // Pressing while already meditating asks to stop and cancels any pending freeze.
            sitPending = start ? SIT_WAIT_TICKS : 0;
        }
        if (sitPending > 0) {
            // End the movement freeze once meditation starts, or when the wait runs out.
            if (playerMana.isMeditating() || --sitPending == 0) sitPending = 0;
        }

        // Breakthrough: send the held state to the server whenever it changes.
        boolean held = mc.screen == null && ModKeyMappings.BREAKTHROUGH.isDown();
        // Sent only when the held state changes, not every tick.
        if (held != breakthroughHeld) {
            breakthroughHeld = held;
            PacketDistributor.sendToServer(new BreakthroughChargePayload(held));
        }

    }

    /** Freezes movement while meditating or about to sit; new movement while meditating asks to stand up. */
    public static void onMovementInput(MovementInputUpdateEvent event) {
        if (!(event.getEntity() instanceof LocalPlayer player)) return;
        ManaData mana = player.getData(AttachmentRegistries.MANA_DATA);
        Input input = event.getInput();
        boolean moving = input.up || input.down || input.left || input.right || input.jumping;
        if (mana.isMeditating()) {
            // A fresh movement press requests standing up once; the movement itself is cut.
            if (moving && !movingBefore && !standRequested) {
                standRequested = true;
                PacketDistributor.sendToServer(new ToggleMeditationPayload(false, true));
            }
            holdStill(input);
        } else {
            standRequested = false;
            if (sitPending > 0) {   // brief hold until meditation starts — no drifting in place
                holdStill(input);
                Vec3 v = player.getDeltaMovement();
                // Clears only horizontal velocity, so gravity still applies.
                player.setDeltaMovement(0, v.y, 0);
            }
        }
        // Updated in both branches so the next press is detected as a fresh edge.
        movingBefore = moving;
    }

    private static void holdStill(Input input) {
        input.up = input.down = input.left = input.right = input.jumping = false;
        input.forwardImpulse = 0;
        input.leftImpulse = 0;
    }

    // Reset all client input state on logout
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        breakthroughHeld = false;
        castRepeat = 0;
        movingBefore = false;
        standRequested = false;
        sitPending = 0;
    }
}
