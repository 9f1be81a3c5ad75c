package com.solsaren.passive;

import com.solsaren.SolsaRen;
import com.solsaren.core.CircleTier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.neoforged.neoforge.attachment.IAttachmentHolder;
import net.neoforged.neoforge.attachment.IAttachmentSerializer;

import org.jetbrains.annotations.Nullable;

/**
 * Per-player learned passives. Each circle has two slots: the <b>chosen</b> passive (the first one
 * learned in a circle fills it) and an optional <b>second</b> passive.
 */
public final class PassiveData {
    public static final int CIRCLES = CircleTier.MAX_CIRCLE;

    public static final IAttachmentSerializer<CompoundTag, PassiveData> SERIALIZER = new IAttachmentSerializer<>() {
        @Override
        public PassiveData read(IAttachmentHolder holder, CompoundTag tag, HolderLookup.Provider provider) {
            PassiveData data = new PassiveData();
            // On an exception, entries read before it are kept and the later lists and the flag
            // are skipped.
            try {
                ListTag learned = tag.getList("learned", Tag.TAG_STRING);
                for (int i = 0; i < learned.size(); i++) {
                    // Ids are lowercased because byId compares exactly. Unknown ids are dropped.
                    Passive p = Passive.byId(learned.getString(i).toLowerCase(Locale.ROOT));
                    if (p != null) data.learned.add(p);
                }
                ListTag chosen = tag.getList("chosen", Tag.TAG_STRING);
                for (int i = 0; i < chosen.size(); i++) {
                    Passive p = Passive.byId(chosen.getString(i).toLowerCase(Locale.ROOT));
                    // Learned must be read first: a chosen passive that is not learned is ignored.
                    // If two entries share a circle, the later one wins.
                    if (p != null && data.learned.contains(p)) data.chosen[p.circle()] = p;
                }
                ListTag second = tag.getList("second", Tag.TAG_STRING);
                for (int i = 0; i < second.size(); i++) {
                    Passive p = Passive.byId(second.getString(i).toLowerCase(Locale.ROOT));
                    // This depends on chosen being loaded first, so that a second slot never
                    // repeats the chosen passive.
                    if (p != null && data.learned.contains(p) && data.chosen[p.circle()] != p) {
                        data.second[p.circle()] = p;
                    }
                }
                data.flightGranted = tag.getBoolean("flight_granted");
            } catch (RuntimeException e) {
                SolsaRen.LOGGER.error("Passive data could not be read fully; keeping what was readable.", e);
            }
            // Freshly loaded data starts clean; only a new, unloaded instance starts dirty.
            data.dirty = false;
            return data;
        }

        @Override
        public @Nullable CompoundTag write(PassiveData data, HolderLookup.Provider provider) {
            CompoundTag tag = new CompoundTag();
            ListTag learned = new ListTag();
            for (Passive p : data.learned) learned.add(StringTag.valueOf(p.id()));
            tag.put("learned", learned);
            ListTag chosen = new ListTag();
            // Only ids are stored. The circle is recovered from each passive on read, and empty
            // circles leave no entry.
            for (int c = 1; c <= CIRCLES; c++) {
                if (data.chosen[c] != null) chosen.add(StringTag.valueOf(data.chosen[c].id()));
            }
            tag.put("chosen", chosen);
            ListTag second = new ListTag();
            for (int c = 1; c <= CIRCLES; c++) {
                if (data.second[c] != null) second.add(StringTag.valueOf(data.second[c].id()));
            }
            tag.put("second", second);
            tag.putBoolean("flight_granted", data.flightGranted);
            return tag;
        }
    };

    /**
     * An EnumSet iterates in declaration order, so the saved learned list follows that order.
     */
    private final Set<Passive> learned = EnumSet.noneOf(Passive.class);
    /** Indexed by circle (1..CIRCLES); index 0 is unused. */
    private final Passive[] chosen = new Passive[CIRCLES + 1];
    /** The optional second passive per circle, indexed like {@link #chosen}. */
    private final Passive[] second = new Passive[CIRCLES + 1];
    private boolean flightGranted;
    /** Game time at which second wind is ready again (not saved). */
    private long secondWindReady;
    /** Game time at which the undying vow is ready again (not saved). */
    private long undyingReady;
    /**
     * This starts true so a new instance reports a change until markSynced.
     */
    private boolean dirty = true;

    public boolean has(Passive passive) {
        return learned.contains(passive);
    }

    public Set<Passive> learned() {
        return Collections.unmodifiableSet(learned);
    }

    /** Learns a passive; the first passive of a circle automatically becomes that slot's choice. */
    public boolean learn(Passive passive) {
        // Learning a passive twice returns false and leaves dirty unchanged.
        if (!learned.add(passive)) return false;
        if (chosen[passive.circle()] == null) chosen[passive.circle()] = passive;
        dirty = true;
        return true;
    }

