/*
 * Checks that a first meditation awards the first_meditation advancement's reached criterion and
 * posts one chat announcement. A later meditation repeats the sit message but neither re-awards
 * nor re-announces. A second test walks every milestone name. Each must be a loaded server
 * advancement whose JSON resource has a criterion named reached.
 */
package com.solsaren.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solsaren.Play;
import com.solsaren.SolsaRen;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** Milestones land on the player as advancement progress, announced in chat. */
class MilestoneTest {
    private static final Play PLAY = new Play();

    @Test
    void firstMeditationIsRecorded() {
        // The other test in this class never meditates, so the shared player still has nothing
        // awarded here.
        assertEquals(Set.of(), PLAY.host.player.getAdvancements().getAwarded(SolsaRen.id("first_meditation")));
        String out = PLAY.run("tick 2", "key meditate", "tick 2");
        assertTrue(out.contains("You sit down to meditate."), out);
        assertEquals(Set.of("reached"), PLAY.host.player.getAdvancements().getAwarded(SolsaRen.id("first_meditation")));
        // The game announces a new advancement in chat once.
        assertTrue(out.contains("[chat] Dev has made the advancement [Stillness]"), out);
        // Thirty ticks of sitting put the second press past the toggle cooldown, so the sit
        // message repeats. The absence of the word advancement shows the award and its
        // announcement happen once.
        String again = PLAY.run("key meditate", "tick 30", "key meditate", "tick 2");
        assertTrue(again.contains("You sit down to meditate.") && !again.contains("advancement"), again);
    }

    @Test
    void everyAwardedMilestoneHasAnAdvancementWithTheReachedCriterion() throws Exception {
        // The names the code passes to Milestones.award (Milestones, CultivationTicker, AltarService, PassiveScrollItem).
        for (String name : List.of("first_meditation", "circle_1", "circle_4", "circle_7", "circle_10", "dragon_veins",
                "ancient_dragon_god", "first_refinement", "heavenly_trial", "meditation_circle", "first_spell",
                "first_passive")) {
            // The advancement must be loaded by the server, not only present as a file.
            assertNotNull(PLAY.host.server.getAdvancements().get(SolsaRen.id(name)), name);
            String path = "/data/mana_awakened/advancement/" + name + ".json";
            // getResourceAsStream returns null for a missing file, so a name with no JSON resource
            // fails here with an exception.
            try (var in = new InputStreamReader(MilestoneTest.class.getResourceAsStream(path), StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(in).getAsJsonObject();
                assertTrue(json.getAsJsonObject("criteria").has("reached"), name);
            }
        }
    }
}
