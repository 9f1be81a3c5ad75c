/*
 * Declares every tunable value of the mod as NeoForge ModConfigSpec entries, in one server spec
 * and one client spec. A static initializer gives each side its own builder and passes it to the
 * Server or Client constructor. The constructor defines its entries inside named sections opened
 * with push and closed with pop. Only after that is the spec built, so the built spec holds every
 * entry. The public final fields of SERVER and CLIENT are the handles that values are read
 * through. The nested enums supply the client's choice lists and translate their names through the
 * same key tree as the entries.
 */
package com.solsaren.config;

import com.solsaren.core.CircleTier;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.TranslatableEnum;

/**
 * All tunable values: a server spec and a client spec.
 */
public final class ManaConfig {

    /** Translation key of a config section or entry, under the {@code mana_awakened.configuration.*} tree. */
    private static String key(String path) {
        // Plain concatenation with no separator check. For example, key("mana") gives
        // mana_awakened.configuration.mana, and key("hud_style.heart") gives
        // mana_awakened.configuration.hud_style.heart. Section keys, entry keys and enum names
        // therefore share one prefix.
        return "mana_awakened.configuration." + path;
    }

    /**
     * The server entry handles. This object must exist before SERVER_SPEC is built, because its
     * constructor is what adds the entries to the builder.
     */
    public static final Server SERVER;
    /**
     * Built from serverBuilder only after the Server constructor has returned, so every server
     * entry is part of this spec.
     */
    public static final ModConfigSpec SERVER_SPEC;

    /**
     * The client entry handles, filled on a builder of their own and separate from the server
     * tree.
     */
    public static final Client CLIENT;
    /**
     * Built from clientBuilder after the Client constructor has defined the hud, world_fx and
     * quick_targets sections.
     */
    public static final ModConfigSpec CLIENT_SPEC;

    static {
        // A separate builder per side keeps the server and client section trees apart, so a server
        // path such as world never collides with the client's world_fx.
        ModConfigSpec.Builder serverBuilder = new ModConfigSpec.Builder();
        // The order of these two lines matters. The constructor defines entries on the builder,
        // and build() on the next line can include only entries defined before it runs.
        SERVER = new Server(serverBuilder);
        SERVER_SPEC = serverBuilder.build();

        // Same pattern as the server side: fresh builder, constructor fills it, then build.
        ModConfigSpec.Builder clientBuilder = new ModConfigSpec.Builder();
        CLIENT = new Client(clientBuilder);
        CLIENT_SPEC = clientBuilder.build();
    }

    /**
     * The private constructor keeps other classes from creating instances; everything is reached
     * through the static fields.
     */
    private ManaConfig() {}

    /**
     * Server-side entries, one public final handle per value, each assigned exactly once in the
     * constructor. The name passed to define is the key in the config file, inside the section
     * currently pushed, and it differs from the field name in several places. For example,
     * meditationRegenPercent lives at meditation.regenPercent.
     */
    public static final class Server {
        // Mana capacity and natural absorption
        public final ModConfigSpec.DoubleValue capacityMultiplier;
        /**
         * Stored at mana.passiveRegenPercent; the default is 0.5 percent per second.
         */
        public final ModConfigSpec.DoubleValue passiveRegenPercent;
        /**
         * Stored at mana.circleRegenFalloff; range 0 to 10.
         */
        public final ModConfigSpec.DoubleValue circleRegenFalloff;

        // Core training: the core is the player's own mana pool. It grows while the
        // cultivator meditates with a full core, and sets the thresholds of later Circles.
        public final ModConfigSpec.DoubleValue startCore;
        /**
         * Stored at core.firstThreshold; at the defaults it is five times startCore (500 against
         * 100).
         */
        public final ModConfigSpec.DoubleValue firstThreshold;
        /**
         * Stored at core.thresholdFactor; range 1 to 100.
         */
        public final ModConfigSpec.DoubleValue thresholdFactor;
        /**
         * Stored at core.circleCoreMultiplier; range 1 to 10, so a success never shrinks the core
         * by this factor.
         */
        public final ModConfigSpec.DoubleValue circleCoreMultiplier;
        /**
         * Stored at core.baseRateCircle0; 0 is allowed and stops base growth in Circle 0.
         */
        public final ModConfigSpec.DoubleValue baseRateCircle0;
        public final ModConfigSpec.DoubleValue baseRateCircle1;
        public final ModConfigSpec.DoubleValue baseRateGrowth;
        /**
         * Stored at core.fullTrainingFactor; at 1, the lower bound, fullness of a left Circle
         * changes nothing.
         */
        public final ModConfigSpec.DoubleValue fullTrainingFactor;
        public final ModConfigSpec.DoubleValue taperFloor;
        /**
         * Stored at core.taperFloorDecay; at 1 the floor stays the same in every Circle.
         */
        public final ModConfigSpec.DoubleValue taperFloorDecay;
        /**
         * Stored at core.perfectClearFraction; range 0.5 to 1.
         */
        public final ModConfigSpec.DoubleValue perfectClearFraction;

        // Meditation stance
        public final ModConfigSpec.DoubleValue meditationRegenPercent;
        /**
         * Stored at meditation.coolingPerSecond; the field name carries a meditation prefix that
         * the config key does not.
         */
        public final ModConfigSpec.DoubleValue meditationCoolingPerSecond;
        /**
         * Stored at meditation.logStarts, a plain boolean with no range.
         */
        public final ModConfigSpec.BooleanValue logMeditationStarts;

        // Mana purity, 0..150, a static trait built by refinements and perfect clears.
        // Each effect scales linearly with the trait.
        public final ModConfigSpec.DoubleValue puritySuccessBonus;
        /**
         * Stored at purity.damageBonus; the other purity fields likewise drop their purity prefix
         * in the file.
         */
        public final ModConfigSpec.DoubleValue purityDamageBonus;
        public final ModConfigSpec.DoubleValue purityRegenBonus;
        public final ModConfigSpec.DoubleValue purityGrowthBonus;

        // Body heat
        public final ModConfigSpec.DoubleValue passiveCoolingPerSecond;
        /**
         * Stored at heat.chargeHeatPerSecond.
         */
        public final ModConfigSpec.DoubleValue chargeHeatPerSecond;
        public final ModConfigSpec.DoubleValue overheatVentTo;
        /**
         * A whole number of seconds from 0 to 60; 0 is a valid setting.
         */
        public final ModConfigSpec.IntValue overheatFireSeconds;

        // Breakthrough
        public final ModConfigSpec.DoubleValue chargeSeconds;
        public final ModConfigSpec.DoubleValue difficultyPerCircle;
        /**
         * Stored at breakthrough.damageInterrupts.
         */
        public final ModConfigSpec.BooleanValue damageInterruptsBreakthrough;
        public final ModConfigSpec.DoubleValue shockwaveRadius;
        public final ModConfigSpec.BooleanValue announceTranscendence;

        // Backlash
        public final ModConfigSpec.DoubleValue backlashDamageFraction;
        /**
         * Stored at backlash.canKill.
         */
        public final ModConfigSpec.BooleanValue backlashCanKill;
        /**
         * Stored at backlash.fractureSeconds.
         */
        public final ModConfigSpec.IntValue backlashFractureSeconds;

        // Vessel rupture
        public final ModConfigSpec.IntValue ruptureFractureSeconds;
        /**
         * Stored at vessel.ruptureBlindnessSeconds.
         */
        public final ModConfigSpec.IntValue ruptureBlindnessSeconds;
        /**
         * Stored at vessel.ruptureHemorrhageSeconds.
         */
        public final ModConfigSpec.IntValue ruptureHemorrhageSeconds;

        // Core fracture
        public final ModConfigSpec.DoubleValue fractureRegenMultiplier;
        /**
         * Stored at fracture.passiveHealing.
         */
        public final ModConfigSpec.BooleanValue fracturePassiveHealing;