    public @Nullable Passive chosen(int circle) {
        return circle >= 1 && circle <= CIRCLES ? chosen[circle] : null;
    }

    /** Sets a circle's active choice — requires the target to be learned (or null to clear). */
    public boolean choose(int circle, @Nullable Passive passive) {
        if (circle < 1 || circle > CIRCLES) return false;
        if (passive != null && (passive.circle() != circle || !learned.contains(passive))) return false;
        if (chosen[circle] != passive) {
            chosen[circle] = passive;
            // Promoting the second-slot passive clears that slot, so the same passive is not
            // active twice. Clearing the choice with null leaves the second slot as it is.
            if (passive != null && second[circle] == passive) second[circle] = null;
            dirty = true;
        }
        // This returns true even when nothing changed.
        return true;
    }

    /** The second-slot passive (null if empty). */
    public @Nullable Passive second(int circle) {
        return circle >= 1 && circle <= CIRCLES ? second[circle] : null;
    }

    /**
     * Sets (or clears) a circle's second-passive slot. Setting requires {@code unlocked}; the passive must
     * be learned, belong to the circle and differ from the chosen one. Returns whether the change was
     * applied.
     */
    public boolean chooseSecond(int circle, @Nullable Passive passive, boolean unlocked) {
        if (circle < 1 || circle > CIRCLES) return false;
        if (passive != null) {
            // Clearing the slot with null works whether or not it is unlocked.
            if (!unlocked) return false;
            if (passive.circle() != circle || !learned.contains(passive)) return false;
            if (chosen[circle] == passive) return false;
        }
        if (second[circle] != passive) {
            second[circle] = passive;
            dirty = true;
        }
        return true;
    }

    /** Clears every second-slot pick whose circle bit is not set in {@code keepMask}. */
    public void keepSecondPicks(int keepMask) {
        for (int c = 1; c <= CIRCLES; c++) {
            // Bit c keeps circle c, and bit 0 is ignored. For example, 6 (binary 110) keeps
            // circles 1 and 2 and clears 3 to 10.
            if (second[c] != null && (keepMask & (1 << c)) == 0) {
                second[c] = null;
                dirty = true;
            }
        }
    }

    /** Active passives for a player at the given circle — each reached circle's chosen + second. */
    public List<Passive> active(int playerCircle) {
        // A playerCircle of 0 or less gives an empty list, and values above CIRCLES are capped.
        // Within each circle, chosen comes before second.
        List<Passive> out = new ArrayList<>(CIRCLES << 1);
        for (int c = 1; c <= Math.min(CIRCLES, playerCircle); c++) {
            if (chosen[c] != null) out.add(chosen[c]);
            if (second[c] != null) out.add(second[c]);
        }
        return out;
    }

    /** Forgets every passive. */
    public void forgetAll() {
        learned.clear();
        Arrays.fill(chosen, null);
        Arrays.fill(second, null);
        dirty = true;
    }

    public boolean flightGranted() {
        return flightGranted;
    }

    public void setFlightGranted(boolean granted) {
        if (flightGranted != granted) {
            flightGranted = granted;
            dirty = true;
        }
    }

    /**
     * This is not saved, so it is 0 after a load.
     */
    public long secondWindReady() {
        return secondWindReady;
    }

    public void setSecondWindReady(long gameTime) {
        this.secondWindReady = gameTime;
    }

    /**
     * This is not saved, so it is 0 after a load.
     */
    public long undyingReady() {
        return undyingReady;
    }

    public void setUndyingReady(long gameTime) {
        this.undyingReady = gameTime;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void markSynced() {
        dirty = false;
    }

    public void markDirty() {
        dirty = true;
    }

    /**
     * This applies the same filtering as read: unlearned entries are dropped, and a second equal
     * to the chosen one is skipped. It does not change dirty or flightGranted.
     */
    public void applySnapshot(Collection<Passive> learnedSet, Collection<Passive> chosenList, Collection<Passive> secondList) {
        learned.clear();
        learned.addAll(learnedSet);
        Arrays.fill(chosen, null);
        Arrays.fill(second, null);
        for (Passive p : chosenList) {
            if (learned.contains(p)) chosen[p.circle()] = p;
        }
        for (Passive p : secondList) {
            if (learned.contains(p) && chosen[p.circle()] != p) second[p.circle()] = p;
        }
    }

    /** The chosen (primary) passive per circle, in circle order. */
    public List<Passive> chosenList() {
        return listOf(chosen);
    }

    /** The second-slot passive per circle, in circle order. */
    public List<Passive> secondList() {
        return listOf(second);
    }

    /**
     * Empty circles are skipped, so list positions do not match circle numbers.
     */
    private static List<Passive> listOf(Passive[] slots) {
        List<Passive> out = new ArrayList<>();
        for (int c = 1; c <= CIRCLES; c++) if (slots[c] != null) out.add(slots[c]);
        return out;
    }
}
