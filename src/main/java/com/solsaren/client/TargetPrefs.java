package com.solsaren.client;

import com.solsaren.SolsaRen;
import com.solsaren.network.SpellSelectPayload;
import com.solsaren.spell.Rite;
import com.solsaren.spell.RiteTargets;
import com.solsaren.spell.SpellBook;
import com.solsaren.spell.SpellRecipe;
import com.solsaren.spell.TargetColors;
import com.solsaren.spell.TargetLists;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;

import net.neoforged.fml.loading.FMLPaths;

import org.jetbrains.annotations.Nullable;

/**
 * The client side of target preferences: colours, favourites and recent targets, plus the
 * catalogue of targets the server sent.
 *
 * <p>The catalogue comes from the server. Colours and lists are the player's own and are
 * stored in the local config directory.</p>
 */
public final class TargetPrefs {

    private static final String FILE = "mana_awakened-target-colors.json";
    /** One file for favourites and recency both. */
    private static final String LISTS_FILE = "mana_awakened-quick-targets.json";

    // --- catalogue ------------------------------------------------------------------------------

    private static RiteTargets.Catalogue catalogue = new RiteTargets.Catalogue(List.of(), List.of(), List.of());
    /**
     * Only ever incremented. Readers compare it to a remembered value to spot a new catalogue.
     */
    private static int revision;

    /** Replaces the catalogue with the one the server sent. */
    public static void setCatalogue(RiteTargets.Catalogue received) {
        catalogue = received;
        revision++;
    }

    public static RiteTargets.Catalogue catalogue() {
        return catalogue;
    }

    /** Bumps whenever the catalogue changes, so the menu knows to rebuild its rows. */
    public static int revision() {
        return revision;
    }

    // --- colours --------------------------------------------------------------------------------

    /** Bumps whenever colours, favourites or recents change. */
    private static int prefsRevision;
    public static int prefsRevision() {
        return prefsRevision;
    }
    @Nullable private static Map<String, Integer> colors;

    public static Map<String, Integer> colors() {
        if (colors == null) {
            // Loaded on first use. A missing or unreadable file yields an empty map.
            colors = read(FILE, TargetColors::parse, new java.util.TreeMap<>());
        }
        return colors;
    }

    /** The colour a target renders in — chosen, or the built-in default for its place in these rows. */
    public static int color(String id, int index) {
        Integer chosen = colors().get(id);
        if (chosen != null) {
            return chosen;
        }
        // "Any ore" has a fixed default colour.
        return id.equals("mana_awakened:any_ore") ? TargetColors.ANY_ORE_DEFAULT : TargetColors.defaultColor(index);
    }

    public static boolean hasOwnColor(String id) {
        return colors().containsKey(id);
    }

    public static void setColor(String id, @Nullable Integer rgb) {
        // The revision moves before the save, so the in-memory change stands even if writing
        // fails.
        colors = TargetColors.with(colors(), id, rgb);
        prefsRevision++;
        write(FILE, TargetColors.write(colors));
    }

    // --- favourites and recency ------------------------------------------------------------------

    @Nullable private static TargetLists lists;

    public static TargetLists lists() {
        if (lists == null) {
            lists = read(LISTS_FILE, TargetLists::parse, TargetLists.empty());
        }
        return lists;
    }

    public static void toggleFavourite(Rite rite, String id) {
        // Flips the current state: a favourite is removed, anything else is added.
        TargetLists next = lists().withFavourite(rite, id, !lists().isFavourite(rite, id));
        // The same instance back means nothing changed, so there is no revision bump and no write.
        if (next != lists) {
            lists = next;
            prefsRevision++;
            write(LISTS_FILE, next.write());
        }
    }

    /** Records targets that were just applied as recent, and saves the lists. */
    public static void addRecent(Rite rite, List<String> ids) {
        TargetLists next = lists().withRecent(rite, ids);
        // As with favourites, an unchanged instance skips the bump and the save.
        if (next != lists) {
            lists = next;
            prefsRevision++;
            write(LISTS_FILE, next.write());
        }
    }

    // --- the cast request, carrying colours ------------------------------------------------------

    /**
     * What to send when the player casts — the chosen targets resolved against the player's colours.
     *
     * <p>Only for the <em>currently selected</em> spell, and only when its Rite chooses targets.</p>
     */
    public static SpellSelectPayload castRequest(SpellBook book) {
        SpellRecipe selected = book.selectedSpell();
        if (selected == null || !selected.sigil().rite().hasChoice()) {
            // When no spell is selected or its Rite has no choice, the request carries no targets.
            return new SpellSelectPayload(-1, true);
        }
        return new SpellSelectPayload(-1, true, selected.id(),
                TargetColors.resolve(selected.targets(), colors()));
    }

    // --- persistence -----------------------------------------------------------------------------

    /** Preference files live in the local config directory. */
    private static Path path(String name) {
        return FMLPaths.CONFIGDIR.get().resolve(name);
    }

    private static <T> T read(String name, java.util.function.Function<String, T> parser, T fallback) {
        java.nio.file.Path file = path(name);
        // A missing file quietly gives the fallback. Only read or parse failures are logged.
        if (!Files.isRegularFile(file)) {
            return fallback;
        }
        try {
            return parser.apply(Files.readString(file, StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException exception) {
            SolsaRen.LOGGER.warn("Could not read {}; using the defaults.", file, exception);
            return fallback;
        }
    }

    private static void write(String name, String text) {
        java.nio.file.Path file = path(name);
        try {
            // The text goes to a sibling .tmp file first, so a failed write leaves the previous
            // file in place.
            java.nio.file.Path temp = file.resolveSibling(name + ".tmp");
            Files.writeString(temp, text, StandardCharsets.UTF_8);
            // REPLACE_EXISTING lets the move overwrite the old file. Failures are only logged, and
            // memory keeps the new state.
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException | RuntimeException exception) {
            SolsaRen.LOGGER.warn("Could not save {}.", file, exception);
        }
    }
}