        // Dragon heart ritual
        public final ModConfigSpec.DoubleValue heartDropChance;
        /**
         * Stored at dragon_heart.ritualSeconds. It has the same key name as the refinement ritual
         * and differs from it only by section.
         */
        public final ModConfigSpec.IntValue ritualSeconds;
        public final ModConfigSpec.DoubleValue dragonVeinsHealthBonus;
        /**
         * Stored at dragon_heart.ancientDragonMinCircle; its upper bound is taken from
         * CircleTier.MAX_CIRCLE.
         */
        public final ModConfigSpec.IntValue ancientDragonMinCircle;
        public final ModConfigSpec.DoubleValue ancientDragonHealthBonus;
        public final ModConfigSpec.DoubleValue ancientDragonSuccessBonus;
        public final ModConfigSpec.DoubleValue dragonVeinsGrowthBonus;
        public final ModConfigSpec.DoubleValue ancientDragonGrowthBonus;

        // Body refinements (rare materials absorbed during a meditation ritual)
        public final ModConfigSpec.DoubleValue refinementEffectScale;
        /**
         * Stored at refinement.ritualSeconds, a separate value from dragon_heart.ritualSeconds.
         */
        public final ModConfigSpec.IntValue refinementRitualSeconds;
        public final ModConfigSpec.DoubleValue wardenMeridianDropChance;
        public final ModConfigSpec.DoubleValue abyssalEyeDropChance;

        // Heavenly trials (a high-Circle breakthrough earned in battle)
        public final ModConfigSpec.BooleanValue trialsEnabled;
        /**
         * Stored at trial.fromCircle; range 0 to 9.
         */
        public final ModConfigSpec.IntValue trialFromCircle;
        public final ModConfigSpec.IntValue trialSeconds;
        public final ModConfigSpec.DoubleValue trialDifficulty;
        public final ModConfigSpec.IntValue trialFailFractureSeconds;
        public final ModConfigSpec.IntValue trialArenaRadius;

        // Ambient mana, formations and condensers
        public final ModConfigSpec.DoubleValue circleTierGrowth;
        public final ModConfigSpec.BooleanValue leylinesEnabled;
        public final ModConfigSpec.DoubleValue leylineStrength;
        public final ModConfigSpec.DoubleValue richBiomeBonus;
        public final ModConfigSpec.DoubleValue denseBiomeBonus;
        public final ModConfigSpec.DoubleValue maxAmbient;
        /**
         * Stored at world.condenserFePerTick; this is the starting value of a new condenser, not
         * its limit.
         */
        public final ModConfigSpec.IntValue condenserFePerTick;
        public final ModConfigSpec.IntValue condenserRadius;
        public final ModConfigSpec.DoubleValue condenserPower;
        public final ModConfigSpec.IntValue condenserMaxEnergy;
        public final ModConfigSpec.IntValue condenserMaxRadius;
        public final ModConfigSpec.BooleanValue cropGrowthBoost;
        public final ModConfigSpec.DoubleValue cropForcedGrowth;
        public final ModConfigSpec.DoubleValue cropGrowthSpeed;

        // Spells, passives and the Codex
        public final ModConfigSpec.BooleanValue giveCodexOnFirstJoin;
        /**
         * Stored at magic.spellsAffectEnvironment.
         */
        public final ModConfigSpec.BooleanValue spellsAffectEnvironment;
        public final ModConfigSpec.IntValue spellTerrainLimit;
        public final ModConfigSpec.BooleanValue spellsMayChangeSky;
        public final ModConfigSpec.BooleanValue spellsMayTeleport;
        public final ModConfigSpec.BooleanValue spellsMayDestroy;
        /**
         * Stored at magic.spellDestructionLimit.
         */
        public final ModConfigSpec.IntValue spellDestructionLimit;
        public final ModConfigSpec.IntValue spellDestructionRadius;
        public final ModConfigSpec.DoubleValue spellDestructionHardness;

        // Iron's Spells 'n Spellbooks, Ars Nouveau and Mahou Tsukai integration
        public final ModConfigSpec.BooleanValue unifyMagicMods;
        /**
         * Stored at integration.unifyIrons; per its entry text it only matters while
         * unifyMagicMods is true.
         */
        public final ModConfigSpec.BooleanValue unifyIrons;
        public final ModConfigSpec.BooleanValue unifyArs;
        public final ModConfigSpec.BooleanValue unifyMahou;
        public final ModConfigSpec.DoubleValue heatPerCapacitySpent;
        public final ModConfigSpec.DoubleValue externalReferencePool;
        public final ModConfigSpec.DoubleValue externalCostScale;
        public final ModConfigSpec.DoubleValue ironsCostExponent;
        public final ModConfigSpec.DoubleValue arsCostExponent;
        public final ModConfigSpec.DoubleValue mahouCostExponent;
        /**
         * Stored at integration.powerCircles1to2.
         */
        public final ModConfigSpec.DoubleValue externalPowerCircles1to2;
        public final ModConfigSpec.DoubleValue externalPowerCircles3to4;
        public final ModConfigSpec.DoubleValue externalPowerCircles5to6;
        public final ModConfigSpec.DoubleValue externalPowerCircles7to9;
        public final ModConfigSpec.DoubleValue externalPowerCircle10;
        public final ModConfigSpec.DoubleValue maxExternalPowerMultiplier;

        // Networking
        public final ModConfigSpec.IntValue syncIntervalTicks;
        /**
         * Stored at network.auraCorrectionTicks.
         */
        public final ModConfigSpec.IntValue auraCorrectionTicks;

