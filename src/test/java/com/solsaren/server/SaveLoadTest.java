/*
 * Fills the cultivation, spell book and passives attachments by command, then snapshots them with
 * saveAttachments. It wipes all three with reset and forget commands and restores the snapshot
 * with loadAttachments. Counts taken before the save are compared, not fixed numbers, so the check
 * holds whatever the unlock commands grant.
 */
package com.solsaren.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solsaren.Play;
import com.solsaren.registry.AttachmentRegistries;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** A player's cultivation, book and passives are saved with the player and read back. */
class SaveLoadTest {
    private static final Play PLAY = new Play();

    @Test
    void theThreeAttachmentsSurviveASaveAndALoad() {
        PLAY.run("/mana set circle @s 3", "/mana cheat unlock @s", "/mana passive give @s all");
        ServerPlayer player = PLAY.host.player;
        int spells = player.getData(AttachmentRegistries.SPELL_BOOK).spellList().size();
        int passives = player.getData(AttachmentRegistries.PASSIVES).learned().size();
        // The snapshot must come before the wipe. The asserts after the wipe prove all three are
        // empty, so only the load can bring them back.
        CompoundTag saved = player.saveAttachments();

        PLAY.run("/mana reset @s", "/mana sigil forget @s", "/mana passive forget @s");
        assertEquals(0, player.getData(AttachmentRegistries.MANA_DATA).circle());
        assertEquals(0, player.getData(AttachmentRegistries.SPELL_BOOK).spellList().size());
        assertEquals(0, player.getData(AttachmentRegistries.PASSIVES).learned().size());
        player.loadAttachments(saved);

        assertEquals(3, player.getData(AttachmentRegistries.MANA_DATA).circle());
        assertEquals(spells, player.getData(AttachmentRegistries.SPELL_BOOK).spellList().size());
        assertEquals(passives, player.getData(AttachmentRegistries.PASSIVES).learned().size());
    }
}
