package com.solsaren.spell;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solsaren.Play;
import com.solsaren.client.anim.CastGestures;

import dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer;
import dev.kosmx.playerAnim.api.layered.ModifierLayer;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationFactory;

import org.junit.jupiter.api.Test;

/** A cast, seen from the client: its spell circle is drawn and the caster's cast clip plays. */
class CastCircleTest {
    private static final Play PLAY = new Play();

    private static int vertices() {
        return Integer.parseInt(PLAY.run("render").replace("vertices: ", ""));
    }

    @Test
    void aCastDrawsItsSpellCircleAndPlaysItsClip() {
        PLAY.run("/mana set circle @s 1", "/mana sigil give @s ember", "/mana fill @s", "tick 1");
        var layer = (ModifierLayer<?>) PlayerAnimationFactory.layers(PLAY.host.mc.player).get(CastGestures.LAYER_ID);
        int before = vertices();
        assertNull(layer.getAnimation());
        // The key is sent on the client's tick and the cast comes back on the next.
        PLAY.run("key cast", "tick 2");
        assertTrue(vertices() > before);
        assertInstanceOf(KeyframeAnimationPlayer.class, layer.getAnimation());
        assertTrue(layer.isActive());
    }
}