        /**
         * Defines sixteen top-level sections in a fixed order: mana, core, meditation, purity,
         * heat, breakthrough, backlash, vessel, fracture, dragon_heart, refinement, trial, world,
         * magic, integration and network. Each push is closed by a pop before the next push. A
         * missing pop would nest every later section and move all of their paths in the file.
         */
        Server(ModConfigSpec.Builder b) {
            // The comment and translation in this chain attach to the section itself. Every define
            // until the matching pop is stored under mana.
            b.comment("Mana capacity and natural absorption")
                .translation(key("mana"))
                .push("mana");
            // Range 0.01 to 1000 with default 1.0. Zero lies outside the range, so the multiplier
            // is never zero. At 2.0 the defaults become a start of 200 and a first threshold of
            // 1,000.
            capacityMultiplier = b
                .comment("Multiplies the starting core and the first breakthrough threshold (see the core section: a mortal starts at 100 and needs 500 to leave Circle 0).",
                         "Every later threshold follows from the core you break through with, so it grows with them; a change applies to Circle 0 at once and to later Circles from the next breakthrough on.")
                .translation(key("capacityMultiplier"))
                .defineInRange("capacityMultiplier", 1.0, 0.01, 1000.0);
            // By the rule in the entry text, 0.5 fills in 200 seconds. So 1.0 would fill in 100
            // seconds, and the upper bound 100 in one second.
            passiveRegenPercent = b
                .comment("Percent of capacity absorbed per second outside meditation at Circle 0 (0.5 = full in 200 s). 0 disables passive absorption.")
                .translation(key("passiveRegenPercent"))
                .defineInRange("passiveRegenPercent", 0.5, 0.0, 100.0);
            // At the default 0.35 the divisor at Circle 4 is 1 + 4 × 0.35 = 2.4, and at Circle 10
            // it is 4.5. A value of 0 leaves every Circle absorbing as fast as Circle 0.
            circleRegenFalloff = b
                .comment("Each Circle divides absorption speed by (1 + circle * value). Higher = slower progression at high Circles.")
                .translation(key("circleRegenFalloff"))
                .defineInRange("circleRegenFalloff", 0.35, 0.0, 10.0);
            // Closes mana. Without it the next push would put core inside mana.
            b.pop();

            // Opens core; its entries are stored as core.startCore, core.firstThreshold and so on.
            b.comment("Core training: how fast a meditating cultivator's full core grows, and how far")
                .translation(key("core"))
                .push("core");
            // Range 1 to 1e9, so a fresh core is never zero or negative; the default is 100.
            startCore = b
                .comment("Core of a fresh mortal (times capacityMultiplier).")
                .translation(key("startCore"))
                .defineInRange("startCore", 100.0, 1.0, 1.0e9);
            // Range 1 to 1e9 with default 500. At capacityMultiplier 1 a mortal must grow from 100
            // to 500 before the first attempt.
            firstThreshold = b
                .comment("Core needed to attempt the breakthrough out of Circle 0 (times capacityMultiplier). Every later threshold is personal: see thresholdFactor.")
                .translation(key("firstThreshold"))
                .defineInRange("firstThreshold", 500.0, 1.0, 1.0e9);
            // At 1, the lower bound, the next threshold equals the core you break through with. At
            // the upper bound 100, leaving Circle 0 at 500 would ask for 50,000.
            thresholdFactor = b
                .comment("Your next threshold is this many times the core you break through with (5: leaving Circle 0 at 500 asks 2,500 next, leaving it at its cap of 1,000 asks 5,000).",
                         "Your cap is always twice your threshold, so breaking through at the cap makes every later number ten times bigger per Circle instead of five.")
                .translation(key("thresholdFactor"))
                .defineInRange("thresholdFactor", 5.0, 1.0, 100.0);
            // At the default 2.0 a core of 500 becomes 1,000 on success. The lower bound 1.0
            // leaves the core unchanged.
            circleCoreMultiplier = b
                .comment("A successful breakthrough multiplies the core by this.")
                .translation(key("circleCoreMultiplier"))
                .defineInRange("circleCoreMultiplier", 2.0, 1.0, 10.0);
            // At 0.1 per second, 100 points of core take 1,000 seconds (about 17 minutes) of
            // full-core meditation before any multiplier. The range runs from 0 to 1e6.
            baseRateCircle0 = b
                .comment("Core gained per second in Circle 0 while meditating with a full core, before the multipliers (Meditation Formation, ambient mana, refinements, passives). It does not depend on the core's size.")
                .translation(key("baseRateCircle0"))
                .defineInRange("baseRateCircle0", 0.1, 0.0, 1.0e6);
            // Default 0.1, the same as Circle 0, so the first two Circles start at equal speed.
            baseRateCircle1 = b
                .comment("The same in Circle 1; every later Circle multiplies it by baseRateGrowth.")
                .translation(key("baseRateCircle1"))
                .defineInRange("baseRateCircle1", 0.1, 0.0, 1.0e6);
            // With the defaults, Circle 1 grows at 0.1, Circle 2 at 0.2, and Circle 5 at 0.1 × 2^4
            // = 1.6 per second, before other multipliers.
            baseRateGrowth = b
                .comment("Base rate of Circle c (c >= 1) = baseRateCircle1 x baseRateGrowth^(c-1).")
                .translation(key("baseRateGrowth"))
                .defineInRange("baseRateGrowth", 2.0, 1.0, 10.0);
            // With the default 2, two Circles left at their caps compound to 2 × 2 = ×4. One at
            // the cap and one half full give 2 × 1.5 = ×3.
            fullTrainingFactor = b
                .comment("Reward for a full Circle: every Circle you left (Circle 0 included) multiplies the base rate of all later ones by 1 + (this - 1) x its fullness, compounding",
                         "(x2 for a Circle left at its cap, x1.5 at half-way). At 2 it exactly makes up for the bigger threshold, so reaching the threshold takes as long on every path.")
                .translation(key("fullTrainingFactor"))
                .defineInRange("fullTrainingFactor", 2.0, 1.0, 10.0);
            // With the defaults, the floor in Circle 3 is 0.1 × 0.7³ ≈ 0.034 and in Circle 10
            // about 0.0028. At these values the 0.001 minimum first applies near Circle 13.
            taperFloor = b
                .comment("Past the threshold training slows down linearly; at the cap only this fraction of the rate is left in Circle 0 (taperFloor x taperFloorDecay^circle in later Circles, never below 0.001).")
                .translation(key("taperFloor"))
                .defineInRange("taperFloor", 0.1, 0.001, 1.0);
            // Range 0.01 to 1. At 1 the floor is the same in every Circle. At 0.01 the Circle 1
            // floor with the default taperFloor is already 0.001.
            taperFloorDecay = b
                .comment("How much lower the slowdown floor is in each later Circle.")
                .translation(key("taperFloorDecay"))
                .defineInRange("taperFloorDecay", 0.7, 0.01, 1.0);
            // With a threshold of 500 and a cap of 1,000, the default 0.995 asks for a core of at
            // least 500 + 0.995 × 500 = 997.5 to count as a perfect clear.
            perfectClearFraction = b
                .comment("Leaving a Circle with at least this fullness (the share of the way from its threshold to its cap) is a perfect clear: two passive picks for that Circle.")
                .translation(key("perfectClearFraction"))
                .defineInRange("perfectClearFraction", 0.995, 0.5, 1.0);
            // Closes core before the meditation section opens.
            b.pop();

            // Opens meditation. Its stored keys are shorter than the field names.
            b.comment("Meditation stance (K key by default)")
                .translation(key("meditation"))
                .push("meditation");
            // Stored as meditation.regenPercent but translated as meditationRegenPercent. Changing
            // the define name moves the value in the file, and changing the key moves its label.
            meditationRegenPercent = b
                .comment("Percent of capacity absorbed per second while meditating at Circle 0 (2.0 = full in 50 s, 4x the passive rate).",
                         "Independent of the passive rate, so a pack can set passive absorption to 0 and make meditation the only way.")
                .translation(key("meditationRegenPercent"))
                .defineInRange("regenPercent", 2.0, 0.0, 100.0);
            // At 25 per second, a body at 100 heat cools completely in 4 seconds. That is 12.5
            // times the default passive cooling of 2.
            meditationCoolingPerSecond = b
                .comment("Body heat (percent points) removed per second while meditating.")
                .translation(key("meditationCoolingPerSecond"))
                .defineInRange("coolingPerSecond", 25.0, 0.0, 100.0);
            // A boolean entry defined with define, so it has no range; the stored key is
            // logStarts.
            logMeditationStarts = b
                .comment("Writes one server log line for every meditation start with its cause (the client's key payload and its flags, or a direct call).",
                         "For finding out why a meditation began; off by default.")
                .translation(key("logMeditationStarts"))
                .define("logStarts", false);
            // Closes meditation.
            b.pop();

            // Opens purity; its four entries are stored as purity.successBonus, damageBonus,
            // regenBonus and growthBonus.
            b.comment("Mana purity, 0..150: a static trait. Only refinements (100 points together, times refinement.effectScale) and perfect clears (5 per Circle) raise it; nothing lowers it. Each effect below grows linearly from nothing at purity 0 to the full value at 150.")
                .translation(key("purity"))
                .push("purity");
            // With the linear scaling from the section text, purity 75 with the default 0.5 adds
            // 0.25, which is 25 percentage points. The range runs from 0 to 10.
            puritySuccessBonus = b
                .comment("Breakthrough success chance added at purity 150 (0.5 = +50 percentage points, which offsets heat and the Circle difficulty).")
                .translation(key("puritySuccessBonus"))
                .defineInRange("successBonus", 0.5, 0.0, 10.0);
            // At purity 100 the default gives 0.3 × 100 / 150 = 0.2, so spell damage is ×1.20.
            purityDamageBonus = b
                .comment("Extra spell damage at purity 150 (0.30 = x1.30). Healing and absorption of spells are not affected.")
                .translation(key("purityDamageBonus"))
                .defineInRange("damageBonus", 0.3, 0.0, 10.0);
            // At purity 50 the default gives 0.1, so absorption is ×1.10.
            purityRegenBonus = b
                .comment("Extra mana absorption at purity 150 (0.30 = x1.30).")
                .translation(key("purityRegenBonus"))
                .defineInRange("regenBonus", 0.3, 0.0, 10.0);
            // At purity 30 the default gives 0.5 × 30 / 150 = 0.1, so core growth is ×1.10.
            purityGrowthBonus = b
                .comment("Extra core growth at purity 150 (0.50 = x1.50), one more factor of the training multiplier.")
                .translation(key("purityGrowthBonus"))
                .defineInRange("growthBonus", 0.5, 0.0, 10.0);
            // Closes purity.
            b.pop();

            // Opens heat; here the stored keys match the field names.
            b.comment("Body heat")
                .translation(key("heat"))
                .push("heat");
            // At the default 2 per second, heat falls from the vent value of 70 to 0 in 35
            // seconds.
            passiveCoolingPerSecond = b
                .comment("Body heat removed per second outside meditation.")
                .translation(key("passiveCoolingPerSecond"))
                .defineInRange("passiveCoolingPerSecond", 2.0, 0.0, 100.0);
            // With the default chargeSeconds of 3, one full compression adds 3 × 8 = 24 heat.
            chargeHeatPerSecond = b
                .comment("Body heat added per second while compressing the core for a breakthrough.")
                .translation(key("chargeHeatPerSecond"))
                .defineInRange("chargeHeatPerSecond", 8.0, 0.0, 100.0);
            // Range 0 to 99, so the vent target always stays below the 100 that triggers a vent.
            overheatVentTo = b
                .comment("Reaching 100% heat vents the body down to this value and sets the player on fire.")
                .translation(key("overheatVentTo"))
                .defineInRange("overheatVentTo", 70.0, 0.0, 99.0);
            // An integer from 0 to 60; 0 is accepted.
            overheatFireSeconds = b
                .comment("Seconds the player burns when overheating.")
                .translation(key("overheatFireSeconds"))
                .defineInRange("overheatFireSeconds", 3, 0, 60);
            // Closes heat.
            b.pop();

            // Opens breakthrough.
            b.comment("Tribulation breakthrough (hold B)")
                .translation(key("breakthrough"))
                .push("breakthrough");
            // Range 0.5 to 30 seconds, so some hold time is always required.
            chargeSeconds = b
                .comment("Seconds B must be held to compress the core.")
                .translation(key("chargeSeconds"))
                .defineInRange("chargeSeconds", 3.0, 0.5, 30.0);
            // Attempting Circle 10 from Circle 9 at the upper bound 0.1 removes 9 × 0.1 = 0.9,
            // which leaves 10% before heat and purity.
            difficultyPerCircle = b
                .comment("Success chance removed per current Circle from a base of 100% (0.02 = -18% when attempting the 10th Circle); heat above 50% and this are what purity offsets.")
                .translation(key("difficultyPerCircle"))
                .defineInRange("difficultyPerCircle", 0.02, 0.0, 0.1);
            // Stored as damageInterrupts, a boolean defaulting to true.
            damageInterruptsBreakthrough = b
                .comment("Taking damage while compressing cancels the attempt (no penalty).")
                .translation(key("damageInterruptsBreakthrough"))
                .define("damageInterrupts", true);
            // Range 0 to 32 blocks; 0 is a valid setting.
            shockwaveRadius = b
                .comment("Radius in blocks of the arcane shockwave that pushes mobs away on success.")
                .translation(key("shockwaveRadius"))
                .defineInRange("shockwaveRadius", 6.0, 0.0, 32.0);
            // A boolean that defaults to true.
            announceTranscendence = b
                .comment("Tell the whole server when someone reaches the 10th Circle.")
                .translation(key("announceTranscendence"))
                .define("announceTranscendence", true);
            // Closes breakthrough.
            b.pop();

            // Opens backlash; its keys drop the backlash prefix (damageFraction, canKill,
            // fractureSeconds).
            b.comment("Mana Backlash (failed breakthrough)")
                .translation(key("backlash"))
                .push("backlash");
            // For a player with 20 max health, the default 0.4 deals 8 health, which is four
            // hearts. At 1.0 it deals the full 20.
            backlashDamageFraction = b
                .comment("True damage dealt as a fraction of max health.")
                .translation(key("backlashDamageFraction"))
                .defineInRange("damageFraction", 0.4, 0.0, 1.0);
            // Stored as canKill; defaults to false.
            backlashCanKill = b
                .comment("If false, backlash damage always leaves at least half a heart.")
                .translation(key("backlashCanKill"))
                .define("canKill", false);
            // Range 0 to 86,400 seconds, which is one day. The default 60 is one minute.
            backlashFractureSeconds = b
                .comment("Seconds of meditation needed to mend the core after a backlash.")
                .translation(key("backlashFractureSeconds"))
                .defineInRange("fractureSeconds", 60, 0, 86400);
            // Closes backlash.
            b.pop();

            // Opens vessel; its keys keep the rupture prefix.
            b.comment("Vessel rupture (Circle 7+ attempted with a mortal body)")
                .translation(key("vessel"))
                .push("vessel");
            // The default 300 is five minutes, five times the backlash mend time of 60.
            ruptureFractureSeconds = b
                .comment("Seconds of meditation needed to mend the core after a vessel rupture.")
                .translation(key("ruptureFractureSeconds"))
                .defineInRange("ruptureFractureSeconds", 300, 0, 86400);
            // In seconds, from 0 to 600.
            ruptureBlindnessSeconds = b
                .comment("Blindness duration after a rupture.")
                .translation(key("ruptureBlindnessSeconds"))
                .defineInRange("ruptureBlindnessSeconds", 10, 0, 600);
            // In seconds, from 0 to 600; the default 60 is one minute.
            ruptureHemorrhageSeconds = b
                .comment("Hemorrhage (no healing) duration after a rupture.")
                .translation(key("ruptureHemorrhageSeconds"))
                .defineInRange("ruptureHemorrhageSeconds", 60, 0, 600);
            // Closes vessel.
            b.pop();

            // Opens fracture.
            b.comment("Core fracture")
                .translation(key("fracture"))
                .push("fracture");
            // Stored as regenMultiplier with range 0 to 1, so a fracture can slow absorption or
            // stop it at 0 but never speed it up.
            fractureRegenMultiplier = b
                .comment("Mana absorption multiplier while the core is fractured.")
                .translation(key("fractureRegenMultiplier"))
                .defineInRange("regenMultiplier", 0.5, 0.0, 1.0);
            // Stored as passiveHealing; defaults to false.
            fracturePassiveHealing = b
                .comment("If true, a fractured core also mends outside meditation (at a quarter of the speed).")
                .translation(key("fracturePassiveHealing"))
                .define("passiveHealing", false);
            // Closes fracture.
            b.pop();

            // The section path is dragon_heart with an underscore, while its translation key is
            // the camel-case dragonHeart.
            b.comment("Primordial Dragon Heart")
                .translation(key("dragonHeart"))
                .push("dragon_heart");
            // A probability from 0 to 1 stored as dropChance; the default 1.0 means every time.
            heartDropChance = b
                .comment("Chance that a slain dragon (entity tag mana_awakened:dragon_heart_bearers) drops a Primordial Dragon Heart.")
                .translation(key("heartDropChance"))
                .defineInRange("dropChance", 1.0, 0.0, 1.0);
            // Range 1 to 3,600 seconds, so the ritual always takes at least one second.
            ritualSeconds = b
                .comment("Seconds of uninterrupted meditation, holding the heart, needed to absorb it.")
                .translation(key("ritualSeconds"))
                .defineInRange("ritualSeconds", 30, 1, 3600);
            // The default 20 health equals ten hearts.
            dragonVeinsHealthBonus = b
                .comment("Permanent max health granted by Dragon Veins (vessel tier 1).")
                .translation(key("dragonVeinsHealthBonus"))
                .defineInRange("dragonVeinsHealthBonus", 20.0, 0.0, 1000.0);
            // Its upper bound is the constant CircleTier.MAX_CIRCLE, so the allowed range follows
            // that constant.
            ancientDragonMinCircle = b
                .comment("Circle required before a second heart can be absorbed for Ancient Dragon God (vessel tier 2).")
                .translation(key("ancientDragonMinCircle"))
                .defineInRange("ancientDragonMinCircle", 9, 0, CircleTier.MAX_CIRCLE);
            // It replaces the first tier's 20, so at the defaults the second heart adds another 20
            // health, bringing the total to 40.
            ancientDragonHealthBonus = b
                .comment("Total permanent max health granted by Ancient Dragon God (replaces the Dragon Veins bonus).")
                .translation(key("ancientDragonHealthBonus"))
                .defineInRange("ancientDragonHealthBonus", 40.0, 0.0, 1000.0);
            // Range 0 to 1; the default 0.10 is ten percentage points.
            ancientDragonSuccessBonus = b
                .comment("Breakthrough success chance added by Ancient Dragon God.")
                .translation(key("ancientDragonSuccessBonus"))
                .defineInRange("ancientDragonSuccessBonus", 0.10, 0.0, 1.0);
            // Read as 1 plus this value, so 2.0 gives ×3 and 0.5 would give ×1.5.
            dragonVeinsGrowthBonus = b
                .comment("Core growth added by Dragon Veins, as a multiple of the base rate (2.0 = three times as fast). The strongest single refinement.")
                .translation(key("dragonVeinsGrowthBonus"))
                .defineInRange("dragonVeinsGrowthBonus", 2.0, 0.0, 100.0);
            // It replaces the Dragon Veins value, so at the defaults growth steps from ×3 to ×5.
            ancientDragonGrowthBonus = b
                .comment("Total core growth granted by Ancient Dragon God (replaces the Dragon Veins value; 4.0 = five times as fast).")
                .translation(key("ancientDragonGrowthBonus"))
                .defineInRange("ancientDragonGrowthBonus", 4.0, 0.0, 100.0);
            // Closes dragon_heart.
            b.pop();

            // Opens refinement.
            b.comment("Body refinements: Warden Meridians, Nether Star, Netherite and the other rare materials a cultivator can absorb")
                .translation(key("refinement"))
                .push("refinement");
            // Range 0 to 5. At 2.0 the refinements' combined 100 purity points become 200, above
            // the 150 that the purity section names as the top.
            refinementEffectScale = b
                .comment("Multiplies every number a refinement grants (core growth, health, armour, purity points). 0 turns them all off.")
                .translation(key("refinementEffectScale"))
                .defineInRange("effectScale", 1.0, 0.0, 5.0);
            // Range 1 to 3,600 seconds, with a default of 15, half the dragon heart ritual.
            refinementRitualSeconds = b
                .comment("Seconds of uninterrupted meditation, crouching with the material in the main hand, needed to absorb it.")
                .translation(key("refinementRitualSeconds"))
                .defineInRange("ritualSeconds", 15, 1, 3600);
            // A probability from 0 to 1; the default 1.0 means every slain bearer drops them.
            wardenMeridianDropChance = b
                .comment("Chance that a slain Warden (entity tag mana_awakened:warden_meridian_bearers) drops Warden Meridians.")
                .translation(key("wardenMeridianDropChance"))
                .defineInRange("wardenMeridianDropChance", 1.0, 0.0, 1.0);
            // A probability from 0 to 1 with default 1.0.
            abyssalEyeDropChance = b
                .comment("Chance that a slain Elder Guardian (entity tag mana_awakened:abyssal_eye_bearers) drops an Abyssal Eye.")
                .translation(key("abyssalEyeDropChance"))
                .defineInRange("abyssalEyeDropChance", 1.0, 0.0, 1.0);
            // Closes refinement.
            b.pop();

            // Opens trial; the keys are short (enabled, fromCircle, seconds, difficulty,
            // failFractureSeconds, arenaRadius).
            b.comment("Heavenly trials: from a high Circle on, a successful breakthrough must be earned in battle")
                .translation(key("trial"))
                .push("trial");
            // Stored as enabled.
            trialsEnabled = b
                .comment("If false, breakthroughs never need a trial. Trials are also skipped on Peaceful difficulty.")
                .translation(key("trialsEnabled"))
                .define("enabled", true);
            // At 9 only the breakthrough into Circle 10 asks for a trial. At 0 every breakthrough
            // does.
            trialFromCircle = b
                .comment("The Circle you must already have reached for the next breakthrough to need a trial (5 = Circles 6 to 10 each ask for one).")
                .translation(key("trialFromCircle"))
                .defineInRange("fromCircle", 5, 0, 9);
            // Range 20 to 3,600 seconds; the default 180 is three minutes.
            trialSeconds = b
                .comment("Seconds the heavens give you to defeat every guardian.")
                .translation(key("trialSeconds"))
                .defineInRange("seconds", 180, 20, 3600);
            // Range 0.1 to 10; at 2.0 guardians have twice the health and deal twice the damage.
            trialDifficulty = b
                .comment("Multiplies the health and damage of the trial guardians.")
                .translation(key("trialDifficulty"))
                .defineInRange("difficulty", 1.0, 0.1, 10.0);
            // Range 0 to 86,400 seconds.
            trialFailFractureSeconds = b
                .comment("Seconds of meditation needed to mend the core after a failed trial (the core is also emptied).")
                .translation(key("trialFailFractureSeconds"))
                .defineInRange("failFractureSeconds", 30, 0, 86400);
            // Range 8 to 256 blocks.
            trialArenaRadius = b
                .comment("Blocks you may stray from where the trial began before it counts as fleeing.")
                .translation(key("trialArenaRadius"))
                .defineInRange("arenaRadius", 48, 8, 256);
            // Closes trial.
            b.pop();

            // Opens world.
            b.comment("Ambient mana, the Meditation Formation and the Mana Condenser")
                .translation(key("world"))
                .push("world");
            // At the upper bound 4, a tier-5 formation gives 4^5 = 1,024 times plain meditation,
            // against 2^5 = 32 at the default.
            circleTierGrowth = b
                .comment("Core-growth multiplier of a Meditation Formation of tier N, compared with plain meditation, is this value to the power N (2.0 gives x2, x4, x8, x16, x32).")
                .translation(key("tierGrowth"))
                .defineInRange("tierGrowth", 2.0, 1.0, 4.0);
            // A boolean that defaults to true.
            leylinesEnabled = b
                .comment("Natural mana-rich regions (leylines) in the overworld, found by walking: the ambient mana there is higher.")
                .translation(key("leylinesEnabled"))
                .define("leylinesEnabled", true);
            // Range 0 to 20.
            leylineStrength = b
                .comment("Extra ambient mana at the heart of a leyline region.")
                .translation(key("leylineStrength"))
                .defineInRange("leylineStrength", 2.0, 0.0, 20.0);
            // Range 0 to 20; the default 0.5 is half the dense-biome default of 1.0.
            richBiomeBonus = b
                .comment("Extra ambient mana in biomes of the tag mana_awakened:mana_rich.")
                .translation(key("richBiomeBonus"))
                .defineInRange("richBiomeBonus", 0.5, 0.0, 20.0);
            denseBiomeBonus = b
                .comment("Extra ambient mana in biomes of the tag mana_awakened:mana_dense.")
                .translation(key("denseBiomeBonus"))
                .defineInRange("denseBiomeBonus", 1.0, 0.0, 20.0);
            // Range 1 to 100, so the ceiling never drops below 1.
            maxAmbient = b
                .comment("Ambient mana never rises above this, however many condensers and leylines overlap.")
                .translation(key("maxAmbient"))
                .defineInRange("maxAmbient", 6.0, 1.0, 100.0);
            // At 20 ticks a second, the default 200 FE per tick is 4,000 FE per second.
            condenserFePerTick = b
                .comment("Forge Energy per tick a freshly placed Mana Condenser is set to (its screen changes it).")
                .translation(key("condenserFePerTick"))
                .defineInRange("condenserFePerTick", 200, 1, 1_000_000);
            // Range 2 to 64 blocks with a default of 12.
            condenserRadius = b
                .comment("Radius in blocks of a freshly placed Mana Condenser's field (its screen changes it). Also the reference size: the same Forge Energy spread over a bigger radius gives a thinner field.")
                .translation(key("condenserRadius"))
                .defineInRange("condenserRadius", 12, 2, 64);
            // Range 0 to 20; at 0 condensers add no ambient mana.
            condenserPower = b
                .comment("Extra ambient mana across the whole field of a Mana Condenser running at the default Forge Energy and radius. This also sets the exchange rate: more energy gives proportionally more mana (and a bigger radius spreads it thinner), up to the ambient ceiling.")
                .translation(key("condenserPower"))
                .defineInRange("condenserPower", 1.0, 0.0, 20.0);
            // Range 10 to 1,000,000. The default 10,000 is fifty times the default per-tick
            // setting.
            condenserMaxEnergy = b
                .comment("The most Forge Energy per tick a Mana Condenser can be set to burn.")
                .translation(key("condenserMaxEnergy"))
                .defineInRange("condenserMaxEnergy", 10_000, 10, 1_000_000);
            // Range 4 to 64 blocks with a default of 32.
            condenserMaxRadius = b
                .comment("The largest field radius a Mana Condenser can be set to.")
                .translation(key("condenserMaxRadius"))
                .defineInRange("condenserMaxRadius", 32, 4, 64);
            // One switch for both boosts described by the next two entries.
            cropGrowthBoost = b
                .comment("Crops, saplings-like growers and seeds (Mystical Agriculture included) grow faster where the ambient mana is above 1 (this switch covers both the forced growth ticks and the extra random ticks).")
                .translation(key("cropGrowthBoost"))
                .define("cropGrowthBoost", true);
            // With the default 0.5, ambient 1.5 gives 25% and ambient 2.8 reaches the 90% ceiling.
            cropForcedGrowth = b
                .comment("Chance that a growth tick is forced to succeed, per point of ambient mana above 1 (0.5 at ambient 2.0 = 50%, never above 90%).")
                .translation(key("cropForcedGrowth"))
                .defineInRange("cropForcedGrowth", 0.5, 0.0, 1.0);
            // At ambient 3 the default gives (3 - 1) × 4 = 8 extra ticks, which is nine times the
            // normal speed.
            cropGrowthSpeed = b
                .comment("Growers near a player (tag mana_awakened:growers) get extra random ticks: (ambient - 1) x this many times as many as the world gives them. 4.0 at ambient 2 = five times as fast, at ambient 6 = twenty-one times; 0 turns the extra ticks off.")
                .translation(key("cropGrowthSpeed"))
                .defineInRange("cropGrowthSpeed", 4.0, 0.0, 30.0);
            // Closes world.
            b.pop();

            // Opens magic, which also holds the Codex switch defined last.
            b.comment("Spells, passives and the Codex")
                .translation(key("magic"))
                .push("magic");
            // A boolean that defaults to true.
            spellsAffectEnvironment = b
                .comment("Spells with an elemental terrain effect (fire, frost, lightning, earth, wind, nature, water) may change blocks; each spell also has its own switch in the altar workshop. False turns it off for everyone.")
                .translation(key("spellsAffectEnvironment"))
                .define("spellsAffectEnvironment", true);
            // Range 1 to 20,000 blocks per cast.
            spellTerrainLimit = b
                .comment("The most blocks one cast of a spell may change or place (an elemental impact, a bridge, a wall, a volcano...). Each block is also written to the terrain journal, which the Rewind spell can undo.")
                .translation(key("spellTerrainLimit"))
                .defineInRange("spellTerrainLimit", 1500, 1, 20_000);
            // A boolean that defaults to true.
            spellsMayChangeSky = b
                .comment("Spells may change the weather and the time of day (storms, rain, winter, sunrise, nightfall). False forbids it for everyone, for servers where the sky belongs to all players.")
                .translation(key("spellsMayChangeSky"))
                .define("spellsMayChangeSky", true);
            // A boolean that defaults to true.
            spellsMayTeleport = b
                .comment("Spells may carry players across the world: home, anchors, structures and gates to other dimensions. False forbids it for everyone.")
                .translation(key("spellsMayTeleport"))
                .define("spellsMayTeleport", true);
            // A boolean that defaults to true; per the entry text, each spell's own switch also
            // applies.
            spellsMayDestroy = b
                .comment("Spells whose own destruction switch is on may tear blocks out of the world (craters, tunnels, flattened hills). Off by default on the spell; this false forbids it for everyone.")
                .translation(key("spellsMayDestroy"))
                .define("spellsMayDestroy", true);
            // Range 1 to 200,000 blocks; the default 3,000 is twice the terrain limit.
            spellDestructionLimit = b
                .comment("The most blocks one cast of a spell with destruction on may break (across all its impacts).")
                .translation(key("spellDestructionLimit"))
                .defineInRange("spellDestructionLimit", 3000, 1, 200_000);
            // Range 2 to 48 blocks.
            spellDestructionRadius = b
                .comment("The widest crater, in blocks, one impact may dig.")
                .translation(key("spellDestructionRadius"))
                .defineInRange("spellDestructionRadius", 14, 2, 48);
            // Only blocks strictly harder than the value survive. At the default 50, obsidian at
            // 50 is not harder and can be broken.
            spellDestructionHardness = b
                .comment("Blocks harder than this (stone 1.5, obsidian 50) survive destruction spells; unbreakable blocks always do.")
                .translation(key("spellDestructionHardness"))
                .defineInRange("spellDestructionHardness", 50.0, 0.0, 3.6e6);
            // Defined last inside magic, so it is stored at magic.giveCodexOnFirstJoin.
            giveCodexOnFirstJoin = b
                .comment("Give every new player a Cultivator's Codex the first time they join.")
                .translation(key("giveCodexOnFirstJoin"))
                .define("giveCodexOnFirstJoin", true);
            // Closes magic.
            b.pop();

            // Opens integration.
            b.comment("Iron's Spells 'n Spellbooks, Ars Nouveau and Mahou Tsukai integration")
                .translation(key("integration"))
                .push("integration");
            // The master switch for the three per-mod switches that follow.
            unifyMagicMods = b
                .comment("Replace the mana of installed magic mods with the Mana Awakened core (one shared pool, their own regeneration off).")
                .translation(key("unifyMagicMods"))
                .define("unifyMagicMods", true);
            // A boolean that defaults to true.
            unifyIrons = b
                .comment("Share the core with Iron's Spells 'n Spellbooks (ignored when unifyMagicMods is false).")
                .translation(key("unifyIrons"))
                .define("unifyIrons", true);
            // A boolean that defaults to true.
            unifyArs = b
                .comment("Share the core with Ars Nouveau (ignored when unifyMagicMods is false).")
                .translation(key("unifyArs"))
                .define("unifyArs", true);
            // A boolean that defaults to true.
            unifyMahou = b
                .comment("Share the core with Mahou Tsukai (ignored when unifyMagicMods is false).")
                .translation(key("unifyMahou"))
                .define("unifyMahou", true);
            // At the default 40, spending half a core's worth adds 20 heat.
            heatPerCapacitySpent = b
                .comment("Body heat gained by casting: spending a full core's worth of mana adds this many heat points.")
                .translation(key("heatPerCapacitySpent"))
                .defineInRange("heatPerCapacitySpent", 40.0, 0.0, 1000.0);
            // Stored as referencePool. With scale 0.1 and exponent 0.9, the multiplier first
            // exceeds 1 near a capacity of 1,290, where 0.1 × 12.9^0.9 ≈ 1.
            externalReferencePool = b
                .comment("Cost scaling of other mods' spells: the core pays their cost x max(1, externalCostScale x (core capacity / referencePool)^exponent), so a big core",
                         "does not make their fixed costs free. The capacity is the live one. A 10-mana spell with a capacity of 5,000, exponent 0.9 and scale 0.1 costs about 34.")
                .translation(key("externalReferencePool"))
                .defineInRange("referencePool", 100.0, 1.0, 1.0e9);
            // Range 0.01 to 1. At 0.01 with exponent 0.9 and pool 100, a 10-mana spell stays at 10
            // until the capacity passes roughly 167,000.
            externalCostScale = b
                .comment("Multiplies the cost scaling of other mods' spells (1.0 = the scaling of 1.0.0, 0.1 = ten times cheaper). The multiplier never goes below 1:",
                         "a 10-mana spell costs 10 at a capacity of 1,000, about 34 at 5,000 and about 144 at 25,000.")
                .translation(key("externalCostScale"))
                .defineInRange("externalCostScale", 0.1, 0.01, 1.0);
            // With exponent 0 the power term is 1, so the product equals the scale. Because the
            // scale is at most 1, the max keeps the multiplier at exactly 1.
            ironsCostExponent = b
                .comment("Exponent of the cost scaling for Iron's Spells 'n Spellbooks (0 = their costs as they are).")
                .translation(key("ironsCostExponent"))
                .defineInRange("ironsCostExponent", 0.9, 0.0, 2.0);
            // Range 0 to 2 with default 0.9, matching Iron's Spells.
            arsCostExponent = b
                .comment("Exponent of the cost scaling for Ars Nouveau.")
                .translation(key("arsCostExponent"))
                .defineInRange("arsCostExponent", 0.9, 0.0, 2.0);
            // At capacity 5,000 with scale 0.1, the lower default 0.85 gives 0.1 × 50^0.85 ≈ 2.8,
            // so a 10-mana spell costs about 28 instead of 34.
            mahouCostExponent = b
                .comment("Exponent of the cost scaling for Mahou Tsukai.")
                .translation(key("mahouCostExponent"))
                .defineInRange("mahouCostExponent", 0.85, 0.0, 2.0);
            // Stored as powerCircles1to2. The default 0 adds no damage at these Circles.
            externalPowerCircles1to2 = b
                .comment("Extra damage of other mods' spells by the caster's Circle (0.2 = +20%; damage only), here for Circles 0 to 2. Multiplied with the purity damage buff.")
                .translation(key("externalPowerCircles1to2"))
                .defineInRange("powerCircles1to2", 0.0, 0.0, 100.0);
            // At the default 0.2 the multiplier is ×1.2.
            externalPowerCircles3to4 = b
                .comment("The same for Circles 3 and 4.")
                .translation(key("externalPowerCircles3to4"))
                .defineInRange("powerCircles3to4", 0.2, 0.0, 100.0);
            // At the default 0.5 the multiplier is ×1.5.
            externalPowerCircles5to6 = b
                .comment("The same for Circles 5 and 6.")
                .translation(key("externalPowerCircles5to6"))
                .defineInRange("powerCircles5to6", 0.5, 0.0, 100.0);
            // At the default 1.0 the multiplier is ×2.
            externalPowerCircles7to9 = b
                .comment("The same for Circles 7 to 9.")
                .translation(key("externalPowerCircles7to9"))
                .defineInRange("powerCircles7to9", 1.0, 0.0, 100.0);
            // At Circle 10 with the default 1.5 and purity damage 0.3, the product is 2.5 × 1.3 =
            // 3.25.
            externalPowerCircle10 = b
                .comment("The same for Circle 10.")
                .translation(key("externalPowerCircle10"))
                .defineInRange("powerCircle10", 1.5, 0.0, 100.0);
            // Range 1 to 100. The default 4 sits above the 3.25 that the defaults reach at Circle
            // 10 and purity 150.
            maxExternalPowerMultiplier = b
                .comment("The highest total damage multiplier other mods' spells can get from the Circle and purity together.")
                .translation(key("maxExternalPowerMultiplier"))
                .defineInRange("maxExternalPowerMultiplier", 4.0, 1.0, 100.0);
            // Closes integration.
            b.pop();

            // Opens network.
            b.comment("Networking")
                .translation(key("network"))
                .push("network");
            // At 20 ticks a second, the default 5 is a quarter second and the upper bound 100 is
            // five seconds.
            syncIntervalTicks = b
                .comment("Minimum ticks between routine mana updates sent to each player (events always sync instantly).")
                .translation(key("syncIntervalTicks"))
                .defineInRange("syncIntervalTicks", 5, 1, 100);
            // The default 20 ticks is one correction per second; the range runs from 1 to 200.
            auraCorrectionTicks = b
                .comment("Ticks between aura clock corrections sent to nearby players while someone compresses their core or absorbs a Dragon Heart (state changes are always sent at once).")
                .translation(key("auraCorrectionTicks"))
                .defineInRange("auraCorrectionTicks", 20, 1, 200);
            // Closes network, the last server section.
            b.pop();
        }
    }

