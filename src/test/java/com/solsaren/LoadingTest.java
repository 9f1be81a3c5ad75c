/*
 * Checks what mod loading registered, by booting the example host once and then reading the game's
 * registries, the player's network connection, the server's command tree, the config specs, the
 * key mappings and the HUD layers drawn in one frame. The helper ours narrows a registry to the
 * entries in the mod's namespace and returns their paths. Most assertions compare exact sets, so
 * an added or removed entry fails them. The command check uses containsAll, so extra subcommands
 * still pass. The tests share one running game and only read it, except that the layer test adds a
 * listener to the global event bus.
 */
package com.solsaren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solsaren.config.ManaConfig;
import com.solsaren.network.*;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import com.mojang.brigadier.tree.CommandNode;
import net.minecraft.client.KeyMapping;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import org.junit.jupiter.api.Test;

/** What loading the mod through the stand-in loader registers. */
class LoadingTest {
    /**
     * Static, so the host boots once when the class loads and all three tests read the same
     * running game.
     */
    private static final Play PLAY = new Play();

    /**
     * Walks every registry entry, keeps the keys whose namespace is the mod's and returns their
     * paths, so an entry with path rune_plate yields "rune_plate"; Set equality ignores the
     * TreeSet's order.
     */
    private static <T> Set<String> ours(Registry<T> registry) {
        return StreamSupport.stream(registry.spliterator(), false).map(registry::getKey)
                .filter(id -> id.getNamespace().equals(SolsaRen.MOD_ID))
                .map(ResourceLocation::getPath).collect(Collectors.toCollection(TreeSet::new));
    }

    @Test
    void registriesHoldTheModsEntries() {
        // The same four paths are expected among the item paths below, so each block must have an
        // item of the same path.
        assertEquals(Set.of("inscription_altar", "rune_plate", "meditation_core", "mana_condenser"),
                ours(BuiltInRegistries.BLOCK));
        assertEquals(Set.of("primordial_dragon_heart", "warden_meridian", "abyssal_eye", "passive_scroll", "codex",
                "inscription_altar", "rune_plate", "meditation_core", "mana_condenser"), ours(BuiltInRegistries.ITEM));
        assertEquals(Set.of("core_fracture", "hemorrhage"), ours(BuiltInRegistries.MOB_EFFECT));
        assertEquals(Set.of("floating_dragon_heart"), ours(BuiltInRegistries.ENTITY_TYPE));
        assertEquals(Set.of("mana_condenser"), ours(BuiltInRegistries.BLOCK_ENTITY_TYPE));
        assertEquals(Set.of("passive"), ours(BuiltInRegistries.DATA_COMPONENT_TYPE));
        assertEquals(Set.of("main"), ours(BuiltInRegistries.CREATIVE_MODE_TAB));
        // Attachment types sit in a NeoForge registry rather than a built-in one; ours accepts any
        // Registry.
        assertEquals(Set.of("mana_data", "spell_book", "passives"), ours(NeoForgeRegistries.ATTACHMENT_TYPES));
    }

    @Test
    void everyPayloadHasAChannel() {
        List<CustomPacketPayload.Type<?>> types = List.of(SyncManaPayload.TYPE, ToggleMeditationPayload.TYPE,
                BreakthroughChargePayload.TYPE, SyncSpellsPayload.TYPE, SpellSelectPayload.TYPE, SpellEditPayload.TYPE,
                AltarRequestPayload.TYPE, AltarSolvePayload.TYPE, AltarTrialPayload.TYPE, SpellCircleFxPayload.TYPE,
                SpellFxPayload.TYPE, SyncPassivesPayload.TYPE, SelectPassivePayload.TYPE, CondenserSettingsPayload.TYPE,
                CondenserStatePayload.TYPE, CircleRevealPayload.TYPE, SyncAuraPayload.TYPE, ManaSpentPayload.TYPE,
                RiteTargetsPayload.TYPE, SpellTargetsPayload.TYPE, FieldTargetsPayload.TYPE, FieldTargetsResultPayload.TYPE);
        // Twenty-two distinct types guards against the list naming one payload twice, which would
        // leave another unchecked while the list still looked complete.
        assertEquals(22, types.stream().distinct().count());
        // The type's id is the failure message, so a missing channel is named in the report.
        types.forEach(type -> assertTrue(PLAY.host.player.connection.hasChannel(type), type.id().toString()));
    }

    @Test
    void commandsConfigsKeysAndLayers() {
        // orElseThrow fails the test outright when no root command is named mana.
        CommandNode<?> mana = PLAY.host.server.getCommands().getDispatcher().getRoot().getChildren().stream()
                .filter(node -> node.getName().equals("mana")).findFirst().orElseThrow();
        Set<String> subcommands = mana.getChildren().stream().map(CommandNode::getName).collect(Collectors.toSet());
        // The found names are the failure message, so a missing subcommand shows against what is
        // there.
        assertTrue(subcommands.containsAll(Set.of("info", "set", "fill", "heal", "reset", "refine", "trial",
                "sigil", "cheat", "passive")), subcommands.toString());

        assertTrue(ManaConfig.SERVER_SPEC.isLoaded() && ManaConfig.CLIENT_SPEC.isLoaded());

        assertEquals(8, KeyMapping.ALL.keySet().stream().filter(name -> name.startsWith("key.mana_awakened.")).count());

        Set<String> layers = new TreeSet<>();
        // The listener records the path of each mod-namespace layer whose Pre event fires, and it
        // stays registered after the test.
        NeoForge.EVENT_BUS.addListener((RenderGuiLayerEvent.Pre event) -> {
            if (event.getName().getNamespace().equals(SolsaRen.MOD_ID)) layers.add(event.getName().getPath());
        });
        // One HUD render fires the layer events that fill the set.
        PLAY.host.mc.renderHud();
        assertEquals(Set.of("mana_readout", "mana_core", "tempered_health", "innate_armor", "selected_spell"), layers);
    }
}
