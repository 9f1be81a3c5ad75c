package com.solsaren.client.screen;

import com.solsaren.client.TargetPrefs;
import com.solsaren.registry.AttachmentRegistries;
import com.solsaren.spell.Rite;
import com.solsaren.spell.RiteTargets;
import com.solsaren.spell.SpellRecipe;
import com.solsaren.spell.TargetColors;
import com.solsaren.spell.TargetLists;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * The target picker of the magic screen: the selected-target chips, the
 * searchable list with namespace tabs, and the colour popup.
 *
 * <p>It draws on several surfaces:<ul>
 *   <li><b>quick menu</b> — search, the selected chips, Recent, Favourites,
 *       tabs, a paged list and a footer.</li>
 *   <li><b>overlay</b> — a panel with heading, search, tabs, chips and the
 *       list.</li>
 *   <li><b>colour popup</b> — swatches and a hex entry for one target.</li>
 *   <li><b>fixed</b> — inline buttons wrapping across the panel, for
 *       {@code FIXED} rites.</li>
 * </ul>
 */
final class TargetPicker {

    /** Sends a new target list for a spell. */
    interface Sender {
        void send(SpellRecipe spell, List<String> targets);
    }

    private final MagicScreen screen;
    private final Sender sender;
    /** Quick mode: stars are shown, min/max are not checked and the search starts unfocused. */
    private final boolean quick;

    private final Font font;

    /** Target search box. */
    private final EditBox searchBox;
    /** The colour popup's hex entry. */
    private final EditBox hexBox;
    /**
     * The array order sets who wins when routing clicks and keys: the search box is tried before
     * the hex box, and the first visible match takes the event.
     */
    private final EditBox[] boxes;

    private boolean open;
    /**
     * Stays -1 until open() is called. isOpenFor() also checks open, so the value alone does not
     * decide anything.
     */
    private int spellId = -1;

    /** Cached tooltips and labels plus the language they were built for. */
    @Nullable private Language textsLanguage;
    private List<Component> removeTip = List.of();
    private List<Component> starOnTip = List.of();
    private List<Component> starOffTip = List.of();
    /** Swatch hex tooltips, parallel to {@link TargetColors#PALETTE}. */
    private final List<List<Component>> swatchTips = new ArrayList<>();
    /** Swatch click handlers built once, parallel to {@link TargetColors#PALETTE}. */
    private final List<Runnable> swatchPicks = new ArrayList<>();

    // --- object cache: everything below is built when its inputs change ----

    /** Localized labels, refitted only when the room they get changes. */
    private final Fit allLabel = new Fit("");
    private final Fit noneLabel = new Fit("");
    private final Fit doneLabel = new Fit("");
    private final Fit recentLabel = new Fit("");
    private final Fit favouritesLabel = new Fit("");
    private final Fit hexLabel = new Fit("");
    private final Fit resetLabel = new Fit("");

    /** The rite, revision and language the entry list was built for. */
    @Nullable private Rite entriesRite;
    private int entriesRevision = -1;
    @Nullable private Language entriesLanguage;
    private final List<Entry> entries = new ArrayList<>();
    private final List<Tab> tabs = new ArrayList<>();
    private String tab = "";
    private int tabScroll;

    /** The entries matching the current tab and search, rebuilt only when marked dirty. */
    private final List<Entry> filtered = new ArrayList<>();
    private boolean filterDirty = true;
    private int scroll;

    private final Fit heading = new Fit("");

    /** The chip row for the spell's current target list, rebuilt on change only. */
    @Nullable private List<String> chipsOf;
    @Nullable private Rite chipsRite;
    private int chipsCatalogue = -1;
    @Nullable private Language chipsLanguage;
    private final List<Chip> chips = new ArrayList<>();

    /** The saved-list rows, rebuilt only when a list or the catalogue changed. */
    @Nullable private Rite rowsRite;
    private int rowsPrefs = -1;
    private int rowsCatalogue = -1;
    @Nullable private Language rowsLanguage;
    private final List<Entry> recent = new ArrayList<>();
    private final List<Entry> favourites = new ArrayList<>();

    /** Count strings keyed by their inputs — they change only when a target does. */
    private final Count counter = new Count("/");
    private final Count shown = new Count(" / ");
    private final Count page = new Count("/");

    /** The last refusal notice, shown until it expires. */
    private boolean noticeSet;
    private int noticeUntil;
    private final Fit notice = new Fit("");
    private List<Component> noticeTip = List.of();

    /** The target the colour popup is editing, or null when it is shut. */
    @Nullable private String colorTarget;
    private int colorIndex;
    private final Fit colorTitle = new Fit("");

    /** Callbacks cached so a frame allocates none. */
    private final Runnable close = this::close;
    private final Runnable closeColor = () -> colorTarget = null;
    private final Runnable resetColor = this::resetColor;
    /**
     * These move scroll positions with no bounds check. renderTabs() and renderList() clamp them
     * on the next frame, so a value below zero or past the end lasts only until then.
     */
    private final Runnable tabLeft = () -> tabScroll--;
    private final Runnable tabRight = () -> tabScroll++;
    /**
     * Starts at 1 and renderList() never sets it below 1. The page lambdas and the page arithmetic
     * in renderQuick() can therefore divide by it without a zero check.
     */
    private int rows = 1;
    /**
     * Reads rows when the button is clicked, not when the lambda was made. It pages by however
     * many rows the last renderList() showed.
     */
    private final Runnable pageUp = () -> scroll -= rows;
    private final Runnable pageDown = () -> scroll += rows;

    TargetPicker(MagicScreen screen, Sender sender, boolean quick) {
        this.screen = screen;
        this.sender = sender;
        this.quick = quick;
        this.font = Minecraft.getInstance().font;
        searchBox = new EditBox(font, 0, 0, 150, 12, Component.translatable("mana_awakened.target.search"));
        searchBox.setMaxLength(64);
        searchBox.setHint(Component.translatable("mana_awakened.target.search").withStyle(ChatFormatting.DARK_GRAY));
        // Re-filter lazily, only after the text actually changed.
        searchBox.setResponder(text -> filterDirty = true);
        searchBox.setVisible(false);
        hexBox = new EditBox(font, 0, 0, 90, 14, Component.translatable("mana_awakened.target.color.hex"));
        hexBox.setMaxLength(7);
        hexBox.setResponder(this::onHexEdited);
        hexBox.setVisible(false);
        boxes = new EditBox[] { searchBox, hexBox };
        // One handler per palette colour, in palette order. renderColorPopup() fetches them by the
        // same index as TargetColors.PALETTE, so the two lists must stay the same length.
        for (int rgb : TargetColors.PALETTE)
            swatchPicks.add(() -> pickSwatch(rgb));
    }