    /** Which on-screen mana HUD is drawn. Translated names come from the matching
     *  translation keys. */
    public enum HudStyle implements TranslatableEnum {
        /** The radial Mana Heart with arcane rings. */
        HEART,
        /** A compact text readout. */
        SIMPLE,
        /** Nothing. */
        OFF;

        /**
         * Builds the key from the lowercase constant name. For example, SIMPLE gives
         * mana_awakened.configuration.hud_style.simple.
         */
        @Override
        public Component getTranslatedName() {
            return Component.translatable(key("hud_style." + name().toLowerCase(Locale.ROOT)));
        }
    }

    /** The screen corner the mana HUD sits in. */
    public enum HudAnchor implements TranslatableEnum {
        /**
         * Each corner is the combination of two booleans, returned by right() and bottom().
         */
        BOTTOM_LEFT, BOTTOM_RIGHT, TOP_LEFT, TOP_RIGHT;

        /**
         * True for both right-hand corners. TOP_LEFT gives false here and false in bottom().
         */
        public boolean right() {
            return this == BOTTOM_RIGHT || this == TOP_RIGHT;
        }

        /**
         * True for both bottom corners; BOTTOM_RIGHT is true in both methods.
         */
        public boolean bottom() {
            return this == BOTTOM_LEFT || this == BOTTOM_RIGHT;
        }

