package com.solsaren.spell;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Converts the index of an old per-rite choice into the explicit target list that replaced it. Indices out of
 * range fall back to the rite's default targets.
 */
public final class LegacyChoices {
    private LegacyChoices() {
    }

    // --- The table (position = the old choice index) ---------------------------------------

    private static final Map<Rite, List<List<String>>> TABLE = new EnumMap<>(Rite.class);

    private static List<List<String>> singles(String... ids) {
        // Each id becomes a one-element target list. The result is unmodifiable.
        return Arrays.stream(ids).map(List::of).toList();
    }

    static {
        // Order is the old index, so WAYFINDER and HOMEWARD map the same index to different
        // targets.
        TABLE.put(Rite.WAYFINDER, singles("spawn", "bed", "death"));
        TABLE.put(Rite.HOMEWARD, singles("bed", "spawn", "death"));
        TABLE.put(Rite.ANCHOR_SET, singles("1", "2", "3"));
        TABLE.put(Rite.ANCHOR_RETURN, singles("1", "2", "3"));
        TABLE.put(Rite.STRUCTURE_COMPASS, List.of(
                List.of("#minecraft:village"), List.of("minecraft:mansion"), List.of("minecraft:stronghold"),
                List.of("minecraft:monument"), List.of("minecraft:pillager_outpost"),
                List.of("minecraft:ancient_city"), List.of("#minecraft:mineshaft"),
                List.of("minecraft:desert_pyramid"), List.of("minecraft:jungle_pyramid"),
                List.of("#minecraft:shipwreck"), List.of("#minecraft:ruined_portal"),
                List.of("minecraft:trail_ruins"), List.of("minecraft:trial_chambers"),
                List.of("minecraft:fortress"), List.of("minecraft:bastion_remnant"),
                List.of("minecraft:end_city")));
        // RIFT_WALK shares the very same list, so its old indices match STRUCTURE_COMPASS.
        TABLE.put(Rite.RIFT_WALK, TABLE.get(Rite.STRUCTURE_COMPASS));
        // Index 0 here converts to an empty target list rather than to the defaults, and the ores
        // start at index 1.
        TABLE.put(Rite.ORE_SENSE, List.of(
                List.of(),
                List.of("#c:ores/coal"), List.of("#c:ores/copper"), List.of("#c:ores/iron"),
                List.of("#c:ores/gold"), List.of("#c:ores/redstone"), List.of("#c:ores/lapis"),
                List.of("#c:ores/diamond"), List.of("#c:ores/emerald"), List.of("#c:ores/quartz"),
                List.of("#c:ores/netherite_scrap")));
        TABLE.put(Rite.SEER_SIGHT, singles("hostile", "animals", "players", "all"));
        TABLE.put(Rite.EARTHBREAKER, singles("pickaxe", "silk", "fortune", "shatter"));
        TABLE.put(Rite.TUNNEL_BORE, singles("narrow", "wide"));
        TABLE.put(Rite.VEIN_REAVER, singles("pickaxe", "silk", "fortune"));
        TABLE.put(Rite.LUMBERJACK, singles("fell", "replant"));
        TABLE.put(Rite.FORGE_TOUCH, singles("held", "nearby"));
        TABLE.put(Rite.DAYSPRING, singles("sunrise", "noon"));
        TABLE.put(Rite.NIGHTFALL, singles("sunset", "midnight"));
        TABLE.put(Rite.WEATHER_WEAVE, singles("clear", "rain"));
    }

    /** How many old choices a rite had; 0 for rites without a table entry. */
    public static int size(Rite rite) {
        var targets = TABLE.get(rite);
        // Dimension rites with no table entry also report 0 here, even though convert handles them
        // through the dimensions list.
        return targets == null ? 0 : targets.size();
    }

    /**
     * Converts an old choice: dimension rites map the index into {@code dimensions}, every other rite into its
     * table entry. An unknown index, or a rite without an entry, falls back to the rite's default targets.
     */
    public static List<String> convert(Rite rite, int choice, List<String> dimensions) {
        if (rite.targetKind() == Rite.TargetKind.DIMENSION) {
            // Dimension rites never consult the table; the caller's dimensions list decides the
            // valid range.
            return choice >= 0 && choice < dimensions.size()
                    ? List.of(dimensions.get(choice)) : rite.defaultTargets();
        }
        var targets = TABLE.get(rite);
        // The returned entry is an immutable list shared across calls.
        return targets == null || choice < 0 || choice >= targets.size() ? rite.defaultTargets() : targets.get(choice);
    }
}