    // --- the localized strings the picker reuses --------------------------

    /** Builds every string the picker reuses, once per language change — never per frame. */
    private void ensureTexts() {
        Language language = Language.getInstance();
        // Compared by identity: a new Language instance counts as a language change, even if it
        // holds the same strings.
        if (language == textsLanguage) return;
        textsLanguage = language;

        removeTip = List.of(Component.translatable("mana_awakened.target.remove").withStyle(ChatFormatting.GRAY));
        starOnTip = List.of(Component.translatable("mana_awakened.quick.unstar").withStyle(ChatFormatting.GRAY));
        starOffTip = List.of(Component.translatable("mana_awakened.quick.star").withStyle(ChatFormatting.GRAY));
        swatchTips.clear();
        for (int rgb : TargetColors.PALETTE)
            swatchTips.add(List.of(Component.literal(TargetColors.hex(rgb)).withStyle(ChatFormatting.GRAY)));
        allLabel.set(Component.translatable("mana_awakened.target.tab.all").getString());
        noneLabel.set(Component.translatable("mana_awakened.target.none").getString());
        doneLabel.set(Component.translatable("mana_awakened.target.done").getString());
        recentLabel.set(Component.translatable("mana_awakened.quick.recent").getString());
        favouritesLabel.set(Component.translatable("mana_awakened.quick.favourites").getString());
        hexLabel.set(Component.translatable("mana_awakened.target.color.hex").getString());
        resetLabel.set(Component.translatable("mana_awakened.target.color.reset").getString());

        // Force the other caches to rebuild in the new language.
        entriesLanguage = null;
        chipsLanguage = null;
        rowsLanguage = null;
    }

    /**
     * Rebuilds the entry list and tabs only when something they were built
     * from changed: the rite, the catalogue revision or the language.
     */
    private void ensureEntries(Rite rite) {
        ensureTexts();
        Language language = Language.getInstance();
        if (entriesRite == rite && entriesRevision == TargetPrefs.revision() && entriesLanguage == language)
            return;
        entriesRite = rite;
        entriesRevision = TargetPrefs.revision();
        entriesLanguage = language;
        entries.clear();

        List<String> ids = new ArrayList<>();
        // The ORE kind gets a synthetic "any ore" entry ahead of the catalogue ids, so it always
        // sorts first in the list.
        if (rite.targetKind() == Rite.TargetKind.ORE) ids.add("mana_awakened:any_ore");
        ids.addAll(rite.targetKind() == Rite.TargetKind.FIXED ? rite.choices() : TargetPrefs.catalogue().list(rite.targetKind()));

        List<String> namespaces = new ArrayList<>();
        for (String id : ids) {
            Entry entry = new Entry(rite, id);
            entries.add(entry);
            // "minecraft" is left out here because it gets its own fixed tab. Each other namespace
            // is added once, in the order it first appears.
            if (!entry.namespace.equals("minecraft") && !namespaces.contains(entry.namespace))
                namespaces.add(entry.namespace);
        }
        // Plain String ordering: case-sensitive and not locale-aware.
        namespaces.sort(null); // natural order
        tabs.clear();
        // Tab order is always All (namespace ""), then minecraft, then the sorted rest. The
        // minecraft tab is present even when no entry uses that namespace.
        tabs.add(new Tab("", allLabel.whole()));
        tabs.add(new Tab("minecraft", "minecraft"));
        for (String namespace : namespaces) tabs.add(new Tab(namespace, namespace));
        // If the previously chosen tab vanished with the rebuild, fall back to All. Otherwise the
        // filter would match nothing.
        boolean known = false;
        for (Tab each : tabs) known |= each.namespace.equals(tab);
        if (!known) tab = "";

        heading.set(Component.translatable("mana_awakened.target.title", rite.choiceTitle()).getString());
        filterDirty = true;
    }

    /**
     * Re-filters after the search text, tab or entries changed — and only
     * then.
     */
    private void ensureFiltered() {
        if (!filterDirty) return;
        filterDirty = false;
        // Trimmed and lower-cased with Locale.ROOT, the same way Entry.search was built, so case
        // never blocks a match.
        String query = searchBox.getValue().trim().toLowerCase(Locale.ROOT);
        filtered.clear();
        for (Entry entry : entries) {
            if (!tab.isEmpty() && !entry.namespace.equals(tab)) continue;
            if (!query.isEmpty() && !entry.search.contains(query)) continue;
            filtered.add(entry);
        }
        // Every refilter jumps back to the top, since the old offset may point past the new,
        // shorter list.
        scroll = 0;
    }

    /** A two-number status line ("1/3"), cached by its inputs together with its width. */
    private final class Count {
        private final String separator;
        /**
         * MIN_VALUE means nothing cached yet, so the first get() always builds text and width.
         */
        private int a = Integer.MIN_VALUE;
        private int b = Integer.MIN_VALUE;
        private String text = "";
        private int width;

        private Count(String separator) {
            this.separator = separator;
        }

        private String get(int first, int second) {
            // Counts are compared, not strings. For example, get(2, 5) with separator "/" builds
            // "2/5" once and reuses it until either number changes.
            if (first != a || second != b) {
                a = first; b = second;
                text = first + separator + second;
                width = font.width(text);
            }
            return text;
        }
    }

    /** A label fitted to a room, refitted only when the room or the text changes. */
    private final class Fit {
        private String text;
        /** The room the cached fit was made for. */
        private int room = Integer.MIN_VALUE;
        private String fitted = "";
        private int width;

        private Fit(String text) {
            this.text = text;
        }

        private String get(int room) {
            refresh(room);
            return fitted;
        }

        private int width(int room) {
            refresh(room);
            return width;
        }

        /** The whole text, for the places that draw it uncut. */
        private String whole() {
            // MAX_VALUE room means the fit never has to cut. The result is cached like any other
            // room.
            return get(Integer.MAX_VALUE);
        }