        /**
         * For example, TOP_RIGHT gives mana_awakened.configuration.hud_anchor.top_right.
         */
        @Override
        public Component getTranslatedName() {
            // Locale.ROOT keeps the underscores and letters stable in any locale.
            return Component.translatable(key("hud_anchor." + name().toLowerCase(Locale.ROOT)));
        }
    }

    /** The two HUD looks. CALM drifts one hue at a time through the spectrum;
     *  CLASSIC is the rainbow look. */
    public enum HudLook implements TranslatableEnum {
        /**
         * The default in the client spec is CALM.
         */
        CALM, CLASSIC;

        /**
         * CLASSIC gives mana_awakened.configuration.hud_look.classic.
         */
        @Override
        public Component getTranslatedName() {
            return Component.translatable(key("hud_look." + name().toLowerCase(Locale.ROOT)));
        }
    }

    /** How much world-space aura effect the client renders.
     *  {@code FULL} draws all aura effects, {@code REDUCED} fewer rings and no vortex
     *  ribbons, {@code OFF} nothing. */
    public enum WorldFxLevel implements TranslatableEnum {
        /**
         * The default in the client spec is FULL.
         */
        FULL, REDUCED, OFF;

        /**
         * The key tree is world_fx, the same spelling as the client section path.
         */
        @Override
        public Component getTranslatedName() {
            return Component.translatable(key("world_fx." + name().toLowerCase(Locale.ROOT)));
        }
    }

