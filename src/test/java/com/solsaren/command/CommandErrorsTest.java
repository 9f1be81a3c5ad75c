/*
 * Sends /mana lines through Play as the player and through the server's dispatcher as custom
 * command sources, checking only the printed prefixes and text. state() snapshots five ManaData
 * fields so a refused command can be shown to change nothing. runAs isolates one command's output
 * by slicing PLAY.all() from its length before the call.
 */
package com.solsaren.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solsaren.Play;
import com.solsaren.core.ManaData;
import com.solsaren.registry.AttachmentRegistries;

import net.minecraft.commands.CommandSourceStack;

import org.junit.jupiter.api.Test;

/** What /mana refuses: numbers out of range, missing players, the console and players without permission. */
class CommandErrorsTest {
    private static final Play PLAY = new Play();

    private static ManaData data() {
        return PLAY.host.player.getData(AttachmentRegistries.MANA_DATA);
    }

    private static String state() {
        // Circle, vessel tier, capacity, mana and heat joined into one string, so a single
        // equality compares them all.
        ManaData d = data();
        return d.circle() + " " + d.vesselTier() + " " + d.coreCapacity() + " " + d.mana() + " " + d.bodyHeat();
    }

    /** Runs a command line as the given source and returns what it printed. */
    private static String runAs(CommandSourceStack source, String command) {
        // All output so far is one growing string; its length marks where this command's text
        // begins.
        int before = PLAY.all().length();
        PLAY.host.server.getCommands().performPrefixedCommand(source, command);
        return PLAY.all().substring(before).strip();
    }

    @Test
    void numbersOutOfRangeAreRefusedAndChangeNothing() {
        // Reset plus a heat of 10 sets a known baseline for the snapshot.
        PLAY.run("/mana reset @s", "/mana set heat @s 10");
        String before = state();
        // Each line has one bad argument: a bound crossed, an extra argument or a word where a
        // number goes; any success line or "unexpected" error text would mean the command ran or
        // failed while running.
        for (String line : new String[] {"/mana set heat @s 101", "/mana set heat @s -1", "/mana set vessel @s 3",
                "/mana set circle @s 11", "/mana set circle @s 2 1.5", "/mana set capacity @s 0", "/mana set mana @s -1",
                "/mana cheat modifiers @s 100", "/mana set heat @s warm"}) {
            String out = PLAY.run(line);
            assertTrue(out.startsWith("[command error] ") && !out.contains("[command] ") && !out.contains("unexpected"),
                    line + " -> " + out);
        }
        assertEquals(before, state());
    }

    @Test
    void unknownPlayersAreNotFound() {
        assertEquals("[command error] No player was found", PLAY.run("/mana fill Nobody"));
        assertEquals("[command error] No player was found", PLAY.run("/mana info Nobody"));
        // The argument takes a single entity, so @a is rejected while parsing, however many
        // players are online.
        assertTrue(PLAY.run("/mana info @a").startsWith("[command error] Only one entity is allowed"));
        assertTrue(PLAY.run("/mana info Dev").contains("[command] — Cultivation of Dev —"));
    }

    @Test
    void consoleNeedsATargetAndPlayersNeedPermission() {
        // A source with no entity and permission level 4: it may run any subcommand but has no
        // player of its own to fall back on.
        CommandSourceStack console = new CommandSourceStack(null, PLAY.host.server.overworld(), PLAY.host.server, 4);
        assertEquals("[command error] A player is required to run this command here", runAs(console, "mana"));
        PLAY.run("/mana reset @s", "/mana set capacity @s 500");
        // With an explicit player name the console's fill works, and the player's mana reaches the
        // capacity set just before.
        assertEquals("[command] Filled the mana of 1 player(s).", runAs(console, "mana fill Dev"));
        assertEquals(500.0, data().mana());

        PLAY.run("/mana set mana @s 0");
        // The player's own source at permission level 0, like a player who is not an operator.
        CommandSourceStack guest = new CommandSourceStack(PLAY.host.player, PLAY.host.player.serverLevel(), PLAY.host.server, 0);
        // Bare "mana" stays open at level 0 and reports the player's own pool.
        assertTrue(runAs(guest, "mana").contains("[command] Mana: 0 / 500 (0%)"));
        for (String line : new String[] {"mana fill @s", "mana set mana @s 100", "mana info Dev", "mana cheat all @s",
                "mana refine give @s all", "mana sigil give @s all", "mana passive give @s all", "mana trial start @s",
                "mana reset @s", "mana heal @s"}) {
            // Restricted subcommands are hidden from level 0, so the dispatcher reports an unknown
            // command rather than a permission error.
            String out = runAs(guest, line);
            assertTrue(out.startsWith("[command error] Unknown or incomplete command"), line + " -> " + out);
        }
        // Mana and circle still at their earlier values show that none of the refused lines ran.
        assertEquals(0.0, data().mana());
        assertEquals(0, data().circle());
    }
}
