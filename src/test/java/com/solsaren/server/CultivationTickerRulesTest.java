/*
 * Runs the cultivation ticker through the shared harness and checks body heat under rest, charging
 * and meditation. It also checks the overheat vent and fracture mending, which proceeds only while
 * meditating. reset ends meditation, clears any charge and its cooldown, resets mana data and puts
 * out fire, so each test starts cool and idle.
 */
package com.solsaren.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solsaren.Play;
import com.solsaren.core.ManaData;
import com.solsaren.registry.AttachmentRegistries;
import com.solsaren.registry.ModRegistries;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The per-tick cultivation rules: body heat, overheating and the mending of a fractured core. */
class CultivationTickerRulesTest {
    private static final Play PLAY = new Play();
    private static final ServerPlayer PLAYER = PLAY.host.player;

    private static ManaData data() {
        return PLAYER.getData(AttachmentRegistries.MANA_DATA);
    }

    @AfterEach
    void reset() {
        MeditationHandler.end(PLAYER, data());
        PLAY.run("release breakthrough", "tick 25", "/mana reset @s");
        PLAYER.clearFire();
    }

    @Test
    void heatCoolsAtRestFasterWhileMeditatingAndRisesWhileCharging() {
        PLAY.run("/mana set heat @s 50", "tick 20");
        // At rest heat falls 2 per second: 50 becomes 48 over 20 ticks.
        assertEquals(48.0, data().bodyHeat(), 1e-6);

        PLAY.run("/mana set capacity @s 500", "/mana fill @s", "/mana set heat @s 50", "hold breakthrough", "tick 20");
        assertTrue(data().isCharging());
        // +8 charging, -2 cooling per second, over the ticks charged so far.
        assertEquals(50.0 + 6.0 * 19 / 20, data().bodyHeat(), 0.31);
        PLAY.run("release breakthrough", "tick 25");

        PLAY.run("key meditate", "tick 1", "/mana set heat @s 50", "tick 20");
        assertTrue(data().isMeditating());
        // Meditation cools far faster: 50 falls to 25 in 20 ticks.
        assertEquals(25.0, data().bodyHeat(), 1e-6);
    }

    @Test
    void overheatingVentsBurnsAndCancelsTheCharge() {
        PLAY.run("/mana set capacity @s 500", "/mana fill @s", "hold breakthrough", "tick 10");
        assertTrue(data().isCharging());
        String out = PLAY.run("/mana set heat @s 100", "tick 1");
        assertTrue(out.contains("[actionbar] Your body overheats!"), out);
        assertFalse(data().isCharging());
        // Overheat at 100 vents to about 70, sets the player on fire and ends the charge without
        // ascending.
        assertEquals(70.0, data().bodyHeat(), 0.5);
        assertTrue(PLAYER.isOnFire());
        assertEquals(0, data().circle());
    }

    @Test
    void aFractureMendsOnlyWhileMeditatingAndCarriesItsIcon() {
        data().setFractureTicks(30);
        PLAY.run("tick 20");
        // Twenty ticks without meditation leave all 30 fracture ticks, and the effect icon stays.
        assertEquals(30, data().fractureTicks());
        assertTrue(PLAYER.hasEffect(ModRegistries.CORE_FRACTURE));

        // Forty meditating ticks exceed the 30 remaining, so the fracture ends and its effect is
        // removed.
        String out = PLAY.run("key meditate", "tick 40");
        assertTrue(data().isMeditating());
        assertFalse(data().isFractured());
        assertTrue(out.contains("[actionbar] Your core has mended."), out);
        assertFalse(PLAYER.hasEffect(ModRegistries.CORE_FRACTURE));
    }
}