    /** The modifier that lets the mouse wheel drive the quick target menu instead of the
     *  hotbar. */
    public enum ScrollModifier implements TranslatableEnum {
        /**
         * OFF is itself a constant, so "no modifier" is a regular choice rather than a null.
         */
        SHIFT, CONTROL, ALT, OFF;

        /**
         * CONTROL gives mana_awakened.configuration.scroll_modifier.control.
         */
        @Override
        public Component getTranslatedName() {
            return Component.translatable(key("scroll_modifier." + name().toLowerCase(Locale.ROOT)));
        }
    }

    /**
     * Client-side entries, filled the same way as Server on their own builder, under three
     * sections: hud, world_fx and quick_targets.
     */
    public static final class Client {
        /**
         * Stored at hud.style with default HEART.
         */
        public final ModConfigSpec.EnumValue<HudStyle> hudStyle;
        /**
         * Stored at hud.look.
         */
        public final ModConfigSpec.EnumValue<HudLook> hudLook;
        /**
         * Stored at hud.hudAnchor with default TOP_LEFT.
         */
        public final ModConfigSpec.EnumValue<HudAnchor> hudAnchor;
        /**
         * Range -400 to 400 GUI pixels.
         */
        public final ModConfigSpec.IntValue hudOffsetX;
        public final ModConfigSpec.IntValue hudOffsetY;
        /**
         * Range 0.5 to 2.0.
         */
        public final ModConfigSpec.DoubleValue hudScale;
        public final ModConfigSpec.BooleanValue hudTextPlate;
        /**
         * Stored at hud.temperedHealthBar, not under the field's name.
         */
        public final ModConfigSpec.BooleanValue showHealthBar;
        /**
         * Stored at hud.temperedArmorBar.
         */
        public final ModConfigSpec.BooleanValue showArmorBar;
        public final ModConfigSpec.BooleanValue showBarNumbers;
        public final ModConfigSpec.BooleanValue hideOtherManaBars;
        /**
         * Stored at world_fx.level but translated as worldFxLevel.
         */
        public final ModConfigSpec.EnumValue<WorldFxLevel> worldFx;
        public final ModConfigSpec.BooleanValue ownAuraFirstPerson;
        /**
         * Range 8 to 256 blocks.
         */
        public final ModConfigSpec.DoubleValue auraRenderDistance;
        public final ModConfigSpec.DoubleValue auraBrightness;
        /**
         * Stored at quick_targets.scrollModifier.
         */
        public final ModConfigSpec.EnumValue<ScrollModifier> quickTargetScroll;

