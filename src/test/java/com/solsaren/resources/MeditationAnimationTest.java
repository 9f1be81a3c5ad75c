package com.solsaren.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solsaren.Play;
import com.solsaren.SolsaRen;

import java.util.ArrayList;
import java.util.List;

import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationFactory;

import org.junit.jupiter.api.Test;

/** The meditation layer plays the enter clip, loops the held pose, then plays the exit clip. */
class MeditationAnimationTest {
    private static final Play PLAY = new Play();

    private static String phase() throws ReflectiveOperationException {
        IAnimation layer = PlayerAnimationFactory.layers(PLAY.host.mc.player).get(SolsaRen.id("meditation"));
        var field = layer.getClass().getDeclaredField("phase");
        field.setAccessible(true);
        return String.valueOf(field.get(layer));
    }

    /** The distinct phases the layer passes through over the given ticks. */
    private static List<String> phasesOver(int ticks) throws ReflectiveOperationException {
        List<String> seen = new ArrayList<>();
        for (int i = 0; i < ticks; i++) {
            PLAY.run("tick 1");
            String phase = phase();
            if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(phase)) seen.add(phase);
        }
        return seen;
    }

    @Test
    void meditationGoesThroughItsPhases() throws ReflectiveOperationException {
        assertEquals(List.of("STANDING"), phasesOver(2));
        // The client layer sees the seat one tick after the key, once the server has synced it.
        PLAY.run("key meditate", "tick 1");
        assertEquals(List.of("ENTER", "LOOP"), phasesOver(100));
        PLAY.run("key meditate", "tick 1");
        assertEquals(List.of("EXIT", "STANDING"), phasesOver(40));
    }
}
