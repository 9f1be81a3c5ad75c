/*
 * Opens the spell wheel with Play's key input and reads its drawn text, then uses cheat commands
 * to give the player spells and clicks the second slot at a point computed with the wheel's
 * layout. The pick is checked on the server's SpellBook and in the HUD text, and the last step
 * shows that pressing N inside an open wheel closes it.
 */
package com.solsaren.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solsaren.Play;
import com.solsaren.client.screen.SpellWheelScreen;
import com.solsaren.registry.AttachmentRegistries;
import com.solsaren.spell.SpellBook;
import com.solsaren.spell.SpellRecipe;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The spell-wheel key opens the wheel; a click on a slot selects that spell on the server. */
class SpellWheelTest {
    private static final Play PLAY = new Play();

    @Test
    void wheelSaysEmptyThenClickingASlotSelectsOnTheServer() {
        String empty = PLAY.run("key spell_wheel", "tick 1", "screen");
        assertInstanceOf(SpellWheelScreen.class, PLAY.host.mc.screen);
        assertTrue(empty.contains(": No spell selected."), empty);
        PLAY.run("press 256");
        assertNull(PLAY.host.mc.screen);

        // Unlock gives every sigil and spells builds spells from them; the tick syncs them to the
        // client, whose book is read next.
        PLAY.run("/mana cheat unlock @s", "/mana cheat spells @s", "tick 1");
        List<SpellRecipe> spells = PLAY.host.mc.player.getData(AttachmentRegistries.SPELL_BOOK).spellList();
        // The click below aims at slot index 1, so at least two spells are needed.
        assertTrue(spells.size() >= 2, "cheat made " + spells.size() + " spells");
        SpellBook server = PLAY.host.player.getData(AttachmentRegistries.SPELL_BOOK);
        SpellRecipe target = spells.get(1);
        // Checking that slot 1 is not already selected means the later equality can only come from
        // the click.
        assertNotEquals(target.id(), server.selected());

        PLAY.run("key spell_wheel", "tick 1", "screen");
        assertInstanceOf(SpellWheelScreen.class, PLAY.host.mc.screen);
        // Slot i sits 80 px from the panel's centre, first at the top, clockwise.
        int cx = PLAY.host.mc.getWindow().getGuiScaledWidth() / 2;
        int cy = PLAY.host.mc.getWindow().getGuiScaledHeight() / 2;
        // Slot 1 sits one step of 2π/n clockwise from the top (-π/2); with 4 spells the angle is
        // 0, so the click lands 80 px right of centre.
        double angle = 2 * Math.PI / spells.size() - Math.PI / 2;
        // Screen y grows downward, so a positive sine moves the click down and the steps run
        // clockwise.
        long x = cx + Math.round(80 * Math.cos(angle));
        long y = cy + Math.round(80 * Math.sin(angle));
        PLAY.run("click " + x + " " + y, "tick 1");

        assertNull(PLAY.host.mc.screen, "a pick closes the wheel");
        assertEquals(target.id(), server.selected());
        // The HUD is read after the pick to show the selection reached the slot that names the
        // spell.
        assertTrue(PLAY.run("hud").contains(": " + target.name()), "the HUD's slot names the pick");

        // The wheel key pressed inside the wheel closes it again.
        PLAY.run("key spell_wheel", "tick 1");
        assertInstanceOf(SpellWheelScreen.class, PLAY.host.mc.screen);
        PLAY.run("press " + org.lwjgl.glfw.GLFW.GLFW_KEY_N);
        assertNull(PLAY.host.mc.screen);
    }
}