        /**
         * Each push is matched by a pop before the next one, so all three sections are top-level
         * in the client file.
         */
        Client(ModConfigSpec.Builder b) {
            // Opens hud; the enum and appearance entries below are stored under it.
            b.comment("Heads-up display")
                .translation(key("hud"))
                .push("hud");
            // defineEnum takes its type from the default value, so only HudStyle constants are
            // valid here.
            hudStyle = b
                .comment("HEART = radial Mana Heart with arcane rings, SIMPLE = compact text readout, OFF = nothing.")
                .translation(key("hudStyle"))
                .defineEnum("style", HudStyle.HEART);
            // Stored as look with default CALM.
            hudLook = b
                .comment("CALM (default) = one hue at a time drifting through the spectrum at Circle 10 (a full cycle in about 90 s), gentle ring speeds,",
                         "soft inner rings and a solid gauge; CLASSIC = the 3.8.0 look (a rainbow across the rings and the gauge, the fast outer rings).")
                .translation(key("hudLook"))
                .defineEnum("look", HudLook.CALM);
            // The default TOP_LEFT gives false from both right() and bottom().
            hudAnchor = b
                .comment("The screen corner the mana HUD (the Mana Heart or the simple readout, with its core, purity and heat lines and the spend feedback) sits in.",
                         "TOP_LEFT keeps it clear of the chat; the selected spell slot stays bottom-right whatever this says.")
                .translation(key("hudAnchor"))
                .defineEnum("hudAnchor", HudAnchor.TOP_LEFT);
            // Range -400 to 400 with default 0.
            hudOffsetX = b
                .comment("Horizontal distance of the mana HUD from its corner, in GUI pixels; positive moves it towards the middle of the screen.",
                         "It never leaves the screen, whatever the offset.")
                .translation(key("hudOffsetX"))
                .defineInRange("hudOffsetX", 0, -400, 400);
            // Range -400 to 400 with default 6.
            hudOffsetY = b
                .comment("Vertical distance of the mana HUD from its corner, in GUI pixels; positive moves it towards the middle of the screen.",
                         "The default 6 keeps the top line of the simple readout below the first boss bar in a top corner.")
                .translation(key("hudOffsetY"))
                .defineInRange("hudOffsetY", 6, -400, 400);
            // Range 0.5 to 2.0, so the HUD is at most doubled and at least halved by this setting.
            hudScale = b
                .comment("Size multiplier of the whole mana HUD (shrunk further when the window is too small to hold it).")
                .translation(key("hudScale"))
                .defineInRange("hudScale", 1.0, 0.5, 2.0);
            // A boolean that defaults to true.
            hudTextPlate = b
                .comment("Draw a faint dark plate behind the mana HUD's text, so it stays readable over busy terrain.")
                .translation(key("hudTextPlate"))
                .define("hudTextPlate", true);
            // Stored as temperedHealthBar; defaults to false.
            showHealthBar = b
                .comment("Replace the vanilla heart rows with the tempered health bar (always off when Overflowing Bars or Murim Body Tempering is installed). Off by default.")
                .translation(key("showHealthBar"))
                .define("temperedHealthBar", false);
            // Stored as temperedArmorBar; defaults to false.
            showArmorBar = b
                .comment("Replace the vanilla armour icons with the innate armour / toughness bars. Off by default.")
                .translation(key("showArmorBar"))
                .define("temperedArmorBar", false);
            // A boolean that defaults to true.
            showBarNumbers = b
                .comment("Print the health value on the tempered health bar.")
                .translation(key("showBarNumbers"))
                .define("showBarNumbers", true);
            // A boolean that defaults to true.
            hideOtherManaBars = b
                .comment("Hide the mana bars of Iron's Spells 'n Spellbooks, Ars Nouveau and Mahou Tsukai: the Mana Heart is the only mana display.")
                .translation(key("hideOtherManaBars"))
                .define("hideOtherManaBars", true);
            // Closes hud before world_fx opens.
            b.pop();

            // The section path world_fx uses an underscore, while its translation key is worldFx.
            b.comment("World-space aura effects")
                .translation(key("worldFx"))
                .push("world_fx");
            // Stored as level with default FULL.
            worldFx = b
                .comment("FULL = all aura effects, REDUCED = fewer rings and no vortex ribbons, OFF = none.")
                .translation(key("worldFxLevel"))
                .defineEnum("level", WorldFxLevel.FULL);
            // A boolean that defaults to true.
            ownAuraFirstPerson = b
                .comment("Also draw your own ground circle and vortex in first person (halos are never drawn around your own head in first person).")
                .translation(key("ownAuraFirstPerson"))
                .define("ownAuraFirstPerson", true);
            // Range 8 to 256 blocks with a default of 48.
            auraRenderDistance = b
                .comment("Auras of players farther away than this many blocks are not drawn.")
                .translation(key("auraRenderDistance"))
                .defineInRange("auraRenderDistance", 48.0, 8.0, 256.0);
            // Range 0.1 to 2.0, so effects can be dimmed or brightened but not switched off here.
            auraBrightness = b
                .comment("Intensity multiplier of every aura effect.")
                .translation(key("auraBrightness"))
                .defineInRange("auraBrightness", 1.0, 0.1, 2.0);
            // Closes world_fx.
            b.pop();

            // The path is quick_targets, while the translation key is quickTargets.
            b.comment("Quick target menu")
                .translation(key("quickTargets"))
                .push("quick_targets");
            // Stored as scrollModifier with default SHIFT.
            quickTargetScroll = b
                .comment("Held with the mouse wheel (no screen open), steps the one target of the selected spell (a world, an hour, a mode...) through the",
                         "targets starred for it in the quick target menu. SHIFT, CONTROL, ALT, or OFF to leave the wheel to the hotbar.")
                .translation(key("quickTargetScroll"))
                .defineEnum("scrollModifier", ScrollModifier.SHIFT);
            // Closes quick_targets, the last client section, before CLIENT_SPEC is built.
            b.pop();
        }
    }
}