        /**
         * A change of room alone triggers a refit. A text change goes through set(), which forces
         * one.
         */
        private void refresh(int wanted) {
            if (wanted != room) {
                room = wanted;
                fitted = LabelFit.fit(text, wanted, font::width, font::plainSubstrByWidth);
                width = font.width(fitted);
            }
        }

        /** Replaces the text; the next {@link #get} refits it. */
        private void set(String value) {
            text = value;
            // Resetting room makes the next get(), even with an unchanged room, refit the new
            // text.
            room = Integer.MIN_VALUE;
        }
    }

    /** One searchable line: its id, namespace, cached labels and tooltip. */
    private final class Entry {
        private final String id;
        private final String namespace;
        /** Lower-cased "name id" — the one string the search matches against. */
        private final String search;
        private final List<Component> tooltip;
        private final Fit name;
        private final Fit idText;
        private final Runnable toggle;
        private final Runnable star;

        private Entry(Rite rite, String id) {
            this.id = id;
            this.namespace = RiteTargets.namespace(id);
            Component shownName = targetName(rite, id);
            String plain = shownName.getString();
            // Name and id are joined so one contains() check matches either. For example, "Iron
            // Ore" with "minecraft:iron_ore" gives "iron ore minecraft:iron_ore".
            this.search = (plain + " " + id).toLowerCase(Locale.ROOT);
            // Any Ore has no id line.
            this.tooltip = id.equals("mana_awakened:any_ore")
                    ? List.of(shownName.copy().withStyle(ChatFormatting.WHITE))
                    : List.of(shownName.copy().withStyle(ChatFormatting.WHITE),
                            Component.literal(id).withStyle(ChatFormatting.DARK_GRAY));
            this.name = new Fit(plain);
            this.idText = new Fit(id);
            this.toggle = () -> toggle(id);
            this.star = () -> TargetPrefs.toggleFavourite(rite, id);
        }
    }

    /** One namespace tab and its measured, width-fitted label. */
    private final class Tab {
        private final String namespace;
        private final int width;
        private final String fitted;
        private final Runnable select;

        private Tab(String namespace, String label) {
            this.namespace = namespace;
            // Width is the label plus 10 px of padding, capped at 90. A 40 px label gives a 50 px
            // tab. A 100 px label gives 90 px, and its text is then cut to fit 84 px.
            this.width = Math.min(90, font.width(label) + 10);
            this.fitted = LabelFit.fit(label, width - 6, font::width, font::plainSubstrByWidth);
            this.select = () -> {
                tab = namespace;
                filterDirty = true;
            };
        }
    }

    /** One selected-target chip: its name width measured once, at creation. */
    private final class Chip {
        private final String id;
        /** Position in the target list. */
        private final int index;
        private final boolean missing;
        private final int nameWidth;
        private final Fit name;
        /** The {@code +N} label drawn when this chip no longer fits. */
        private final String more;
        private final List<Component> nameTip;
        private final List<Component> colorTip;
        private final Runnable color;
        private final Runnable remove;

        private Chip(Rite rite, String id, int index, int count) {
            this.id = id;
            this.index = index;
            Component shownName = targetName(rite, id);
            String plain = shownName.getString();
            // "any ore" is never reported missing. Any other id is missing when the catalogue no
            // longer knows it for this rite.
            this.missing = !id.equals("mana_awakened:any_ore") && !TargetPrefs.catalogue().known(rite, id);
            this.nameWidth = font.width(plain);
            this.name = new Fit(plain);
            // The number of chips from this one to the end. With 5 chips, if the chip at index 3
            // does not fit, "+2" is drawn.
            this.more = "+" + (count - index);
            this.nameTip = List.of(shownName.copy().withStyle(missing ? ChatFormatting.RED : ChatFormatting.WHITE),
                    Component.literal(id.equals("mana_awakened:any_ore") ? "" : id).withStyle(ChatFormatting.DARK_GRAY));
            this.colorTip = List.of(Component.translatable("mana_awakened.target.color.tip", shownName)
                    .withStyle(ChatFormatting.GRAY));
            this.color = () -> openColor(rite, id, index);
            this.remove = () -> TargetPicker.this.remove(id);
        }
    }

    /**
     * A target's display name. Ids missing from the catalogue get a
     * "missing" name that still shows the id.
     */
    static Component targetName(Rite rite, String id) {
        // "any ore" is never in the catalogue, so it is let through by name.
        if (id.equals("mana_awakened:any_ore") || TargetPrefs.catalogue().known(rite, id))
            return RiteTargets.displayName(rite, id);
        return Component.translatable("mana_awakened.target.missing", id);
    }

    // ------------------------------------------------------------------ life

    /** Opens the picker for a spell; a quick menu leaves the search unfocused. */
    void open(int spell) {
        this.open = true;
        this.spellId = spell;
        this.scroll = 0;
        // Clearing the text fires the search responder, which marks the filter dirty. The tab is
        // kept across opens.
        this.searchBox.setValue("");
        this.searchBox.setFocused(!quick);
        this.colorTarget = null;
    }

    void close() {
        open = false;
        colorTarget = null;
        searchBox.setFocused(false);
        hexBox.setFocused(false);
    }

    boolean isOpenFor(int spell) { return open && spellId == spell; }

    boolean isOpen() { return open; }

