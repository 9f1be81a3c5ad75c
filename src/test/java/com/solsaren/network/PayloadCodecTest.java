/*
 * Encodes each network payload into a fresh buffer, decodes it back and compares, so a codec that
 * reads fields in a different order than it writes them, or leaves bytes behind, fails. Payloads
 * are mostly compared whole through equals; payloads carrying an int array or a chat Component are
 * checked field by field instead. Snapshot payloads are built from real player attachments set up
 * through the Play harness. The last test pushes lists past each writer's cap and hand-writes
 * invalid buffers to check that the decoders throw.
 */
package com.solsaren.network;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.solsaren.Play;
import com.solsaren.passive.Passive;
import com.solsaren.passive.PassiveData;
import com.solsaren.registry.AttachmentRegistries;
import com.solsaren.spell.Modifier;
import com.solsaren.spell.RiteTargets;
import com.solsaren.spell.Sigil;
import com.solsaren.spell.SpellBook;
import com.solsaren.spell.SpellRecipe;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;

import org.junit.jupiter.api.Test;

/** Every payload's STREAM_CODEC gives back what it was given, and the decoders' bounds hold. */
class PayloadCodecTest {
    private static final Play PLAY = new Play(); // a player's data for the snapshot payloads

    /**
     * Wraps a growable unpooled Netty buffer, so encoders can write any length without sizing it
     * first.
     */
    private static RegistryFriendlyByteBuf buf() {
        return new RegistryFriendlyByteBuf(Unpooled.buffer());
    }

    /**
     * Accepts codecs of any buffer type through the wildcard and casts to the registry-aware
     * buffer, so one helper serves every payload.
     */
    @SuppressWarnings("unchecked")
    private static <T> T trip(StreamCodec<?, T> codec, T payload) {
        StreamCodec<RegistryFriendlyByteBuf, T> c = (StreamCodec<RegistryFriendlyByteBuf, T>) codec;
        RegistryFriendlyByteBuf buf = buf();
        c.encode(buf, payload);
        T back = c.decode(buf);
        // A decoder that stops early could still return a plausible payload, so the leftover byte
        // count is checked as well as the value.
        assertEquals(0, buf.readableBytes(), payload.getClass().getSimpleName() + " left bytes unread");
        return back;
    }

    /**
     * Relies on the payload's equals, so it is used only where fields compare by value.
     */
    private static <T> void same(StreamCodec<?, T> codec, T payload) {
        assertEquals(payload, trip(codec, payload));
    }

    @Test
    void plainPayloadsRoundTrip() {
        // Mixed-sign coordinates check that the position survives with its negative parts.
        BlockPos pos = new BlockPos(-123, -40, 4567);
        same(AltarRequestPayload.STREAM_CODEC, new AltarRequestPayload(42));
        // Values near Long.MIN_VALUE, together with -1, would expose a codec that narrows or drops
        // the sign of a number.
        same(AltarTrialPayload.STREAM_CODEC, new AltarTrialPayload(3, Long.MIN_VALUE + 7, -1));
        same(BreakthroughChargePayload.STREAM_CODEC, new BreakthroughChargePayload(true));
        same(CircleRevealPayload.STREAM_CODEC, new CircleRevealPayload(pos, 7));
        same(CondenserSettingsPayload.STREAM_CODEC, new CondenserSettingsPayload(pos, 5, 9, true, false));
        same(CondenserStatePayload.STREAM_CODEC, new CondenserStatePayload(pos, 5, 9, false, -300, true, 12, 16));
        same(FieldTargetsPayload.STREAM_CODEC, new FieldTargetsPayload(-1, List.of("#c:ores/iron", "minecraft:gold_ore")));
        same(SpellTargetsPayload.STREAM_CODEC, new SpellTargetsPayload(8, List.of("noon")));
        same(ManaSpentPayload.STREAM_CODEC, new ManaSpentPayload(12.75, ManaSpentPayload.EXTERNAL, true));
        same(RiteTargetsPayload.STREAM_CODEC, new RiteTargetsPayload(List.of("#c:ores/iron"), List.of(),
                List.of("minecraft:overworld", "minecraft:the_end")));
        same(SelectPassivePayload.STREAM_CODEC, new SelectPassivePayload(3, -1, SelectPassivePayload.SECOND));
        same(SpellEditPayload.STREAM_CODEC, new SpellEditPayload(2, -1, 5, -7, "Fire bolt"));
        same(SpellFxPayload.STREAM_CODEC, new SpellFxPayload(SpellFxPayload.BOLT, SpellFxPayload.FLAG_DOME | SpellFxPayload.FLAG_SKY,
                0xFF336699, 0x80FFFFFF, 1.5f, 3.25f, 40, 7, -99, 1.5, 64, -2.25, 9, 70.5, 3, SpellFxPayload.NO_TARGET));
        same(SpellCircleFxPayload.STREAM_CODEC, new SpellCircleFxPayload(4, SpellCircleFxPayload.MODE_SELF, 17, 0xFFB48CFF,
                48, 1.8f, 2, true, 0.5, 63.0, -8.5, -5L, 3, 2, 0, 2, 6, 4, 1, 4.5f, 6));
        same(SyncAuraPayload.STREAM_CODEC, new SyncAuraPayload(17, 4, 2, true, false, true, 30, 200, 5, 60));
        same(ToggleMeditationPayload.STREAM_CODEC, new ToggleMeditationPayload(false, true));

        // Compared with assertArrayEquals because array equals compares identity, not contents;
        // the -1 entry must come back as well.
        AltarSolvePayload solve = trip(AltarSolvePayload.STREAM_CODEC, new AltarSolvePayload(5, new int[] {-1, 0, 8, 3}));
        assertEquals(5, solve.sigil());
        assertArrayEquals(new int[] {-1, 0, 8, 3}, solve.arrangement());

        FieldTargetsResultPayload result = trip(FieldTargetsResultPayload.STREAM_CODEC,
                new FieldTargetsResultPayload(-1, false, Component.literal("nope"), List.of("noon")));
        // Packing the four decoded fields into one list gives a single assertion; the message is
        // compared as text through getString.
        assertEquals(List.of(-1, false, "nope", List.of("noon")),
                List.of(result.spell(), result.applied(), result.message().getString(), result.added()));
    }

