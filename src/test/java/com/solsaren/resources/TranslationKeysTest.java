/*
 * Gathers every translation key the code builds for its enumerable families, its own registry
 * entries and the keys named in its advancement and damage-type JSON. Each absent key goes into
 * one list. Raw keys are checked against the loaded Language. Built components are rendered and
 * checked for leftover key text, since a missing key prints as itself. The single assertion at the
 * end reports every gap at once instead of stopping at the first.
 */
package com.solsaren.resources;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solsaren.Play;
import com.solsaren.SolsaRen;
import com.solsaren.client.KeyDefaults;
import com.solsaren.client.ModKeyMappings;
import com.solsaren.config.ManaConfig;
import com.solsaren.core.CircleTier;
import com.solsaren.core.CompactNumber;
import com.solsaren.core.Refinement;
import com.solsaren.core.VesselTier;
import com.solsaren.passive.Passive;
import com.solsaren.spell.Element;
import com.solsaren.spell.Modifier;
import com.solsaren.spell.Rite;
import com.solsaren.spell.Sigil;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.common.TranslatableEnum;

import org.junit.jupiter.api.Test;

/** Every translation key the code builds for its enumerable families is in the language file. */
class TranslationKeysTest {
    /**
     * Never referenced below; it is held so the harness exists before the test body runs.
     */
    private static final Play PLAY = new Play();

    /**
     * An instance field, and JUnit makes a new instance per test method, so it starts empty for
     * each run.
     */
    private final List<String> missing = new ArrayList<>();

    private void key(String key) {
        // has asks the loaded translations directly without rendering anything.
        if (!Language.getInstance().has(key)) missing.add(key);
    }

    /** A component built from a missing key prints as that key. */
    private void text(Component component) {
        String text = component.getString();
        // A blank rendering is recorded too, so an entry that prints nothing is caught. The list
        // then holds the rendered text rather than the key.
        if (text.contains("mana_awakened.") || text.isBlank()) missing.add(text);
    }

    @Test
    void everyFamilyKeyIsInTheLanguageFile() throws Exception {
        // Inclusive bounds cover every tier from MORTAL through MAX_CIRCLE, each needing a title
        // key and a renderable label.
        for (int circle = CircleTier.MORTAL; circle <= CircleTier.MAX_CIRCLE; circle++) {
            key(CircleTier.titleKey(circle));
            text(CircleTier.label(circle));
        }
        Stream.of(CompactNumber.UNIT_KEYS).forEach(this::key);
        Stream.of(VesselTier.values()).forEach(tier -> key(tier.translationKey()));
        for (Refinement refinement : Refinement.VALUES) {
            text(refinement.displayName());
            text(refinement.description());
            // effectLines takes a scale; 1.0 is enough to render each line for the key check.
            refinement.effectLines(1.0).forEach(this::text);
        }
        Stream.of(Refinement.Kind.values()).forEach(kind -> text(kind.displayName()));
        for (Passive passive : Passive.VALUES) {
            text(passive.displayName());
            text(passive.description());
        }
        for (Sigil sigil : Sigil.VALUES) {
            text(sigil.displayName());
            text(sigil.description());
        }
        // Built by the altar screen from the enum names.
        Stream.of(Sigil.Kind.values()).forEach(kind -> key("mana_awakened.kind." + kind.name().toLowerCase(Locale.ROOT)));
        // Element keys are built from the lowercased constant name, so a renamed constant needs a
        // matching entry.
        Stream.of(Element.VALUES).forEach(element -> key("mana_awakened.element." + element.name().toLowerCase(Locale.ROOT)));
        for (Modifier modifier : Modifier.VALUES) {
            text(modifier.displayName());
            text(modifier.description());
        }
        for (Rite rite : Rite.VALUES) {
            text(rite.displayName());
            if (rite.hasChoice()) text(rite.choiceTitle());
            rite.choices().forEach(choice -> text(rite.choiceName(choice)));
        }
        // Each of these config enums is a TranslatableEnum. The five value arrays are flattened
        // into one stream and every constant's translated name is rendered.
        Stream.of(ManaConfig.HudStyle.values(), ManaConfig.HudAnchor.values(), ManaConfig.HudLook.values(),
                        ManaConfig.WorldFxLevel.values(), ManaConfig.ScrollModifier.values())
                .flatMap(Stream::of).map(TranslatableEnum::getTranslatedName).forEach(this::text);
        Stream.of(KeyDefaults.values()).forEach(key -> key(key.translationKey()));
        key(ModKeyMappings.CATEGORY);

        // Only entries in this mod's namespace are checked; items, blocks and entity types supply
        // their own description id.
        for (var item : BuiltInRegistries.ITEM) {
            if (BuiltInRegistries.ITEM.getKey(item).getNamespace().equals(SolsaRen.MOD_ID)) key(item.getDescriptionId());
        }
        for (var block : BuiltInRegistries.BLOCK) {
            if (BuiltInRegistries.BLOCK.getKey(block).getNamespace().equals(SolsaRen.MOD_ID)) key(block.getDescriptionId());
        }
        for (var type : BuiltInRegistries.ENTITY_TYPE) {
            if (BuiltInRegistries.ENTITY_TYPE.getKey(type).getNamespace().equals(SolsaRen.MOD_ID)) key(type.getDescriptionId());
        }
        for (var effect : BuiltInRegistries.MOB_EFFECT) {
            var id = BuiltInRegistries.MOB_EFFECT.getKey(effect);
            // Mob effect keys are built as effect.mana_awakened. plus the registry path instead of
            // being asked of the effect.
            if (id.getNamespace().equals(SolsaRen.MOD_ID)) key("effect.mana_awakened." + id.getPath());
        }
        key("itemGroup.mana_awakened");

        // Advancement titles and descriptions, and the damage types' death messages.
        for (String name : List.of("first_meditation", "circle_1", "circle_4", "circle_7", "circle_10", "dragon_veins",
                "ancient_dragon_god", "first_refinement", "heavenly_trial", "meditation_circle", "first_spell",
                "first_passive")) {
            // Advancement titles and descriptions name their keys in translate fields, so the keys
            // are read from the JSON rather than built.
            JsonObject display = json("/data/mana_awakened/advancement/" + name + ".json").getAsJsonObject("display");
            key(display.getAsJsonObject("title").get("translate").getAsString());
            key(display.getAsJsonObject("description").get("translate").getAsString());
        }
        for (String type : List.of("spell", "mana_backlash")) {
            // A death message key is death.attack. followed by the damage type's message_id field.
            key("death.attack." + json("/data/mana_awakened/damage_type/" + type + ".json").get("message_id").getAsString());
        }

        assertTrue(missing.isEmpty(), "missing: " + missing);
    }

    /**
     * Parses a classpath resource as a JSON object. A missing resource makes getResourceAsStream
     * return null, and the reader constructor then throws.
     */
    private static JsonObject json(String path) throws Exception {
        try (var in = new InputStreamReader(TranslationKeysTest.class.getResourceAsStream(path), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonObject();
        }
    }
}
