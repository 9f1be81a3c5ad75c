/*
 * Drives the quick-target key and the modifier-held scroll wheel through Play, reading action-bar
 * text for each refusal in turn: no spell, a spell with no targets, then a menu for Seer Sight.
 * Spells are unlocked straight on the server SpellBook and pushed to the client with
 * ModNetwork.syncSpells. Favourites are toggled through TargetPrefs; the wheel then steps through
 * them on the client, and the server target changes only after the debounce has passed and ticks
 * have run.
 */
package com.solsaren.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solsaren.Play;
import com.solsaren.client.screen.QuickTargetScreen;
import com.solsaren.network.ModNetwork;
import com.solsaren.registry.AttachmentRegistries;
import com.solsaren.spell.Rite;
import com.solsaren.spell.Sigil;
import com.solsaren.spell.SpellBook;
import com.solsaren.spell.SpellRecipe;

import java.nio.file.Files;
import java.util.List;

import com.mojang.blaze3d.platform.InputConstants;
import org.lwjgl.glfw.GLFW;
import org.junit.jupiter.api.Test;

/** The quick-target key's refusals, and the shift-held wheel stepping through starred targets. */
class QuickTargetsTest {
    static {
        // Static initializers run in textual order, so this property is set before PLAY is
        // constructed below.
        try {
            // Favourites are saved to the config directory: keep them out of the project.
            System.setProperty("standin.configDir", Files.createTempDirectory("quick-targets").toString());
        } catch (java.io.IOException e) {
            // A static initializer cannot throw a checked exception, so the IOException is
            // wrapped.
            throw new IllegalStateException(e);
        }
    }

    private static final Play PLAY = new Play();

    @Test
    void menuRefusesThenOpensAndTheWheelStepsStarredTargets() throws InterruptedException {
        assertTrue(PLAY.run("key quick_targets", "tick 1").contains("[actionbar] No spell selected."));

        // Learning a sigil makes its spell; the first one made is selected.
        SpellBook server = PLAY.host.player.getData(AttachmentRegistries.SPELL_BOOK);
        // Both unlocks happen on the server book directly, which is why the spells are synced to
        // the client by hand afterwards.
        server.unlock(Sigil.VALUES[0]);
        server.unlock(Sigil.SEER_SIGHT);
        SpellRecipe bolt = server.spellList().get(0);
        SpellRecipe seer = server.spellList().get(1);
        ModNetwork.syncSpells(PLAY.host.player, server);
        PLAY.run("tick 1");
        SpellBook client = PLAY.host.mc.player.getData(AttachmentRegistries.SPELL_BOOK);
        assertEquals(bolt.id(), client.selected());
        // The first spell made is selected, and its rite offers nothing to cycle, so the key
        // refuses again instead of opening a menu.
        assertTrue(PLAY.run("key quick_targets", "tick 1")
                .contains("[actionbar] The selected spell has no targets to cycle."));

        // Two ticks let the selection request reach the server before server.selected() is read.
        PLAY.run("key next_spell", "tick 2");
        assertEquals(seer.id(), server.selected());
        PLAY.run("key quick_targets", "tick 1");
        assertInstanceOf(QuickTargetScreen.class, PLAY.host.mc.screen);
        PLAY.run("press 256");

        Rite rite = Rite.SEER_SIGHT;
        String start = seer.target();
        // Leaving the current target out keeps it unstarred once the two others are starred.
        List<String> others = rite.choices().stream().filter(c -> !c.equals(start)).toList();
        // The shift key is simulated through InputConstants.HELD; the finally block releases it so
        // the last scroll runs without the modifier.
        InputConstants.HELD.add(GLFW.GLFW_KEY_LEFT_SHIFT);
        try {
            assertTrue(PLAY.run("scroll 0 0 -1").startsWith("[actionbar] No starred targets."));
            TargetPrefs.toggleFavourite(rite, others.get(0));
            TargetPrefs.toggleFavourite(rite, others.get(1));
            // An unstarred current target steps to the first star going down, then wraps.
            String steps = PLAY.run("scroll 0 0 -1", "scroll 0 0 -1", "scroll 0 0 -1", "tick 1");
            // Three notches down from the unstarred start: the first star (1/2), the second (2/2),
            // then a wrap back to the first, so the resting target is others.get(0).
            assertTrue(steps.contains("(1/2)") && steps.contains("(2/2)"), steps);
            assertEquals(start, server.get(seer.id()).target(), "nothing is sent while the wheel moves");
            // The debounce is measured in wall-clock milliseconds, not ticks, so the test sleeps
            // past it before ticking the send through.
            Thread.sleep(QuickTargets.DEBOUNCE_MS + 50);
            PLAY.run("tick 2");
            assertEquals(others.get(0), server.get(seer.id()).target(), "the resting target is applied once");
        } finally {
            InputConstants.HELD.remove(GLFW.GLFW_KEY_LEFT_SHIFT);
        }
        // Without the modifier the wheel is left to the game.
        assertTrue(PLAY.run("scroll 0 0 -1").isEmpty());
    }
}
