package com.solsaren.spell;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solsaren.Play;
import com.solsaren.registry.AttachmentRegistries;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

/** Getting a spell, casting it with the cast key and seeing it land. */
class SpellCastTest {
    private static final Play PLAY = new Play();

    @Test
    void castHurtsTheMobSpendsManaAndStartsTheCooldown() {
        PLAY.run("/mana set circle @s 1", "/mana set mana @s 500", "/mana sigil give @s mana_bolt",
                "spawn minecraft:husk 0.5 64 5.5", "look 0 0", "tick 1");
        var player = PLAY.host.player;
        var data = player.getData(AttachmentRegistries.MANA_DATA);
        SpellBook book = player.getData(AttachmentRegistries.SPELL_BOOK);
        SpellRecipe bolt = book.selectedSpell();
        assertEquals(Sigil.MANA_BOLT, bolt.sigil());
        LivingEntity husk = player.serverLevel().getEntitiesOfClass(Husk.class, new AABB(-2, 60, 3, 3, 70, 8)).get(0);
        // Mana flows back each tick; an idle tick measures that flow.
        double idle = data.mana();
        PLAY.run("tick 1");
        double regen = data.mana() - idle;
        double before = data.mana();

        // The client sends the cast on its tick; the server handles it at the start of the next.
        PLAY.run("key cast", "tick 2");
        assertEquals(before + 2 * regen - 6.0, data.mana(), 1e-3, "mana bolt costs 6 at circle 1");
        assertEquals(9, book.cooldown(bolt.id()), "cooldown is the sigil's base, less the tick since");
        assertEquals(9, PLAY.host.mc.player.getData(AttachmentRegistries.SPELL_BOOK).cooldown(bolt.id()),
                "the client hears about the cooldown");
        assertEquals(20f, husk.getHealth(), "a beam lands after its wind-up, not at once");

        PLAY.run("tick 6");
        assertEquals(12f, husk.getHealth(), 1e-4, "8 damage at circle 1");

        // Pressed again while cooling down: refused, nothing spent.
        double after = data.mana();
        PLAY.run("key cast", "tick 8");
        assertEquals(after + 8 * regen, data.mana(), 1e-3);
        assertEquals(12f, husk.getHealth(), 1e-4);
    }
}
