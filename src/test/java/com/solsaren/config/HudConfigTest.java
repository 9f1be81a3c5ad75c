/*
 * Sets client config values directly and posts a Reloading event on the loader's mod bus, then
 * reads the HUD output to see where the Circle line lands. The first test records that position
 * for every anchor and checks that the four corners line up in pairs, and that a server reload
 * leaves the client layout alone. The second test checks that every config enum resolves to real
 * text rather than its raw key.
 */
package com.solsaren.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solsaren.Play;

import java.util.EnumMap;
import java.util.Map;
import java.util.stream.Stream;

import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.TranslatableEnum;

import org.junit.jupiter.api.Test;

/** Client config the player edits: the HUD corner follows a reload, and every choice has a readable name. */
class HudConfigTest {
    private static final Play PLAY = new Play();

    private static void reload(ModConfig.Type type, net.neoforged.neoforge.common.ModConfigSpec spec) {
        // Only the type and spec are filled in; the server-reload step below relies on the type
        // alone to tell it apart from a client reload.
        PLAY.host.loader.getModBus().post(new ModConfigEvent.Reloading(new ModConfig(type, spec)));
    }

    /** Where the HUD draws its Circle line, as {x, y}. */
    private static int[] circleLine() {
        String line = PLAY.run("hud").lines().filter(l -> l.endsWith(": Circle 0 · Mortal")).findFirst().orElseThrow();
        // Takes the text before the first colon and splits it on the comma, so "12,30: Circle 0 ·
        // Mortal" gives {12, 30}.
        String[] xy = line.substring(0, line.indexOf(':')).split(",");
        return new int[] {Integer.parseInt(xy[0]), Integer.parseInt(xy[1])};
    }

    @Test
    void hudMovesToTheCornerChosenOnReload() {
        Map<ManaConfig.HudAnchor, int[]> at = new EnumMap<>(ManaConfig.HudAnchor.class);
        try {
            // Each anchor is set and then reloaded before its position is read, so every reading
            // reflects that anchor.
            for (ManaConfig.HudAnchor anchor : ManaConfig.HudAnchor.values()) {
                ManaConfig.CLIENT.hudAnchor.set(anchor);
                reload(ModConfig.Type.CLIENT, ManaConfig.CLIENT_SPEC);
                at.put(anchor, circleLine());
            }
            int[] topLeft = at.get(ManaConfig.HudAnchor.TOP_LEFT);
            int[] bottomRight = at.get(ManaConfig.HudAnchor.BOTTOM_RIGHT);
            // Bottom-right must lie right of and below top-left; top-right then shares its x with
            // bottom-right and its y with top-left, and bottom-left the reverse.
            assertTrue(bottomRight[0] > topLeft[0] && bottomRight[1] > topLeft[1]);
            assertEquals(bottomRight[0], at.get(ManaConfig.HudAnchor.TOP_RIGHT)[0]);
            assertEquals(topLeft[1], at.get(ManaConfig.HudAnchor.TOP_RIGHT)[1]);
            assertEquals(topLeft[0], at.get(ManaConfig.HudAnchor.BOTTOM_LEFT)[0]);
            assertEquals(bottomRight[1], at.get(ManaConfig.HudAnchor.BOTTOM_LEFT)[1]);

            // A reload of the server config leaves the client's layout alone.
            ManaConfig.CLIENT.hudAnchor.set(ManaConfig.HudAnchor.TOP_LEFT);
            // The anchor is now TOP_LEFT, but only the server config is reloaded, so the HUD must
            // keep the layout of the last client reload, whose x is expected to match TOP_RIGHT's.
            reload(ModConfig.Type.SERVER, ManaConfig.SERVER_SPEC);
            assertEquals(at.get(ManaConfig.HudAnchor.TOP_RIGHT)[0], circleLine()[0]);
        } finally {
            // Restores and reloads the top-left corner even if an assertion fails, so that the
            // shared PLAY starts the next test from that corner.
            ManaConfig.CLIENT.hudAnchor.set(ManaConfig.HudAnchor.TOP_LEFT);
            reload(ModConfig.Type.CLIENT, ManaConfig.CLIENT_SPEC);
        }
    }

    @Test
    void everyChoiceHasATranslatedName() {
        // A translation that cannot be found shows up as its key, which starts with
        // "mana_awakened.", so any value of these five enums without a name fails here.
        Stream.of(ManaConfig.HudStyle.values(), ManaConfig.HudAnchor.values(), ManaConfig.HudLook.values(),
                        ManaConfig.WorldFxLevel.values(), ManaConfig.ScrollModifier.values())
                .flatMap(Stream::of).map(TranslatableEnum.class::cast)
                .forEach(choice -> assertFalse(choice.getTranslatedName().getString().startsWith("mana_awakened."),
                        choice.toString()));
    }
}
