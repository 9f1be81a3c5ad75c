/*
 * Tests the breakthrough rules both directly, through CultivationRules and
 * BreakthroughHandler.resolve, and through the harness's key presses and ticks. ready sets the
 * shared player on a circle with a huge capacity and full mana, healthy and cool. reset runs after
 * each test and restores the two config values tests change, resets mana data and the vessel, and
 * heals. Chance arithmetic is checked with exact numbers. Readiness, interruptions, backlash,
 * rupture and transcendence are checked by the messages, data and effects they leave.
 */
package com.solsaren.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solsaren.Play;
import com.solsaren.SolsaRen;
import com.solsaren.config.ManaConfig;
import com.solsaren.core.ManaData;
import com.solsaren.registry.AttachmentRegistries;
import com.solsaren.registry.ModRegistries;

import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Breakthrough rules: chance, readiness, early ends, and the backlash, rupture and transcendence branches. */
class BreakthroughRulesTest {
    private static final Play PLAY = new Play();
    /**
     * One player shared by every test, which is why each test leaves state for reset to undo.
     */
    private static final ServerPlayer PLAYER = PLAY.host.player;

    private static ManaData data() {
        // Tests keep the returned object and watch the ticker's changes appear on it.
        return PLAYER.getData(AttachmentRegistries.MANA_DATA);
    }

    /** Puts the player on {@code circle} with a full core and full mana, healthy and cool. */
    private static void ready(int circle) {
        // Releasing and waiting 25 ticks ends any charge and lets its cooldown pass, so the
        // commands after it start from an idle player.
        PLAY.run("release breakthrough", "tick 25", "/mana heal @s", "/mana set circle @s " + circle,
                "/mana set capacity @s 1000000000000000", "/mana fill @s");
        // Blindness, hemorrhage or lost health from an earlier attempt would otherwise carry into
        // the next.
        PLAYER.removeAllEffects();
        PLAYER.setHealth(PLAYER.getMaxHealth());
    }

    @AfterEach
    void reset() {
        // 0.02 is the per-circle cost the chance test's expected numbers assume: circle 3 costs
        // 0.06.
        ManaConfig.SERVER.difficultyPerCircle.set(0.02);
        ManaConfig.SERVER.trialsEnabled.set(true);
        PLAY.run("release breakthrough", "tick 25", "/mana reset @s", "/mana set vessel @s 0");
        PLAYER.removeAllEffects();
        PLAYER.setHealth(PLAYER.getMaxHealth());
    }

    @Test
    void successChanceWeighsPurityHeatCircleAndVessel() {
        assertEquals(1.0, CultivationRules.successChance(0, 50, 0, false), 1e-9);
        // Heat above 50 costs a point each; each circle costs the configured difficulty.
        assertEquals(1.0 - 0.30 - 0.06, CultivationRules.successChance(0, 80, 3, false), 1e-9);
        // The vessel flag adds 0.10 to the same case: 0.64 becomes 0.74.
        assertEquals(1.0 - 0.30 - 0.06 + 0.10, CultivationRules.successChance(0, 80, 3, true), 1e-9);
        // Full purity offsets heat and circle; the result stays within 5%..100%.
        assertEquals(1.0 + 0.5 - 0.5 - 0.18, CultivationRules.successChance(150, 100, 9, false), 1e-9);
        // Purity 150 plus the vessel would reach 1.6, which is capped at 1.0.
        assertEquals(1.0, CultivationRules.successChance(150, 0, 0, true), 1e-9);
        ManaConfig.SERVER.difficultyPerCircle.set(0.1);
        // At 0.1 per circle, heat 100 costs 0.5 and circle 10 costs 1.0, giving -0.5, which is
        // raised to the 0.05 floor.
        assertEquals(0.05, CultivationRules.successChance(0, 100, 10, false), 1e-9);
    }

    @Test
    void readinessOrderAndARefusedRequestIsUsedUp() {
        ManaData data = data();
        data.setFractureTicks(100);
        // Mana 0 also makes the player not full, so fracture is shown to outrank both other
        // reasons.
        data.setMana(0);
        // Fracture is named before capacity and fullness.
        assertEquals(CultivationRules.Readiness.FRACTURED, CultivationRules.readiness(data));
        data.setFractureTicks(0);
        assertEquals(CultivationRules.Readiness.NOT_ENOUGH_CAPACITY, CultivationRules.readiness(data));

        String out = PLAY.run("hold breakthrough", "tick 60");
        // A split limit of -1 keeps trailing empty pieces, so pieces minus one counts the message
        // exactly. One message over 60 ticks shows the refused request is spent, not retried each
        // tick.
        assertEquals(1, out.split("Your core has not reached its threshold", -1).length - 1, out);
        assertFalse(data.isCharging());
        assertFalse(data.isChargeRequested());
        assertEquals(0, data.circle());
    }

