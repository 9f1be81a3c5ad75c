package com.solsaren.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solsaren.Play;
import com.solsaren.SolsaRen;
import com.solsaren.registry.AttachmentRegistries;

import java.util.Set;

import org.junit.jupiter.api.Test;

/** The job: a ready player holds the breakthrough key and ascends, with title and ascension. */
class BreakthroughJobTest {
    private static final Play PLAY = new Play();

    @Test
    void holdingBreakthroughAscendsWithTitle() {
        String out = PLAY.run("/mana set capacity @s 500", "/mana set mana @s 100000",
                "hold breakthrough", "tick 80", "release breakthrough", "tick 1");
        assertTrue(out.contains("[actionbar] Compressing your core"), out);
        assertTrue(out.contains("[subtitle] Awakened"), out);
        assertTrue(out.contains("[title] Circle I"), out);
        assertTrue(out.contains("[chat] You broke through to Circle I · Awakened!"), out);
        // The subtitle goes out first, so it is in place when the title shows.
        assertTrue(out.indexOf("[subtitle] Awakened") < out.indexOf("[title] Circle I"), out);
        var data = PLAY.host.player.getData(AttachmentRegistries.MANA_DATA);
        assertEquals(1, data.circle());
        assertFalse(data.isCharging());
        assertEquals(Set.of("reached"), PLAY.host.player.getAdvancements().getAwarded(SolsaRen.id("circle_1")));
        // The client hears of it too.
        assertEquals(1, PLAY.host.mc.player.getData(AttachmentRegistries.MANA_DATA).circle());
    }
}