    @Test
    void snapshotsRoundTrip() {
        var player = PLAY.host.player;
        // Circle 3, heat 12.5 and unlocked content give the snapshots non-default values to carry.
        PLAY.run("/mana set circle @s 3", "/mana set heat @s 12.5", "/mana cheat unlock @s");
        SyncManaPayload mana = SyncManaPayload.of(player.getData(AttachmentRegistries.MANA_DATA));
        same(SyncManaPayload.STREAM_CODEC, mana);

        PassiveData passives = player.getData(AttachmentRegistries.PASSIVES);
        // The first learned passive is made the chosen one of its own circle, so the passives
        // snapshot carries a pick as well as the learned set.
        Passive first = passives.learned().iterator().next();
        passives.choose(first.circle(), first);
        same(SyncPassivesPayload.STREAM_CODEC, SyncPassivesPayload.of(passives));

        // A standalone book with two spells, a modifier level, destruction, a target list, a
        // selection and a cooldown gives the spells snapshot varied data.
        SpellBook book = new SpellBook();
        book.unlock(Sigil.MANA_BOLT);
        book.unlock(Sigil.ORE_SENSE);
        book.spellList().get(0).setLevel(Modifier.POWER, 12);
        book.spellList().get(0).setDestruction(true);
        book.spellList().get(1).setTargets(List.of("#c:ores/iron", "minecraft:coal_ore"));
        book.select(book.spellList().get(1).id());
        book.setCooldown(book.spellList().get(0).id(), 33);
        SyncSpellsPayload back = trip(SyncSpellsPayload.STREAM_CODEC, SyncSpellsPayload.of(book));
        SpellBook copy = new SpellBook();
        back.applyTo(copy);
        // Applying the decoded snapshot to an empty book must give the same written form and the
        // same cooldowns as the source book.
        assertEquals(book.write(), copy.write());
        assertEquals(book.cooldowns(), copy.cooldowns());

        // Selecting an id that no spell has, here -5, must arrive as NO_SELECTION on the receiving
        // book.
        book.select(-5);
        SpellBook none = new SpellBook();
        trip(SyncSpellsPayload.STREAM_CODEC, SyncSpellsPayload.of(book)).applyTo(none);
        assertEquals(SpellBook.NO_SELECTION, none.selected());
    }

    @Test
    void oversizedListsAreCutByTheWriterAndRefusedByTheReader() {
        // Twelve colours go in; the trip keeps MAX_COLORS of them and stores each in 24 bits, so
        // the first loses its top byte.
        SpellSelectPayload select = trip(SpellSelectPayload.STREAM_CODEC,
                new SpellSelectPayload(-1, true, 4, new int[] {0xFF336699, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11}));
        assertEquals(-1, select.spell());
        assertEquals(4, select.colorSpell());
        assertEquals(SpellSelectPayload.MAX_COLORS, select.colors().length);
        assertEquals(0x336699, select.colors()[0], "colours keep 24 bits");

        List<String> many = new ArrayList<>(Collections.nCopies(20, "minecraft:stone"));
        // Twenty identical entries go in; the targets list comes back at MAX_READ, and the result
        // payload's added list comes back with 11.
        assertEquals(SpellTargetsPayload.MAX_READ, trip(SpellTargetsPayload.STREAM_CODEC, new SpellTargetsPayload(1, many)).targets().size());
        assertEquals(11, trip(FieldTargetsResultPayload.STREAM_CODEC,
                new FieldTargetsResultPayload(1, true, Component.empty(), many)).added().size());
        // Ten entries over RiteTargets.MAX_ENTRIES are cut to the limit on the ores list.
        List<String> huge = new ArrayList<>(Collections.nCopies(RiteTargets.MAX_ENTRIES + 10, "c:x"));
        assertEquals(RiteTargets.MAX_ENTRIES, trip(RiteTargetsPayload.STREAM_CODEC,
                new RiteTargetsPayload(huge, List.of(), List.of())).ores().size());

        SpellBook book = new SpellBook();
        // Cooldowns on ids 1 to 30 are written and 24 survive the trip.
        for (int i = 0; i < 30; i++) book.setCooldown(i + 1, 50);
        assertEquals(24, trip(SyncSpellsPayload.STREAM_CODEC, SyncSpellsPayload.of(book)).cooldowns().size());

        // Hand-writes spell 1, a true flag, colour spell 0, then a colour count one above
        // MAX_COLORS; the buffer ends there, so the expected IllegalArgumentException has to come
        // from the count check.
        RegistryFriendlyByteBuf forged = buf();
        forged.writeVarInt(1);
        forged.writeBoolean(true);
        forged.writeVarInt(0);
        forged.writeVarInt(SpellSelectPayload.MAX_COLORS + 1);
        assertThrows(IllegalArgumentException.class, () -> SpellSelectPayload.STREAM_CODEC.decode(forged));
        // A list length of -3 after spell id 1 must be refused the same way.
        RegistryFriendlyByteBuf targets = buf();
        targets.writeVarInt(1);
        targets.writeVarInt(-3);
        assertThrows(IllegalArgumentException.class, () -> SpellTargetsPayload.STREAM_CODEC.decode(targets));
    }
}