    @Test
    void aChargeEndsWithoutAscendingWhenReleasedHurtOrNoLongerReady() {
        ready(0);
        ManaData data = data();
        String out = PLAY.run("hold breakthrough", "tick 20", "release breakthrough", "tick 2");
        assertTrue(out.contains("[actionbar] Breakthrough released."), out);
        assertFalse(data.isCharging());

        // Pressed again during the cooldown: the request waits and the ticker starts it afterwards.
        PLAY.run("hold breakthrough", "tick 2");
        assertFalse(data.isCharging());
        PLAY.run("tick 25");
        assertTrue(data.isCharging());

        // Any damage during a charge ends it on the next tick.
        PLAYER.hurt(PLAYER.damageSources().generic(), 1f);
        out = PLAY.run("tick 1");
        assertFalse(data.isCharging());
        assertTrue(PLAY.all().contains("[actionbar] Breakthrough interrupted."), PLAY.all());

        // Draining mana mid-charge fails the fullness check on the next tick. The 80 ticks after
        // that confirm nothing ascends later.
        PLAY.run("release breakthrough", "tick 25", "/mana fill @s", "hold breakthrough", "tick 10", "/mana set mana @s 0");
        out = PLAY.run("tick 1");
        assertTrue(out.contains("[actionbar] Your mana must be full."), out);
        assertFalse(data.isCharging());
        PLAY.run("tick 80");
        assertEquals(0, data.circle());
    }

    @Test
    void backlashEmptiesHeatsFracturesAndHurtsButNeverKills() {
        ManaConfig.SERVER.trialsEnabled.set(false);
        // At circle 5 with heat 99 and 0.1 per circle the chance is 1 - 0.49 - 0.5 = 0.01, raised
        // to the 0.05 floor.
        ManaConfig.SERVER.difficultyPerCircle.set(0.1);
        ManaData data = data();
        backlash(data, 20f, 0);
        assertEquals(0, data.mana());
        assertEquals(100, data.bodyHeat(), 1e-9);
        assertEquals(60 * 20, data.fractureTicks());
        // A backlash takes 8 health: 20 becomes 12.
        assertEquals(20f - 8f, PLAYER.getHealth(), 1e-4);
        assertTrue(PLAY.all().contains("[chat] Mana backlash! Your core is fractured."));

        // Low on health: the hit stops at one health. A longer fracture already running is kept.
        backlash(data, 5f, 5000);
        assertEquals(1f, PLAYER.getHealth(), 1e-4);
        assertEquals(5000, data.fractureTicks());
        assertTrue(PLAYER.isAlive());
    }

    /** Resolves until the 5% chance fails (it fails 95% of the time, so a few tries always suffice). */
    private static void backlash(ManaData data, float health, int fracture) {
        // All 20 tries miss a backlash only with probability 0.05 to the 20th.
        for (int attempt = 0; attempt < 20; attempt++) {
            ready(5);
            data.setBodyHeat(99);
            data.setFractureTicks(fracture);
            PLAYER.setHealth(health);
            // resolve is called without a charge; a success would raise the circle, and the next
            // try's ready puts it back at 5.
            if (BreakthroughHandler.resolve(PLAYER, data) == BreakthroughHandler.Outcome.BACKLASH) {
                assertEquals(5, data.circle());
                return;
            }
        }
        throw new AssertionError("no backlash in 20 tries at a 5% chance");
    }

    @Test
    void aMortalVesselRupturesAtTheSeventhCircle() {
        // reset left the mortal vessel, so ascending from 6 to VII ruptures instead.
        ready(6);
        ManaData data = data();
        String out = PLAY.run("hold breakthrough", "tick 70");
        assertTrue(out.contains("[chat] Your mortal body cannot hold Circle VII: your vessel ruptures!"), out);
        assertEquals(6, data.circle());
        assertTrue(data.mana() < data.maxMana() * 0.01, "emptied, then only a little regained");
        // 300 seconds at 20 ticks each, give or take 25 ticks.
        assertEquals(300 * 20, data.fractureTicks(), 25);
        assertEquals(1f, PLAYER.getHealth(), 1e-4);
        assertTrue(PLAYER.hasEffect(MobEffects.BLINDNESS));
        assertTrue(PLAYER.hasEffect(ModRegistries.HEMORRHAGE));
    }

    @Test
    void theTenthCircleTranscendsAndIsAnnounced() {
        ManaConfig.SERVER.trialsEnabled.set(false);
        // No trials and no per-circle cost, with vessel 1 set below, let circle 9 ascend.
        ManaConfig.SERVER.difficultyPerCircle.set(0.0);
        ready(9);
        PLAY.run("/mana set vessel @s 1");
        String out = PLAY.run("/mana fill @s", "hold breakthrough", "tick 70");
        assertEquals(10, data().circle());
        assertTrue(data().isTranscendent());
        assertTrue(out.contains("[title] Circle X"), out);
        assertTrue(out.contains("Dev has reached the 10th Circle and transcended!"), out);
        // Milestone rungs are cumulative: jumping to the top awards every one below.
        for (String rung : new String[] {"circle_1", "circle_4", "circle_7", "circle_10"}) {
            assertEquals(Set.of("reached"), PLAYER.getAdvancements().getAwarded(SolsaRen.id(rung)), rung);
        }
        // A transcendent body cannot charge again.
        out = PLAY.run("release breakthrough", "tick 25", "hold breakthrough", "tick 2");
        assertTrue(out.contains("You have already reached the highest Circle."), out);
    }
}