    @Nullable private SpellRecipe spell() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft.player == null ? null
                : minecraft.player.getData(AttachmentRegistries.SPELL_BOOK).get(spellId);
    }

    // ------------------------------------------------------------ selection

    /**
     * Shows a refusal in the picker. Expires after 80 ticks so a stale
     * message never lingers.
     */
    void notice(Component message) {
        Minecraft minecraft = Minecraft.getInstance();
        notice.set(message.getString());
        noticeTip = List.of(message.copy().withStyle(ChatFormatting.RED));
        noticeSet = true;
        // 80 ticks is four seconds at the normal 20 ticks per second. Without a player the
        // deadline is 0, so renderNotice() never shows it.
        noticeUntil = minecraft.player == null ? 0 : minecraft.player.tickCount + 80;
    }

    void clearNotice() { noticeSet = false; }

    private void toggle(String id) {
        SpellRecipe spell = spell();
        if (spell == null) return;
        Rite rite = spell.sigil().rite();
        List<String> next = new ArrayList<>(spell.targets());
        // An empty target list means "any ore", so picking that entry clears the list.
        if (id.equals("mana_awakened:any_ore")) {
            next.clear();
        } else if (rite.maxTargets() == 1) {
            // With a limit of one, picking replaces the current target instead of being refused.
            next.clear();
            next.add(id);
        } else if (next.contains(id)) {
            // Only the non-quick picker enforces the minimum on the client.
            if (!quick && next.size() <= rite.minTargets()) {
                notice(Component.translatable("mana_awakened.altar.targets.refused.too_few", rite.minTargets()));
                return;
            }
            next.remove(id);
        } else {
            // Like the minimum check above, the maximum is only enforced here outside quick mode.
            if (!quick && next.size() >= rite.maxTargets()) {
                notice(Component.translatable("mana_awakened.altar.targets.refused.too_many", rite.maxTargets()));
                return;
            }
            next.add(id);
        }
        // Nothing is sent when the result equals the current list, for example re-picking the sole
        // target of a single-target rite.
        if (!next.equals(spell.targets())) sender.send(spell, next);
    }

    private void remove(String id) {
        SpellRecipe spell = spell();
        if (spell == null) return;
        List<String> next = new ArrayList<>(spell.targets());
        // Sends only when the id was present, so a stale click on a removed chip does nothing.
        if (next.remove(id)) sender.send(spell, next);
    }

    // ----------------------------------------------------------------- chip

    /** Rebuilds the chips only when the list, rite, catalogue or language did. */
    private void ensureChips(SpellRecipe spell, Rite rite) {
        ensureTexts();
        Language language = Language.getInstance();
        // The target list is compared by reference. A new list instance rebuilds the chips; a
        // change made in place to the same list would not.
        if (chipsOf == spell.targets() && chipsRite == rite
                && chipsCatalogue == TargetPrefs.revision() && chipsLanguage == language) return;
        chipsOf = spell.targets();
        chipsRite = rite;
        chipsCatalogue = TargetPrefs.revision();
        chipsLanguage = language;
        chips.clear();

        // An empty ORE list is shown as one "any ore" chip, matching how toggle() treats the empty
        // list.
        List<String> shownIds = spell.targets().isEmpty() && rite.targetKind() == Rite.TargetKind.ORE
                ? List.of("mana_awakened:any_ore") : spell.targets();
        for (int i = 0; i < shownIds.size(); i++) chips.add(new Chip(rite, shownIds.get(i), i, shownIds.size()));
    }

    /** Rebuilds the saved-list rows only when a list, the catalogue or the language did. */
    private void ensureRows(Rite rite) {
        ensureTexts();
        Language language = Language.getInstance();
        if (rowsRite == rite && rowsPrefs == TargetPrefs.prefsRevision()
                && rowsCatalogue == TargetPrefs.revision() && rowsLanguage == language) return;
        rowsRite = rite;
        rowsPrefs = TargetPrefs.prefsRevision();
        rowsCatalogue = TargetPrefs.revision();
        rowsLanguage = language;
        TargetLists lists = TargetPrefs.lists();
        recent.clear();
        for (String id : lists.recent(rite)) recent.add(new Entry(rite, id));
        favourites.clear();
        for (String id : lists.favourites(rite)) favourites.add(new Entry(rite, id));
    }

    /**
     * The selected targets as chips. Each chip is colour swatch + name +
     * × (when removable); once the row is full a {@code +N} is drawn instead.
     */
    void renderChips(GuiGraphics graphics, int mouseX, int mouseY, int x, int y, int limit,
            SpellRecipe spell, Rite rite, boolean wide) {
        ensureChips(spell, rite);
        // Names get more room when the row is wide or holds a single chip.
        int nameCap = wide || chips.size() == 1 ? 150 : 84;
        int cx = x;
        for (int i = 0; i < chips.size(); i++) {
            Chip chip = chips.get(i);
            // limit is an absolute right edge. Every chip but the last leaves 16 px spare so a
            // "+N" label still fits after it.
            int chipW = chip(graphics, mouseX, mouseY, cx, y, limit - cx - (i < chips.size() - 1 ? 16 : 0),
                    chip, spell, rite, nameCap);
            // Stops at the first chip that does not fit. The rest are summed into that chip's
            // "+N".
            if (chipW < 0) { graphics.drawString(font, chip.more, cx, y + 4, 0xFF8C93B0); break; }
            cx += chipW + 3;
        }
    }

    /** One chip at {@code x}; returns its width, or {@code -1} when it will not fit {@code room}. */
    private int chip(GuiGraphics graphics, int mouseX, int mouseY, int x, int y, int room,
            Chip chip, SpellRecipe spell, Rite rite, int nameCap) {
        boolean colored = rite.targetKind() != Rite.TargetKind.DIMENSION
                && rite.targetKind() != Rite.TargetKind.FIXED;
        // A chip can be removed only while the list holds more than the rite's minimum, so
        // removing never drops below it. "any ore" never has a ×.
        boolean removable = !chip.id.equals("mana_awakened:any_ore") && spell.targets().size() > rite.minTargets();
        // 4 px of padding, 11 for the colour swatch and 10 for the ×. A coloured, removable chip
        // has 25 px fixed and needs room ≥ 49 to be drawn at all.
        int fixed = 4 + (colored ? 11 : 0) + (removable ? 10 : 0);
        if (room < fixed + 24) return -1; // not worth a sliver
        // The name gets the smallest of its real width, the cap, and what is left of the room
        // after the fixed parts.
        int nameW = Math.min(Math.min(chip.nameWidth, nameCap), room - fixed);
        int w = fixed + nameW;
        graphics.fill(x, y, x + w, y + 14, chip.missing ? 0xFFFF6B6B : 0xFF5C6FB0);
        graphics.fill(x + 1, y + 1, x + w - 1, y + 13, 0xFF1C2244);
        int tx = x + 3;
        if (colored) {
            // The colour depends on the list position as well as the id, so the same target can
            // default differently at another index.
            int rgb = TargetPrefs.color(chip.id, chip.index);
            boolean hot = mouseX >= tx && mouseX < tx + 9 && mouseY >= y + 2 && mouseY < y + 12;
            graphics.fill(tx, y + 2, tx + 9, y + 12, hot ? 0xFFE8EAF6 : 0xFF000000);
            graphics.fill(tx + 1, y + 3, tx + 8, y + 11, 0xFF000000 | rgb);
            screen.hitRun(tx, y + 2, 9, 10, chip.colorTip, chip.color);
            tx += 11;
        }
        graphics.drawString(font, chip.name.get(nameW), tx, y + 3, chip.missing ? 0xFFFF6B6B : 0xFFE8EAF6);
        screen.hitRun(tx, y, nameW, 14, chip.nameTip, NOTHING);
        if (removable) {
            int rx = tx + nameW + 1;
            boolean hot = mouseX >= rx && mouseX < rx + 8 && mouseY >= y && mouseY < y + 14;
            graphics.drawString(font, "\u00d7", rx + 1, y + 3, hot ? 0xFFFF6B6B : 0xFF8C93B0);
            screen.hitRun(rx, y, 9, 14, removeTip, chip.remove);
        }
        return w;
    }

    /** The target counter ("1/3"), or "" for a single-target rite. */
    String counter(SpellRecipe spell, Rite rite) {
        return rite.maxTargets() > 1 ? counter.get(spell.targets().size(), rite.maxTargets()) : "";
    }

    int counterWidth(Rite rite) {
        // Returns the width from the last counter() call. Call counter() first in the same frame
        // or the width is stale.
        return rite.maxTargets() > 1 ? counter.width : 0;
    }

    // -------------------------------------------------------------- widgets

    private void renderSearch(GuiGraphics graphics, int mouseX, int mouseY, int x, int y, int w) {
        searchBox.setVisible(true);
        searchBox.setX(x + 1);
        searchBox.setY(y);
        searchBox.setWidth(w - 2);
        searchBox.render(graphics, mouseX, mouseY, 0);
    }

    /** Namespace tabs with horizontal paging. */
    private void renderTabs(GuiGraphics graphics, int mouseX, int mouseY, int x, int y, int w) {
        int tabX = x;
        // The last 30 px are kept for the two arrow buttons at w-29 and w-14.
        int tabEnd = x + w - 30;
        // Clamped to the last tab, not to the last full page, so paging right can scroll until
        // only one tab shows.
        tabScroll = Mth.clamp(tabScroll, 0, Math.max(0, tabs.size() - 1));
        for (int i = tabScroll; i < tabs.size(); i++) {
            Tab each = tabs.get(i);
            // Stops at the first tab that overflows, so a narrow tab after a wide one is not drawn
            // either.
            if (tabX + each.width > tabEnd) break;
            boolean active = each.namespace.equals(tab);
            boolean hot = mouseX >= tabX && mouseX < tabX + each.width && mouseY >= y && mouseY < y + 13;
            graphics.fill(tabX, y, tabX + each.width, y + 13, active ? 0xFFFFD866 : 0xFF5C6FB0);
            graphics.fill(tabX + 1, y + 1, tabX + each.width - 1, y + 12,
                    active ? 0xFF2A2F55 : hot ? 0xFF2E3A78 : 0xFF1C2244);
            graphics.drawCenteredString(font, each.fitted, tabX + each.width / 2, y + 3,
                    active ? 0xFFFFD866 : 0xFFE8EAF6);
            screen.hitRun(tabX, y, each.width, 13, null, each.select);
            tabX += each.width + 2;
        }
        screen.smallButton(graphics, mouseX, mouseY, x + w - 29, y - 1, "\u25c2", tabScroll > 0, tabLeft);
        screen.smallButton(graphics, mouseX, mouseY, x + w - 14, y - 1, "\u25b8",
                tabScroll < tabs.size() - 1, tabRight);
    }

    /** The target list: one fixed-height row per option, scrollable. */
    private void renderList(GuiGraphics graphics, int mouseX, int mouseY, int x, int listY, int w,
            int visible, SpellRecipe spell, Rite rite) {
        // This also sets the field that pageUp, pageDown and the page counter in renderQuick()
        // read, so it must run before them.
        rows = Math.max(1, visible);
        // The upper bound keeps the last page full. With 25 entries and 10 rows, scroll stops at
        // 15.
        scroll = Mth.clamp(scroll, 0, Math.max(0, filtered.size() - rows));
        TargetLists lists = TargetPrefs.lists();
        graphics.fill(x, listY - 1, x + w, listY + rows * 12 + 1, 0xFF0C0F20);
        // In quick mode each row gives up 11 px on the right for the favourite star.
        int starW = quick ? 11 : 0;
        for (int row = 0; row < rows && scroll + row < filtered.size(); row++) {
            Entry entry = filtered.get(scroll + row);
            int ry = listY + row * 12;
            boolean anyOre = entry.id.equals("mana_awakened:any_ore");
            boolean selected = anyOre ? spell.targets().isEmpty() : spell.targets().contains(entry.id);
            int rowW = w - 5 - starW;
            boolean hot = mouseX >= x && mouseX < x + rowW && mouseY >= ry && mouseY < ry + 12;
            if (hot || selected)
                graphics.fill(x, ry, x + rowW, ry + 12, hot ? 0xFF2E3A78 : 0xFF1F2650);
            graphics.drawString(font, selected ? "\u2714" : "\u00b7", x + 3, ry + 2,
                    selected ? 0xFF7CFF8F : 0xFF8C93B0);
            int nx = x + 13;
            if (selected && rite.targetKind() != Rite.TargetKind.DIMENSION
                    && rite.targetKind() != Rite.TargetKind.FIXED) {
                // The colour of this target's mark, so the list doubles as a legend.
                int index = anyOre ? 0 : spell.targets().indexOf(entry.id);
                // "any ore" is drawn with the colour of index 0, the slot its chip occupies.
                graphics.fill(nx, ry + 2, nx + 8, ry + 10, 0xFF000000 | TargetPrefs.color(entry.id, index));
            }
            nx += 11;
            // The id column may take at most half of the width left after margins and the star.
            // The name gets what the id actually used.
            int idRoom = (w - 30 - starW) / 2;
            int idW = anyOre ? 0 : entry.idText.width(idRoom);
            graphics.drawString(font, entry.name.get(w - 34 - starW - idW - 6), nx, ry + 2,
                    selected ? 0xFFFFD866 : 0xFFE8EAF6);
            if (!anyOre)
                graphics.drawString(font, entry.idText.get(idRoom), x + w - 8 - starW - idW, ry + 2, 0xFF8C93B0);
            screen.hitRun(x, ry, rowW, 12, entry.tooltip, entry.toggle);
            if (quick && !anyOre) renderStar(graphics, mouseX, mouseY, x + w - 5 - starW + 1, ry,
                    lists.isFavourite(rite, entry.id), entry);
        }
        if (filtered.isEmpty())
            graphics.drawString(font, noneLabel.whole(), x + 4, listY + 2, 0xFF8C93B0);
        if (filtered.size() > rows) {
            int trackH = rows * 12;
            // For example, 10 rows over 40 entries: the track is 120 px and the thumb 30 px. At
            // scroll 15 of a maximum of 30, the thumb sits 45 px down.
            int thumbH = Math.max(8, trackH * rows / filtered.size());
            int thumbY = listY + (trackH - thumbH) * scroll / Math.max(1, filtered.size() - rows);
            graphics.fill(x + w - 4, listY, x + w - 1, listY + trackH, 0xFF161A33);
            graphics.fill(x + w - 4, thumbY, x + w - 1, thumbY + thumbH, 0xFFFFD866);
        }
    }

    /** The star toggle: ★ for a favourite, ☆ to mark one. */
    private void renderStar(GuiGraphics graphics, int mouseX, int mouseY, int x, int y, boolean on, Entry entry) {
        boolean hot = mouseX >= x && mouseX < x + 10 && mouseY >= y && mouseY < y + 12;
        graphics.drawString(font, on ? "\u2605" : "\u2606", x + 1, y + 2,
                on ? 0xFFFFD866 : hot ? 0xFFE8EAF6 : 0xFF8C93B0);
        screen.hitRun(x, y, 10, 12, on ? starOnTip : starOffTip, entry.star);
    }

    /** A labelled row of name buttons ("Recent", "Favourites") — empty shows a dash. */
    private void renderRow(GuiGraphics graphics, int mouseX, int mouseY, int x, int y, int w,
            Fit label, List<Entry> row, SpellRecipe spell) {
        // Labels get at most 70 px. The same room is passed to get() and width() so the fit is
        // computed once.
        graphics.drawString(font, label.get(70), x, y + 3, 0xFFFFD866);
        int cx = x + label.width(70) + 6;
        int end = x + w;
        if (row.isEmpty()) {
            graphics.drawString(font, "\u2013", cx, y + 3, 0xFF8C93B0);
            return;
        }
        for (Entry entry : row) {
            int cw = entry.name.width(64) + 8;
            // Stops at the first button that overflows, keeping the saved order even if a shorter
            // one later would fit.
            if (cx + cw > end) break; // no room for the rest
            boolean chosen = spell.targets().contains(entry.id);
            boolean hot = mouseX >= cx && mouseX < cx + cw && mouseY >= y && mouseY < y + 13;
            graphics.fill(cx, y, cx + cw, y + 13, chosen ? 0xFFFFD866 : 0xFF5C6FB0);
            graphics.fill(cx + 1, y + 1, cx + cw - 1, y + 12,
                    hot ? 0xFF2E3A78 : chosen ? 0xFF2A2F55 : 0xFF1C2244);
            graphics.drawString(font, entry.name.get(64), cx + 4, y + 3, chosen ? 0xFFFFD866 : 0xFFE8EAF6);
            screen.hitRun(cx, y, cw, 13, entry.tooltip, entry.toggle);
            cx += cw + 3;
        }
    }

    /** Draws the current notice within {@code w}; a cut notice shows its whole text as a tooltip. */
    private void renderNotice(GuiGraphics graphics, int x, int y, int w) {
        Minecraft minecraft = Minecraft.getInstance();
        // Expiry is checked against the player's tick count, so a notice also vanishes when no
        // player exists.
        if (!noticeSet || minecraft.player == null || minecraft.player.tickCount >= noticeUntil) return;
        String shownText = notice.get(w);
        graphics.drawString(font, shownText, x, y, 0xFFFF6B6B);
        if (LabelFit.isCut(shownText, notice.text)) screen.hitRun(x, y - 1, w, 10, noticeTip, NOTHING);
    }

    // --------------------------------------------------------------- painting

    /** The overlay panel. */
    void renderOverlay(GuiGraphics graphics, int mouseX, int mouseY, int px, int py, int pw, int ph,
            SpellRecipe spell, Rite rite) {
        ensureEntries(rite);
        ensureFiltered();
        graphics.pose().pushPose();
        graphics.pose().translate(0, 0, 200); // draws over everything the screen drew
        graphics.fill(px, py, px + pw, py + ph, 0xFFFFD866);
        graphics.fill(px + 1, py + 1, px + pw - 1, py + ph - 1, 0xFA070A18);
        screen.hitRun(px, py, pw, ph, null, NOTHING); // nothing under the panel stays clickable

        int x = px + 5;
        int w = pw - 10;
        // The Done button is sized to its whole label plus 12 px. The heading room below subtracts
        // this width.
        int doneW = doneLabel.width(Integer.MAX_VALUE) + 12;
        screen.button(graphics, px + pw - 5 - doneW, py + 4, doneW, 14, doneLabel.whole(), true, mouseX, mouseY, close);

        // --- row one: heading --------------------------------------------
        graphics.drawString(font, heading.get(w - doneW - 40), x, py + 7, 0xFFFFD866);
        String count = counter(spell, rite);
        if (!count.isEmpty())
            graphics.drawString(font, count, px + pw - 9 - doneW - counter.width, py + 7,
                    spell.targets().size() >= rite.maxTargets() ? 0xFFFF6B6B : 0xFF8C93B0);

        // --- row two: search ---------------------------------------------
        renderSearch(graphics, mouseX, mouseY, x, py + 22, w);
        // --- row three: namespace tabs, scrollable -----------------------
        renderTabs(graphics, mouseX, mouseY, x, py + 40, w);
        // --- row four: selected chips ------------------------------------
        renderChips(graphics, mouseX, mouseY, x, py + 57, x + w, spell, rite, true);
        // --- target list, scrollable -------------------------------------
        int listY = py + 75;
        int noticeY = py + ph - 12;
        // The list fills down to 2 px above the notice line. With ph 200: (188 - 2 - 75) / 12 = 9
        // rows.
        renderList(graphics, mouseX, mouseY, x, listY, w, (noticeY - 2 - listY) / 12, spell, rite);
        // --- footer ------------------------------------------------------
        String counts = shown.get(filtered.size(), entries.size());
        graphics.drawString(font, counts, x + w - shown.width, noticeY, 0xFF8C93B0);
        // The notice is cut to the room left of the shown/total counts, with an 8 px gap.
        renderNotice(graphics, x, noticeY, w - shown.width - 8);
        if (colorTarget != null) {
            graphics.pose().pushPose();
            // Another 100 on top of the panel's 200 puts the popup at 300, the same depth
            // renderColorAlone() uses.
            graphics.pose().translate(0, 0, 100);
            renderColorPopup(graphics, mouseX, mouseY, px, py, pw);
            graphics.pose().popPose();
        }
        graphics.pose().popPose();
    }

    /** The quick menu anchored at {@code (x, y)}, {@code w} by {@code h}. */
    void renderQuick(GuiGraphics graphics, int mouseX, int mouseY, int x, int y, int w, int h,
            SpellRecipe spell, Rite rite) {
        ensureEntries(rite);
        ensureFiltered();
        ensureRows(rite);
        int bottom = y + h;

        // FIXED rites show only the inline buttons and the notice: no search, chips, saved rows,
        // tabs or list.
        if (rite.targetKind() == Rite.TargetKind.FIXED) {
            renderFixed(graphics, mouseX, mouseY, x, y, w, spell, rite);
            renderNotice(graphics, x, bottom - 10, w);
            return;
        }

        // --- search, chips, the saved rows, tabs, the list, the footer ----
        renderSearch(graphics, mouseX, mouseY, x, y, w);
        renderChips(graphics, mouseX, mouseY, x, y + 16, x + w, spell, rite, false);
        renderRow(graphics, mouseX, mouseY, x, y + 34, w, recentLabel, recent, spell);
        renderRow(graphics, mouseX, mouseY, x, y + 50, w, favouritesLabel, favourites, spell);
        renderTabs(graphics, mouseX, mouseY, x, y + 68, w);
        int listY = y + 85;
        int footY = bottom - 26;
        renderList(graphics, mouseX, mouseY, x, listY, w, (footY - 2 - listY) / 12, spell, rite);
        // Page flipping in the footer.
        int pages = Math.max(1, (filtered.size() + rows - 1) / rows);
        int at = Math.min(pages, (scroll + rows - 1) / rows + 1);
        screen.smallButton(graphics, mouseX, mouseY, x, footY, "\u25c2", scroll > 0, pageUp);
        graphics.drawCenteredString(font, page.get(at, pages), x + 34, footY + 3, 0xFF8C93B0);
        screen.smallButton(graphics, mouseX, mouseY, x + 54, footY, "\u25b8",
                scroll + rows < filtered.size(), pageDown);
        String counts = shown.get(filtered.size(), entries.size());
        graphics.drawString(font, counts, x + w - shown.width, footY + 3, 0xFF8C93B0);
        renderNotice(graphics, x, bottom - 10, w);

        // The popup is anchored 5 px wider on each side and 20 px above the quick menu.
        if (colorTarget != null) renderColorPopup(graphics, mouseX, mouseY, x - 5, y - 20, w + 10);
    }

    /** Inline buttons for a fixed rite's choices, wrapped across the panel width. */
    private void renderFixed(GuiGraphics graphics, int mouseX, int mouseY, int x, int y, int w,
            SpellRecipe spell, Rite rite) {
        TargetLists lists = TargetPrefs.lists();
        // Compared against the spell's single target, not its target list.
        String chosen = spell.target();
        int cx = x;
        int cy = y;
        // Walks every entry, ignoring the tab and search filter, since FIXED mode draws neither.
        for (Entry entry : entries) {
            int cw = entry.name.width(110) + 22;
            // Wraps to a new line 17 px down when the button would pass the right edge. A button
            // wider than w still goes on its own line.
            if (cx + cw > x + w) {
                cx = x;
                cy += 17;
            }
            boolean on = entry.id.equals(chosen);
            // The rightmost 11 px belong to the star, so they are excluded from the row's hover
            // and click area.
            boolean hot = mouseX >= cx && mouseX < cx + cw - 11 && mouseY >= cy && mouseY < cy + 14;
            graphics.fill(cx, cy, cx + cw, cy + 14, on ? 0xFFFFD866 : 0xFF5C6FB0);
            graphics.fill(cx + 1, cy + 1, cx + cw - 1, cy + 13,
                    hot ? 0xFF2E3A78 : on ? 0xFF2A2F55 : 0xFF1C2244);
            graphics.drawString(font, entry.name.get(110), cx + 4, cy + 3, on ? 0xFFFFD866 : 0xFFE8EAF6);
            screen.hitRun(cx, cy, cw - 11, 14, entry.tooltip, entry.toggle);
            renderStar(graphics, mouseX, mouseY, cx + cw - 12, cy + 1, lists.isFavourite(rite, entry.id), entry);
            cx += cw + 3;
        }
    }

    // ------------------------------------------------------------- colour

    private void openColor(Rite rite, String id, int index) {
        colorTarget = id;
        colorIndex = index;
        colorTitle.set(Component.translatable("mana_awakened.target.color.title", RiteTargets.displayName(rite, id)).getString());
        // setValue runs the hex responder, but the value equals the current colour, so onHexEdited
        // writes nothing.
        hexBox.setValue(TargetColors.hex(TargetPrefs.color(id, index)));
        hexBox.setFocused(false);
    }

    private void resetColor() {
        if (colorTarget != null) {
            // Dropping the own colour leaves the default for this id and index. The box is then
            // refilled with that default.
            TargetPrefs.setColor(colorTarget, null);
            hexBox.setValue(TargetColors.hex(TargetPrefs.color(colorTarget, colorIndex)));
        }
    }

    boolean isColorOpen() { return colorTarget != null; }

    /** Draws the colour popup raised above the other layers. */
    void renderColorAlone(GuiGraphics graphics, int mouseX, int mouseY, int px, int py, int pw) {
        if (colorTarget == null) return;
        graphics.pose().pushPose();
        graphics.pose().translate(0, 0, 300);
        renderColorPopup(graphics, mouseX, mouseY, px, py, pw);
        graphics.pose().popPose();
    }

    /** A compact swatch popup, placed by {@link PopupLayout} within the screen. */
    private void renderColorPopup(GuiGraphics graphics, int mouseX, int mouseY, int px, int py, int pw) {
        String id = colorTarget;
        if (id == null) return;
        int bw = PopupLayout.WIDTH;
        int bh = PopupLayout.HEIGHT;
        int bx = PopupLayout.x(px, pw, screen.width);
        int by = PopupLayout.y(py, screen.height);
        graphics.fill(bx - 1, by - 1, bx + bw + 1, by + bh + 1, 0xFFFFD866);
        graphics.fill(bx, by, bx + bw, by + bh, 0xFF0C0F20);
        // Swallow hovers everywhere inside, so list rows never light up under it
        screen.hitRun(bx, by, bw, bh, null, NOTHING);
        int current = TargetPrefs.color(id, colorIndex);
        graphics.drawString(font, colorTitle.get(bw - 20), bx + 5, by + 5, 0xFFFFD866);
        screen.smallButton(graphics, mouseX, mouseY, bx + bw - 16, by + 2, "\u2715", true, closeColor);
        int side = PopupLayout.SWATCH;
        for (int i = 0; i < TargetColors.PALETTE.length; i++) {
            int sx = PopupLayout.swatchX(bx, i);
            int sy = PopupLayout.swatchY(by, i);
            int rgb = TargetColors.PALETTE[i];
            // Only an exact palette match is highlighted. A custom hex colour highlights no
            // swatch.
            boolean on = rgb == current;
            boolean hot = mouseX >= sx && mouseX < sx + side && mouseY >= sy && mouseY < sy + side;
            graphics.fill(sx, sy, sx + side, sy + side, on ? 0xFFFFD866 : hot ? 0xFFE8EAF6 : 0xFF5C6FB0);
            graphics.fill(sx + 1, sy + 1, sx + side - 1, sy + side - 1, 0xFF000000 | rgb);
            screen.hitRun(sx, sy, side, side, swatchTips.get(i), swatchPicks.get(i));
        }

        // hex entry plus the reset button that drops the chosen colour
        int fx = bx + 5 + 64 + 6;
        // The preview column starts 75 px in: a 5 px margin, 64 px, then a 6 px gap.
        graphics.fill(fx, by + 20, fx + 90, by + 36, 0xFF000000 | current);
        graphics.drawString(font, hexLabel.get(90), fx, by + 42, 0xFF8C93B0);
        hexBox.setVisible(true);
        hexBox.setX(fx);
        hexBox.setY(by + 52);
        hexBox.setWidth(90);
        // Red text while the box holds anything parseHex rejects, such as a half-typed value.
        // Nothing is saved until it parses.
        hexBox.setTextColor(TargetColors.parseHex(hexBox.getValue()) == null ? 0xFFFF6B6B : 0xFFE8EAF6);
        hexBox.render(graphics, mouseX, mouseY, 0);
        // Reset is enabled only while the target has its own colour stored.
        screen.button(graphics, fx, by + 70, 90, 14, resetLabel.get(84),
                TargetPrefs.hasOwnColor(id), mouseX, mouseY, resetColor);
    }

    private void pickSwatch(int rgb) {
        if (colorTarget != null) {
            TargetPrefs.setColor(colorTarget, rgb);
            // The setValue echo reaches onHexEdited with the colour just stored, so it does not
            // write again.
            hexBox.setValue(TargetColors.hex(rgb));
        }
    }

    private void onHexEdited(String text) {
        Integer rgb = TargetColors.parseHex(text);
        // The equality check makes programmatic setValue calls (open, swatch, reset) harmless.
        // Without it, resetColor() would at once store the default as the target's own colour.
        if (colorTarget != null && rgb != null && rgb != TargetPrefs.color(colorTarget, colorIndex))
            TargetPrefs.setColor(colorTarget, rgb);
    }

    // ------------------------------------------------------------ TYPING

    /** Call at the start of every frame: boxes reappear only while their surface is drawn. */
    void beginFrame() {
        // Each surface makes its box visible again while drawing. Boxes not drawn this frame get
        // no clicks or keys.
        searchBox.setVisible(false);
        hexBox.setVisible(false);
    }

    /**
     * Routes a click to whichever visible box it landed on and focuses only
     * that one. True when a box took it.
     */
    boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the box under the cursor is focused. The other is unfocused so keys never reach two
        // boxes.
        for (EditBox box : boxes) {
            if (box.visible && box.isMouseOver(mouseX, mouseY)) {
                searchBox.setFocused(box == searchBox);
                hexBox.setFocused(box == hexBox);
                box.mouseClicked(mouseX, mouseY, button);
                return true;
            }
        }
        // A click anywhere else takes focus from both boxes, and the screen handles the click.
        searchBox.setFocused(false);
        hexBox.setFocused(false);
        return false;
    }

    /** Escape closes the colour popup first; returns true when it consumed it. */
    boolean escape() {
        if (colorTarget != null) {
            colorTarget = null;
            return true;
        }
        return false;
    }

    /** A focused box takes every key except an unhandled Esc. */
    boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        for (EditBox box : boxes) {
            // A focused box swallows every key it did not handle except Esc, so typing never
            // triggers the screen's own key bindings.
            if (box.visible && box.isFocused())
                return box.keyPressed(keyCode, scanCode, modifiers) || keyCode != org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE;
        }
        return false;
    }

    boolean charTyped(char codePoint, int modifiers) {
        for (EditBox box : boxes) {
            if (box.visible && box.isFocused() && box.charTyped(codePoint, modifiers)) return true;
        }
        return false;
    }

    /** Scrolls the list three rows per notch. */
    void scroll(int notches) {
        // Positive notches move down, three rows each. Only the lower bound is applied here;
        // renderList() clamps the top end.
        scroll = Math.max(0, scroll + notches * 3);
    }

    /**
     * Shared no-op for hit areas that should show a tooltip or block hover without doing anything.
     */
    private static final Runnable NOTHING = () -> {};
}
