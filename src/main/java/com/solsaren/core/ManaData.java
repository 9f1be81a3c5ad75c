package com.solsaren.core;

import com.solsaren.SolsaRen;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.neoforged.neoforge.attachment.IAttachmentHolder;
import net.neoforged.neoforge.attachment.IAttachmentSerializer;

import org.jetbrains.annotations.Nullable;

/**
 * The persistent body of one player's mana system, stored per player.
 *
 * Persistence uses a Codec. The serializer never throws on read failures:
 * a partial decode uses safe defaults plus a warning, so damaged data
 * degrades instead of failing the load.
 *
 * Transient per-tick state (charge cooldowns, meditation bookkeeping) is
 * kept out of the codec.
 */
public final class ManaData {

  /**
   * Save-format version, written as its own field; old data without one decodes as v1.
   */
  public static final int DATA_VERSION = 8;
  /**
   * From version 5 a per-circle fullness list is stored; older saves kept a single
   * foundation fraction.
   */
  private static final int FULLNESS_VERSION = 5;
  /**
   * Version 5 stored threshold-relative fullness, converted once at load.
   */
  private static final int CEILING_FULLNESS_VERSION = 6;
  /**
   * From version 7 legacy second picks are stored; older saves derive them from
   * perfect clears their fullness did not earn.
   */
  private static final int STATIC_PURITY_VERSION = 7;
  /** From version 8 the personal threshold is stored. */
  private static final int PERSONAL_THRESHOLD_VERSION = 8;
  /**
   * Upper bound applied to purity received in a server snapshot.
   */
  public static final double MAX_PURITY = 150.0D;
  /**
   * One bit per circle, matching the ten fullness slots.
   */
  private static final int ALL_CIRCLE_BITS = 0b1111111111;
  private static final int LEGACY_VERSION = 1;
  /** Upper bound of body heat percentages. */
  public static final double MAX_PERCENT = 100.0D;

  // Bit mask spanning every defined refinement.
  private static final int ALL_REFINEMENTS = (1 << Refinement.VALUES.length) - 1;

  // Ticks the training flag holds after markTraining.
  private static final int TRAINING_HOLD_TICKS = 10;
  // Tolerance for capacity and fullness comparisons.
  private static final double FULL_EPSILON = 1.0E-6D;

  /** Health value meaning "never sampled" (a fresh player has no last-known hp yet). */
  public static final float NO_HEALTH = -1.0F;

  /**
   * ritualSubject == RITUAL_NONE means no ritual is bound to this player.
   */
  public static final int RITUAL_NONE = 0;

  /** Ritual subject of the dragon heart ritual. */
  public static final int RITUAL_DRAGON_HEART = 1;

  /** Refinement ritual subjects start here, offset by the refinement's ordinal. */
  private static final int RITUAL_REFINEMENT_BASE = 2;

  /**
   * The version field always writes the current DATA_VERSION. "foundation" is only read and never
   * written back. "health" is omitted while no positive sample exists, so it loads back as
   * NO_HEALTH.
   */
  public static final Codec<ManaData> CODEC = RecordCodecBuilder.create(
      instance ->
          instance
              .group(
                  Codec.INT
                      .lenientOptionalFieldOf("version")
                      .forGetter(data -> Optional.of(DATA_VERSION)),
                  Codec.INT
                      .lenientOptionalFieldOf("circle", 0)
                      .forGetter(ManaData::circle),
                  Codec.DOUBLE
                      .lenientOptionalFieldOf("mana", 0.0D)
                      .forGetter(ManaData::mana),
                  Codec.DOUBLE
                      .lenientOptionalFieldOf("body_heat", 0.0D)
                      .forGetter(ManaData::bodyHeat),
                  Codec.INT
                      .lenientOptionalFieldOf("vessel_tier", 0)
                      .forGetter(ManaData::vesselTier),
                  Codec.INT
                      .lenientOptionalFieldOf("fracture_ticks", 0)
                      .forGetter(ManaData::fractureTicks),
                  // v1 data has no core_capacity; the decoder then derives the
                  // capacity from the circle and threshold.
                  Codec.DOUBLE
                      .lenientOptionalFieldOf("core_capacity")
                      .forGetter(data -> Optional.of(data.coreCapacity)),
                  Codec.STRING
                      .listOf()
                      .lenientOptionalFieldOf("refinements")
                      .forGetter(data -> Optional.of(data.refinementIds())),
                  Codec.FLOAT
                      .lenientOptionalFieldOf("health")
                      .forGetter(
                          data ->
                              data.lastHealth > 0.0F
                                  ? Optional.of(data.lastHealth)
                                  : Optional.empty()),
                  Codec.DOUBLE
                      .lenientOptionalFieldOf("foundation")
                      .forGetter(data -> Optional.empty()),
                  Codec.FLOAT
                      .listOf()
                      .lenientOptionalFieldOf("fullness")
                      .forGetter(data -> Optional.of(data.fullnessList())),
                  Codec.INT
                      .lenientOptionalFieldOf("perfect_clears", 0)
                      .forGetter(ManaData::perfectClears),
                  Codec.INT
                      .lenientOptionalFieldOf("legacy_second_picks", 0)
                      .forGetter(ManaData::legacySecondPicks),
                  Codec.DOUBLE
                      .lenientOptionalFieldOf("threshold")
                      .forGetter(data -> Optional.of(data.threshold))
              )
              .apply(
                  instance,
                  ManaData::fromStorage
              )
  );

  /**
   * read never throws. A partial decode keeps what parsed and logs a warning, and a total failure
   * or exception yields a fresh ManaData. write returns null when encoding fails.
   */
  public static final IAttachmentSerializer<Tag, ManaData> SERIALIZER =
      new IAttachmentSerializer<>() {
        @Override
        public ManaData read(
            IAttachmentHolder holder, Tag tag, HolderLookup.Provider provider) {
          // Exceptions thrown from fromStorage or the codec land here rather than aborting the
          // holder's load.
          try {
            return CODEC
                .parse(NbtOps.INSTANCE, tag)
                .resultOrPartial(error ->
                    SolsaRen.LOGGER.warn(
                        "Mana data was damaged ({}); safe defaults were used " +
                        "where needed.",
                        error
                    ))
                .orElseGet(ManaData::new);
          } catch (RuntimeException exception) {
            SolsaRen.LOGGER.error(
                "Mana data could not be read; starting from defaults.",
                exception
            );
            return new ManaData();
          }
        }

        @Override
        @Nullable
        public Tag write(
            ManaData data, HolderLookup.Provider provider) {
          try {
            return CODEC
                .encodeStart(NbtOps.INSTANCE, data)
                .resultOrPartial(error ->
                    SolsaRen.LOGGER.error(
                        "Mana data could not be encoded: {}", error))
                .orElse(null);
          } catch (RuntimeException exception) {
            SolsaRen.LOGGER.error(
                "Mana data could not be saved.", exception);
            return null;
          }
        }
      };

  // ---------------------------------------------------------------------
  // Persistent state.
  // ---------------------------------------------------------------------

  private int circle;
  /**
   * Kept within 0 and maxMana by setMana.
   */
  private double mana;
  // Body heat, 0-100%.
  private double bodyHeat;
  // Id of the vessel currently housing the core (see VesselTier).
  private int vesselTier;
  /**
   * Ticks of core fracture still remaining; 0 means the core is whole.
   */
  private int fractureTicks;
  // Realized core capacity; maxMana follows it.
  private double coreCapacity = CircleTier.START_CAPACITY;
  /**
   * Fill per circle, 0-1: circle N's slot records how far a mastery of that
   * circle went.
   */
  private final float[] fullness = new float[CoreModel.CIRCLES];
  /**
   * Bit N set = perfect clear of circle N's mastery.
   */
  private int perfectClears;

  /** Historical second picks derived from perfect clears in older saves. */
  private int legacySecondPicks;

  /** Bit N set = refinement N is mastered (see Refinement#bit). */
  private int refinementMask;

  /** Mana the core requires of this player (their circle's threshold). */
  private double threshold = CoreModel.referenceThreshold(CoreModel.DEFAULTS, 0);

  /**
   * Last health sample, saved while positive; NO_HEALTH when never sampled.
   */
  private float lastHealth = NO_HEALTH;

  /** Purity derived from refinements and perfect clears. */
  private double purity;

  /** Refinement points only, displayed separately from purity. */
  private double refinementPurity;

  /** Mana cap; follows the core capacity. */
  private double maxMana = CircleTier.START_CAPACITY;

  /** The cap the core capacity grows toward. */
  private double ceilingCapacity = CoreModel.ceiling(threshold);

  /** Training rate published by the server. */
  private double trainingRate;

  /** Multipliers behind trainingRate, for transparency and comparisons. */
  private double growthTier = 1.0D;

  /**
   * Like the other growth factors, only setTrainingView and applyServerSnapshot write it, always
   * through finiteOrOne.
   */
  private double growthRefinement = 1.0D;

  private double growthPassive = 1.0D;

  private double growthPurity = 1.0D;

  private double growthFracture = 1.0D;

  // ---------------------------------------------------------------------
  // Transient runtime state for the current session.
  // ---------------------------------------------------------------------

  private boolean meditating;
  private int meditationTicks;
  private boolean seatedUntilRoom;
  /** Whether the current meditation holds a position anchor. */
  private boolean anchored;
  private double anchorX;
  private double anchorY;
  private double anchorZ;
  private boolean charging;
  private int chargeTicks;
  private int chargeGoalTicks;
  private boolean chargeRequested;
  private int toggleCooldown;
  private int chargeCooldown;
  /** Ritual progress in ticks. */
  private int ritualTicks;
  private int ritualGoalTicks;
  /** Bound ritual subject; 0 = none, else RITUAL_DRAGON_HEART, or
   *  RITUAL_REFINEMENT_BASE plus a refinement's ordinal. */
  private int ritualSubject;
  /** Ticks left before the training flag lapses (see markTraining). */
  private int trainingTicks;
  /**
   * True while the player counts as training (see markTraining).
   */
  private boolean training;
  /**
   * Density tier of the surroundings, broadcast by the server.
   */
  private int circleTier;
  /**
   * Ambient mana multiplier, at least 1.0.
   */
  private double ambient = 1.0D;
  /**
   * Written by setPassiveMultipliers. Changes never mark the data dirty.
   */
  private double passiveRegen = 1.0D;
  private double passiveGrowth = 1.0D;

  // ---------------------------------------------------------------------
  // Network sync bookkeeping (not persisted).
  // ---------------------------------------------------------------------

  private boolean dirty = true;
  /**
   * Advanced by isSyncDue and reset by markSynced.
   */
  private int ticksSinceSync;
  /**
   * Stat sync throttle: the last (mana, maxMana) pair sent in an external sync,
   * and the ticks since then.
   */
  private double externalSyncedMana = Double.NaN;
  private double externalSyncedMax = Double.NaN;
  /**
   * Advanced only inside isSyncDue.
   */
  private int ticksSinceExternalSync;
  /**
   * Aura key last sent; Long.MIN_VALUE before the first aura sync.
   */
  private long auraKeySent = Long.MIN_VALUE;
  private int ticksSinceAuraSync;

  /** Revision of the server snapshot currently applied (never persisted). */
  private int snapshotRevision;

  /**
   * Load order matters. The circle is clamped first because the legacy fullness loop reads it.
   * Fullness is settled before the v5 conversion and the perfect-clear split read it. The capacity
   * bounds must exist before mana is clamped, and the refinement mask must be filled before
   * refreshPurity runs.
   */
  private static ManaData fromStorage(
      Optional<Integer> storedVersion,
      int circle,
      double mana,
      double bodyHeat,
      int vesselTier,
      int fractureTicks,
      Optional<Double> storedCapacity,
      Optional<List<String>> storedRefinements,
      Optional<Float> storedHealth,
      Optional<Double> storedFoundation,
      Optional<List<Float>> storedFullness,
      int storedPerfectClears,
      int storedLegacySecondPicks,
      Optional<Double> storedThreshold) {
    // A save with no version field is treated as v1.
    int version = storedVersion.orElse(LEGACY_VERSION);
    // A newer format is still decoded. Fields this version does not know are ignored.
    if (version > DATA_VERSION) {
      SolsaRen.LOGGER.warn(
          "Mana data was saved by a newer Mana Awakened (format {} > {}); " +
          "reading what this version understands.",
          version,
          DATA_VERSION
      );
    }
    ManaData data = new ManaData();
    data.circle = CircleTier.clamp(circle);
    if (version < FULLNESS_VERSION) {
      // Legacy: foundation fraction f -> every reached circle starts at fraction f.
      float foundation = (float) clampUnit(storedFoundation.orElse(0.0D));
      // Legacy fill goes to every circle below the current one. Example: circle 3 with foundation
      // 0.4 sets slots 0, 1 and 2 to 0.4.
      for (int left = 0; left < Math.min(data.circle, CoreModel.CIRCLES); left++) {
        data.fullness[left] = foundation;
      }
    } else {
      // Null entries read as 0, entries past the tenth are dropped, and slots a short list leaves
      // out stay 0.
      List<Float> list = storedFullness.orElse(List.of());
      for (int i = 0; i < Math.min(list.size(), CoreModel.CIRCLES); i++) {
        Float value = list.get(i);
        data.fullness[i] = value == null ? 0.0F : (float) clampUnit(value);
      }
      // Saves older than v5 keep perfectClears at 0. Only the ten circle bits are kept.
      data.perfectClears = storedPerfectClears & ALL_CIRCLE_BITS;
    }
    CoreModel.Params params = CoreModel.configured();
    if (version >= FULLNESS_VERSION && version < CEILING_FULLNESS_VERSION) {
      // Version 5 fullness is threshold-relative; later versions are used as stored.
      float[] converted = CoreModel.fromThresholdFullness(params, data.fullness);
      // fullness is final, so the converted values are copied into it rather than replacing the
      // array.
      System.arraycopy(converted, 0, data.fullness, 0, CoreModel.CIRCLES);
    }
    // From v7 the legacy picks are read as stored. Older saves move every perfect clear their
    // fullness did not earn into legacySecondPicks, so secondPickMask keeps the same bits.
    // Example: clears 0b101 with fullness[2] below perfectFraction gives perfectClears 0b001 and
    // legacy picks 0b100.
    if (version >= STATIC_PURITY_VERSION) {
      data.legacySecondPicks = storedLegacySecondPicks & ALL_CIRCLE_BITS;
    } else {
      int unearned = unearnedPerfectClears(params, data.fullness, data.perfectClears);
      data.perfectClears &= ~unearned;
      data.legacySecondPicks = unearned;
    }

    double kept = storedThreshold.orElse(Double.NaN);
    // A stored threshold counts only from v8, and only when it is finite and at least 1.
    boolean valid = version >= PERSONAL_THRESHOLD_VERSION && Double.isFinite(kept) && kept >= 1.0D;

    // A stored threshold is trusted only from version 8; otherwise it is rebuilt
    // from the fullness history.
    data.threshold = data.circle == 0
        ? CoreModel.referenceThreshold(params, 0)
        : valid
            ? kept
            : CoreModel.thresholdFromHistory(params, data.fullness, data.circle);

    double floor = Math.max(1.0D, CoreModel.minimumCore(params, data.circle));
    // A non-transcendent ceiling is raised to at least the floor, so the min/max clamp below can
    // never invert.
    double ceiling = data.isTranscendent() ? Double.MAX_VALUE : Math.max(floor, CoreModel.ceiling(data.threshold));
    // A save without core_capacity uses the start core, raised to the floor.
    double stored = storedCapacity.orElse(Math.max(floor, CoreModel.startCore(params, data.circle, data.threshold)))
                        .doubleValue();
    double start = Math.max(floor, Math.min(ceiling, CoreModel.startCore(params, data.circle, data.threshold)));
    // Example: floor 10, ceiling 200 and stored 250 give 200. A NaN or infinite stored capacity
    // falls back to start.
    data.coreCapacity = Double.isFinite(stored) ? Math.max(floor, Math.min(ceiling, stored)) : start;
    data.maxMana = data.coreCapacity;
    // A transcendent core has no cap; its capacity stands in to keep the ceiling finite.
    data.ceilingCapacity = data.isTranscendent() ? data.coreCapacity : ceiling;
    // Mana is clamped only after the capacity is known. A non-finite value loads as empty.
    data.mana = Double.isFinite(mana) ? Math.max(0.0D, Math.min(data.coreCapacity, mana)) : 0.0D;
    data.bodyHeat = clampPercent(bodyHeat);
    data.vesselTier = VesselTier.byId(vesselTier).id();
    data.fractureTicks = Math.max(0, fractureTicks);
    // Ids Refinement.byId does not resolve are skipped silently.
    for (String id : storedRefinements.orElse(List.of())) {
      Refinement refinement = Refinement.byId(id);
      if (refinement != null) {
        data.refinementMask |= refinement.bit();
      }
    }
    // Purity is never stored. It is always rebuilt from the refinement mask and perfect clears.
    data.refreshPurity();
    data.setLastHealth(storedHealth.orElse(NO_HEALTH));
    return data;
  }

  /**
   * Returns the circles flagged as perfect whose recorded fill is below params.perfectFraction().
   */
  private static int unearnedPerfectClears(CoreModel.Params params, float[] fullness, int perfectClears) {
    int unearned = 0;
    for (int left = 0; left < CoreModel.CIRCLES; left++) {
      if ((perfectClears & (1 << left)) != 0 && fullness[left] < params.perfectFraction()) {
        unearned |= 1 << left;
      }
    }
    return unearned;
  }

  /**
   * Always holds all ten slots, including zeros, so a save keeps the list length fixed.
   */
  private List<Float> fullnessList() {
    List<Float> list = new ArrayList<>(fullness.length);
    for (float value : fullness) {
      list.add(value);
    }
    return list;
  }

  /**
   * NaN and infinities become 0 rather than being clamped.
   */
  private static double clampUnit(double value) {
    return Double.isFinite(value) ? Math.max(0.0D, Math.min(1.0D, value)) : 0.0D;
  }

  private static double clampPercent(double value) {
    if (!Double.isFinite(value)) {
      return 0.0D;
    }
    return Math.max(0.0D, Math.min(MAX_PERCENT, value));
  }

  public int circle() {
    return circle;
  }

  public double mana() {
    return mana;
  }

  /**
   * The mana cap mana is clamped to and shown against.
   */
  public double maxMana() {
    return maxMana;
  }

  /** Fill fractions per circle (read-only view, no copy). */
  public float[] fullnessHistory() {
    return fullness;
  }

  /** Fill fraction (0-1) of circle N's mastery; 0 for circles never trained. */
  public double fullness(int left) {
    return left >= 0 && left < fullness.length ? fullness[left] : 0D;
  }

  /** Perfect-clear flags by circle (see perfectClears). */
  public int perfectClears() {
    return perfectClears;
  }

  /** Whether circle N's mastery was a perfect clear. */
  public boolean hasPerfectClear(int left) {
    return left >= 0 && left < CoreModel.CIRCLES && (perfectClears & (1 << left)) != 0;
  }

  /** Historical second picks derived from perfect clears in older saves. */
  public int legacySecondPicks() {
    return legacySecondPicks;
  }

  /** Whether circle N has a second pick. */
  public boolean hasSecondPick(int left) {
    return left >= 0 && left < CoreModel.CIRCLES && (secondPickMask() & (1 << left)) != 0;
  }

  /** All circles that have a second pick, from perfect or legacy clears. */
  public int secondPickMask() {
    return (perfectClears | legacySecondPicks) & ALL_CIRCLE_BITS;
  }

  /**
   * Record how far circle N's mastery went as the player left it.
   */
  public void recordLeaving(int left, double value, boolean perfect) {
    // Circles outside 0-9 are ignored silently. A fill is overwritten even when it is lower, and a
    // perfect flag is only ever set here, never cleared.
    if (left < 0 || left >= CoreModel.CIRCLES) {
      return;
    }
    fullness[left] = (float) clampUnit(value);
    if (perfect) {
      perfectClears |= 1 << left;
    }
    dirty = true;
    refreshPurity();
  }

  /** The mana core currently realized by this player. */
  public double coreCapacity() {
    return coreCapacity;
  }

  /** The mana the core requires of this player (their circle's threshold). */
  public double threshold() {
    return threshold;
  }

  /** The cap coreCapacity grows toward. */
  public double ceilingCapacity() {
    return ceilingCapacity;
  }

  /**
   * Training rate published by the server.
   */
  public double trainingRate() {
    return trainingRate;
  }

  /** Per-source multipliers behind trainingRate (1.0 = no effect). */
  public double growthTier() {
    return growthTier;
  }

  public double growthRefinement() {
    return growthRefinement;
  }

  public double growthPassive() {
    return growthPassive;
  }

  public double growthFracture() {
    return growthFracture;
  }

  public double growthPurity() {
    return growthPurity;
  }

  /** Product of the growth multipliers, with ambient taken as at least 1. */
  public double growthMultiplier() {
    // Example: tier 1.2, ambient 1.5 and every other factor 1.0 give 1.8.
    return growthTier * Math.max(1.0D, ambient) * growthRefinement * growthPassive * growthPurity * growthFracture;
  }

  /** Server-side cadence updates publish the authoritative training economy. */
  public void setTrainingView(
      double ceiling,
      double rate,
      double tier,
      double refinement,
      double passive,
      double purityPart,
      double fracture) {
    // A non-finite ceiling keeps the current one. Only a ceiling change marks the data dirty; the
    // rate and multipliers are replaced silently.
    double clampedCeiling = Double.isFinite(ceiling) ? Math.max(1.0D, ceiling) : ceilingCapacity;
    if (clampedCeiling != ceilingCapacity) {
      ceilingCapacity = clampedCeiling;
      dirty = true;
    }
    trainingRate = Double.isFinite(rate) ? Math.max(0.0D, rate) : 0.0D;
    growthTier = finiteOrOne(tier);
    growthRefinement = finiteOrOne(refinement);
    growthPassive = finiteOrOne(passive);
    growthPurity = finiteOrOne(purityPart);
    growthFracture = finiteOrOne(fracture);
  }

  /**
   * Negative values become 0, not 1. Only NaN and infinities fall back to 1.
   */
  private static double finiteOrOne(double value) {
    return Double.isFinite(value) ? Math.max(0.0D, value) : 1.0D;
  }

  /** Whether the core capacity has reached the threshold. */
  public boolean hasRequiredCapacity() {
    return coreCapacity + FULL_EPSILON >= threshold;
  }

  /** The synchronized purity number shown in every interface. */
  public double purity() {
    return purity;
  }

  public double refinementPurity() {
    return refinementPurity;
  }

  /** Recompute purity from refinements and perfect clears; marks dirty when it changed. */
  public void refreshPurity() {
    double scale = Refinements.scale();
    double derived = PurityBuffs.purity(refinementMask, perfectClears, scale);
    double fromRefinements = Refinements.purityPoints(refinementMask, scale);
    // Exact comparison, so recomputing with unchanged inputs never triggers a sync.
    if (derived != purity || fromRefinements != refinementPurity) {
      purity = derived;
      refinementPurity = fromRefinements;
      dirty = true;
    }
  }

  /** Body heat, 0-100%. */
  public double bodyHeat() {
    return bodyHeat;
  }

  /** Raw id of the vessel currently housing the core (see VesselTier#id). */
  public int vesselTier() {
    return vesselTier;
  }

  public VesselTier vessel() {
    return VesselTier.byId(vesselTier);
  }

  /** Remaining fracture ticks; 0 means the core is whole. */
  public int fractureTicks() {
    return fractureTicks;
  }

  public boolean isFractured() {
    return fractureTicks > 0;
  }

  public boolean isTranscendent() {
    return CircleTier.isTranscendent(circle);
  }

  public boolean has(Refinement refinement) {
    return (refinementMask & refinement.bit()) != 0;
  }

  public int refinementMask() {
    return refinementMask;
  }

  /** Serialized names of owned refinements, in enum order. */
  public List<String> refinementIds() {
    List<String> ids = new ArrayList<>();
    for (Refinement refinement : Refinement.VALUES) {
      if (has(refinement)) {
        ids.add(refinement.id());
      }
    }
    return ids;
  }

  /** True when mana has reached max mana, within floating-point regen noise. */
  public boolean isManaFull() {
    // The tolerance is 0.1% of max mana, capped at 1. Example: max 500 counts as full from 499.5,
    // and max 5000 from 4999. A transcendent core always counts as full.
    return isTranscendent() || mana >= maxMana
        - Math.max(FULL_EPSILON, Math.min(1.0D, maxMana * 0.001D));
  }

  /** Current mana as a fraction of max mana. */
  public double manaFraction() {
    if (isTranscendent()) {
      return 1.0D;
    }
    return maxMana <= 0.0D ? 0.0D : Math.min(1.0D, mana / maxMana);
  }

  public boolean isMeditating() {
    return meditating;
  }

  /** Meditating while flagged as training. */
  public boolean isTraining() {
    return meditating && training;
  }

  public int meditationTicks() {
    return meditationTicks;
  }

  /** Anchor the current meditation at a position. */
  public void anchorMeditation(double x, double y, double z) {
    anchored = true;
    anchorX = x;
    anchorY = y;
    anchorZ = z;
  }

  /** Whether the current meditation holds a position anchor. */
  public boolean isMeditationAnchored() {
    return anchored;
  }

  /** Squared distance from the anchor point. */
  public double anchorDistanceSqr(double x, double y, double z) {
    // Squared distance avoids a square root. Callers compare it against a squared radius.
    double dx = x - anchorX;
    double dy = y - anchorY;
    double dz = z - anchorZ;
    return dx * dx + dy * dy + dz * dz;
  }

  /** Density tier of the surroundings (0 = plain). */
  public int circleTier() {
    return circleTier;
  }

  /** Ambient mana multiplier. */
  public double ambient() {
    return ambient;
  }

  /** Combined passive regen multiplier. */
  public double passiveRegen() {
    return passiveRegen;
  }

  /** Combined passive growth multiplier. */
  public double passiveGrowth() {
    return passiveGrowth;
  }

  public boolean isCharging() {
    return charging;
  }

  public int chargeTicks() {
    return chargeTicks;
  }

  public int chargeGoalTicks() {
    return chargeGoalTicks;
  }

  /** Charge completion in [0, 1]. */
  public double chargeProgress() {
    if (!charging || chargeGoalTicks <= 0) {
      return 0.0D;
    }
    return Math.min(1.0D, (double) chargeTicks / (double) chargeGoalTicks);
  }

  /** Ticks accumulated so far into the running ritual. */
  public int ritualTicks() {
    return ritualTicks;
  }

  /** Ritual goal in ticks (0 = no ritual running). */
  public int ritualGoalTicks() {
    return ritualGoalTicks;
  }

  /** Whether a ritual is running. */
  public boolean isInRitual() {
    return ritualGoalTicks > 0 && ritualTicks > 0;
  }

  /** Ritual progress in [0, 1]. */
  public double ritualProgress() {
    if (ritualGoalTicks <= 0) {
      return 0.0D;
    }
    return Math.min(1.0D, (double) ritualTicks / (double) ritualGoalTicks);
  }

  /** Set the surrounding density tier and ambient multiplier. */
  public void setSurroundings(int tier, double ambientMana) {
    int clampedTier = Math.max(0, tier);
    double clampedAmbient = Double.isFinite(ambientMana) ? Math.max(1.0D, ambientMana) : 1.0D;
    // Ambient changes of 0.005 or less are not stored at all, which avoids sync churn from small
    // fluctuations. Example: 1.000 to 1.004 keeps 1.000.
    if (clampedTier != circleTier || Math.abs(clampedAmbient - ambient) > 0.005D) {
      circleTier = clampedTier;
      ambient = clampedAmbient;
      dirty = true;
    }
  }

  /**
   * These multipliers never mark the data dirty.
   */
  public void setPassiveMultipliers(double regen, double growth) {
    passiveRegen = Double.isFinite(regen) ? Math.max(0.0D, regen) : 1.0D;
    passiveGrowth = Double.isFinite(growth) ? Math.max(0.0D, growth) : 1.0D;
  }

  /**
   * Set the circle and recompute the threshold from the fullness history.
   */
  public void setCircle(int value) {
    // The threshold is recomputed only when the circle actually changes. The core capacity is left
    // as it is.
    int clamped = CircleTier.clamp(value);
    if (clamped != circle) {
      circle = clamped;
      setThreshold(CoreModel.thresholdFromHistory(CoreModel.configured(), fullness, this.circle));
      dirty = true;
    }
  }

  /** Set the current mana capacity. */
  public void setMaxMana(double value) {
    // A non-finite value falls back to coreCapacity, not to the current maxMana.
    double capacity = Double.isFinite(value) ? Math.max(1.0D, value) : coreCapacity;
    if (capacity != maxMana) {
      maxMana = capacity;
      dirty = true;
    }
    // A transcendent core is kept full whenever the cap is set.
    if (isTranscendent()) {
      setMana(maxMana);
    } else if (mana > maxMana) {
      // A lowered ceiling pulls current mana down with it.
      setMana(maxMana);
    }
  }

  /** Raw mana set (clamped to [0, max]); for effects like mana restoration. */
  public void setMana(double value) {
    double clamped = Double.isFinite(value) ?Math.max(0.0D, Math.min(maxMana, value)) :0.0D;
    if (clamped != mana) {
      mana = clamped;
      dirty = true;
    }
  }

  /** Clamped add; returns the amount actually absorbed. */
  public double addMana(double amount) {
    // The result can be negative for negative amounts, and it is 0 when the clamp absorbs
    // everything.
    double before = mana;
    setMana(mana + amount);
    return mana - before;
  }

  /**
   * Set the core capacity; max mana follows it.
   */
  public void setCoreCapacity(double value) {
    double clamped = Double.isFinite(value) ?Math.max(1.0D, value) : coreCapacity;
    if (clamped != coreCapacity) {
      coreCapacity = clamped;
      dirty = true;
    }
    // Called even when the capacity is unchanged, so maxMana is always pulled back onto
    // coreCapacity.
    setMaxMana(coreCapacity);
  }

  /**
   * Set this player's threshold. The fills are left unchanged.
   */
  public void setThreshold(double value) {
    double clamped = Double.isFinite(value) ?Math.max(1.0D, value) : threshold;
    if (clamped != threshold) {
      threshold = clamped;
      dirty = true;
    }
  }

  /** Store a clamped body-heat percentage. */
  public void setBodyHeat(double value) {
    double clamped = clampPercent(value);
    if (clamped != bodyHeat) {
      bodyHeat = clamped;
      dirty = true;
    }
  }

  /** Clamped additive body-heat adjustment. */
  public void addBodyHeat(double amount) {
    setBodyHeat(bodyHeat + amount);
  }

  /**
   * Record the vessel now housing the core; callers own every promotion rule.
   */
  public void setVesselTier(int value) {
    int clamped = VesselTier.byId(value).id();
    if (clamped != vesselTier) {
      vesselTier = clamped;
      dirty = true;
    }
  }

  /** Grant a refinement; returns false when it was already owned. */
  public boolean grant(Refinement refinement) {
    if (has(refinement)) {
      return false;
    }
    refinementMask |= refinement.bit();
    dirty = true;
    refreshPurity();
    return true;
  }

  /** Revoke a refinement; returns false when it was not owned. */
  public boolean revoke(Refinement refinement) {
    if (!has(refinement)) {
      return false;
    }
    refinementMask &= ~refinement.bit();
    dirty = true;
    refreshPurity();
    return true;
  }

  public void clearRefinements() {
    if (refinementMask != 0) {
      refinementMask = 0;
      dirty = true;
      refreshPurity();
    }
  }

  public float lastHealth() {
    return lastHealth;
  }

  /** Store a health sample; non-positive or non-finite values become NO_HEALTH. */
  public void setLastHealth(float health) {
    lastHealth = Float.isFinite(health) && health > 0.0F ? health : NO_HEALTH;
  }

  public int ritualSubject() {
    return ritualSubject;
  }

  public static int ritualSubjectOf(Refinement refinement) {
    // Example: ordinal 0 maps to 2 and ordinal 3 maps to 5, so refinement subjects never collide
    // with RITUAL_NONE or RITUAL_DRAGON_HEART.
    return RITUAL_REFINEMENT_BASE + refinement.ordinal();
  }

  /** The refinement bound as ritual subject, or null when none is. */
  @Nullable
  public Refinement ritualRefinement() {
    // Subjects 0 and 1 give a negative index and so return null.
    int index = ritualSubject - RITUAL_REFINEMENT_BASE;
    return index >= 0 && index < Refinement.VALUES.length ? Refinement.VALUES[index] : null;
  }

  /** Bind a new ritual subject, resetting any running ritual. */
  public void setRitualSubject(int subject) {
    // resetRitual clears ritualSubject, so the new subject must be assigned after it, or it would
    // be wiped at once.
    if (ritualSubject != subject) {
      resetRitual();
      ritualSubject = subject;
      dirty = true;
    }
  }

  /** Set the remaining fracture ticks, never below zero. */
  public void setFractureTicks(int value) {
    int clamped = Math.max(0, value);
    if (clamped != fractureTicks) {
      fractureTicks = clamped;
      dirty = true;
    }
  }

  /**
   * Reduce the fracture by a positive number of ticks, returning true once it clears.
   */
  public boolean mendFracture(int ticks) {
    // Returns true only on the call that brings the fracture to zero. A core that is already whole
    // returns false.
    if (fractureTicks <= 0 || ticks <= 0) {
      return false;
    }
    setFractureTicks(fractureTicks - ticks);
    return fractureTicks == 0;
  }

  /**
   * Spend mana, never below zero and never for a transcendent core.
   * Returns the amount taken.
   */
  public double spendMana(double amount) {
    // NaN, negative and zero amounts are refused, so spending can never add mana.
    if (isTranscendent() || amount <= 0.0D || !Double.isFinite(amount)) {
      return 0.0D;
    }
    double before = mana;
    setMana(mana - amount);
    return before - mana;
  }

  /**
   * Advance the ritual by one tick against its goal. The caller owns every
   * interrupt rule; this flags a sync on the first tick, once a second and on
   * completion.
   */
  public void tickRitual(int goalTicks) {
    // The goal is raised to at least 1.
    if (ritualGoalTicks != goalTicks) {
      ritualGoalTicks = Math.max(1, goalTicks);
      dirty = true;
    }
    ritualTicks++;
    // 20 ticks is one second. Example: with goal 50, a sync is flagged at ticks 1, 20 and 40, and
    // on every tick from 50 onward.
    if (ritualTicks == 1 || ritualTicks % 20 == 0 || ritualTicks >= ritualGoalTicks) {
      dirty = true;
    }
  }

  /** Clear the running ritual and its subject. */
  public void resetRitual() {
    ritualSubject = RITUAL_NONE;
    if (ritualTicks != 0 || ritualGoalTicks != 0) {
      ritualTicks = 0;
      ritualGoalTicks = 0;
      dirty = true;
    }
  }

  /**
   * Enter meditation. Re-entering while already meditating resets the
   * meditation ticks and clears any stale anchor.
   */
  public void startMeditation() {
    meditating = true;
    meditationTicks = 0;
    anchored = false;
    seatedUntilRoom = false;
    dirty = true;
  }

  public boolean isSeatedUntilRoom() {
    return seatedUntilRoom;
  }

  public void setSeatedUntilRoom(boolean seated) {
    if (seatedUntilRoom != seated) {
      seatedUntilRoom = seated;
      dirty = true;
    }
  }

  /** Whether the player is meditating or seated until room. */
  public boolean isSeated() {
    return meditating || seatedUntilRoom;
  }

  /** Stop meditating, training and any running ritual. */
  public void stopMeditation() {
    // The anchor is dropped even when no meditation was running.
    anchored = false;
    if (meditating || meditationTicks != 0) {
      meditating = false;
      meditationTicks = 0;
      dirty = true;
    }
    stopTraining();
    resetRitual();
  }

  /**
   * Flag this player as training for TRAINING_HOLD_TICKS ticks.
   */
  public void markTraining() {
    // Each call restarts the full hold. Example: calling it every tick keeps training on, and the
    // flag lapses 10 ticks after the last call.
    trainingTicks = TRAINING_HOLD_TICKS;
    if (!training) {
      training = true;
      dirty = true;
    }
  }

  /** Run every server tick; decays the window and clears the flag once it lapses. */
  public void tickTraining() {
    // The flag clears on the tick the counter reaches zero. An idle counter at 0 is left alone.
    if (trainingTicks > 0 && --trainingTicks == 0) {
      stopTraining();
    }
  }

  private void stopTraining() {
    trainingTicks = 0;
    if (training) {
      training = false;
      dirty = true;
    }
  }

  /** Server tick: advance the meditation ticks, flag a sync every second. */
  public void tickMeditation() {
    meditationTicks++;
    if (meditationTicks % 20 == 0) {
      dirty = true;
    }
  }

  // --- charging lifecycle ---

  public void startCharge(int goalTicks) {
    // Restarting always resets progress to 0. The goal is at least 1.
    charging = true;
    chargeTicks = 0;
    chargeGoalTicks = Math.max(1, goalTicks);
    dirty = true;
  }

  /** End charging without any resolve/discharge. */
  public void stopCharge() {
    if (charging || chargeTicks != 0) {
      charging = false;
      chargeTicks = 0;
      dirty = true;
    }
  }

  /** Advance the charge counter and flag a sync. */
  public void tickCharge() {
    // Marks the data dirty every tick. Unlike predictClientTick, this does not stop at the goal.
    chargeTicks++;
    dirty = true;
  }

  // --- cooldowns & requests; setters use max so a longer cooldown is never shortened. ---

  public boolean isToggleOnCooldown() {
    return toggleCooldown > 0;
  }

  /**
   * Example: a remaining cooldown of 5 stays 5 when 3 is requested.
   */
  public void setToggleCooldown(int ticks) {
    toggleCooldown = Math.max(toggleCooldown, ticks);
  }

  public boolean isChargeOnCooldown() {
    return chargeCooldown > 0;
  }

  public void setChargeCooldown(int ticks) {
    chargeCooldown = Math.max(chargeCooldown, ticks);
  }

  public boolean isChargeRequested() {
    return chargeRequested;
  }

  public void setChargeRequested(boolean requested) {
    chargeRequested = requested;
  }

  /** Count down the toggle and charge cooldowns by one tick. */
  public void tickCooldowns() {
    if (toggleCooldown > 0) {
      toggleCooldown--;
    }
    if (chargeCooldown > 0) {
      chargeCooldown--;
    }
  }

  /**
   * Reset transient state on death.
   */
  public void resetAfterDeath() {
    // Fields are assigned directly, bypassing the setters. The circle, capacity, threshold,
    // fullness and refinements survive death.
    mana = 0;
    bodyHeat = 0.0D;
    meditating = false;
    meditationTicks = 0;
    seatedUntilRoom = false;
    anchored = false;
    charging = false;
    chargeTicks = 0;
    chargeRequested = false;
    toggleCooldown = 0;
    chargeCooldown = 0;
    ritualTicks = 0;
    ritualGoalTicks = 0;
    ritualSubject = RITUAL_NONE;
    trainingTicks = 0;
    training = false;
    lastHealth = NO_HEALTH;
    dirty = true;
  }

  /** Full return to Circle 0. */
  public void resetAll() {
    // Purity is refreshed after the masks are cleared. The capacity fields are then assigned
    // directly from the configured start values.
    resetAfterDeath();
    circle = 0;
    vesselTier = VesselTier.MORTAL_FLESH.id();
    refinementMask = 0;
    fractureTicks = 0;
    Arrays.fill(fullness, 0F);
    perfectClears = 0;
    legacySecondPicks = 0;
    refreshPurity();
    CoreModel.Params params = CoreModel.configured();
    coreCapacity = params.startCore();
    maxMana = coreCapacity;
    threshold = CoreModel.referenceThreshold(params, 0);
    ceilingCapacity = CoreModel.ceiling(threshold);
    dirty = true;
  }

  public void markDirty() {
    dirty = true;
  }

  /**
   * Detects dirty status AND advances the clocks. Syncing is throttled to once
   * per {@code intervalTicks} after any change.
   */
  public boolean isSyncDue(int intervalTicks) {
    // Every call advances both the sync clock and the external-sync clock, so this must run
    // exactly once per tick. isExternalSyncDue never advances its own clock.
    ticksSinceSync++;
    ticksSinceExternalSync++;
    return dirty && ticksSinceSync >= intervalTicks;
  }

  /**
   * Stat-sync throttle: due immediately when nothing was sent yet or max-mana
   * changed since the last send, immediately when mana moved at least
   * {@code manaStep}, and after {@code maxTicks} when mana moved at all.
   */
  public boolean isExternalSyncDue(double manaStep, int maxTicks) {
    // The NaN sentinel forces the first send. Any change in maxMana is sent immediately.
    if (Double.isNaN(externalSyncedMana) || externalSyncedMax != maxMana) {
      return true;
    }
    if (Math.abs(mana - externalSyncedMana) >= manaStep) {
      return true;
    }
    // Example: with step 5 and 40 ticks, a mana drift of 2 is sent once 40 ticks have passed since
    // the last external send.
    return mana != externalSyncedMana && ticksSinceExternalSync >= maxTicks;
  }

  /** Record a by-stats send; pairs with {@link #isExternalSyncDue}. */
  public void markExternalSynced() {
    externalSyncedMana = mana;
    externalSyncedMax = maxMana;
    ticksSinceExternalSync = 0;
  }

  /** Call after the sync packet is actually queued. */
  public void markSynced() {
    dirty = false;
    ticksSinceSync = 0;
  }

  /**
   * Fingerprint of the aura-affecting state (circle, vessel, meditation,
   * charge and ritual).
   */
  public long auraKey() {
    // Base-31 rolling hash over the aura fields. Long arithmetic wraps on overflow without error.
    long key = circle;
    key = key * 31L + vesselTier;
    key = key * 31L + (meditating ? 1 : 0);
    key = key * 31L + (charging ? 1 : 0);
    key = key * 31L + chargeGoalTicks;
    key = key * 31L + (isInRitual() ? 1 : 0);
    key = key * 31L + ritualGoalTicks;
    return key;
  }

  /** Aura throttle: due when the aura key changed, or periodically while charging or in a ritual. */
  public boolean isAuraSyncDue(int correctionTicks) {
    // Any key change is sent at once. A non-positive correctionTicks acts as 1.
    ticksSinceAuraSync++;
    if (auraKey() != auraKeySent) {
      return true;
    }
    // Periodic corrections let the client fix drift in its predicted counters.
    return (charging || isInRitual()) && ticksSinceAuraSync >= Math.max(1, correctionTicks);
  }

  public void markAuraSynced() {
    auraKeySent = auraKey();
    ticksSinceAuraSync = 0;
  }

  /** Count of server snapshots applied on this side. */
  public int snapshotRevision() {
    return snapshotRevision;
  }

  /** Applies a full authoritative status snapshot on the client. */
  public void applyServerSnapshot(int circle, double mana, double maxMana, double purity, double refinementPoints, double bodyHeat,
                                  int vesselTier, int fractureTicks, boolean meditating,
                                  int meditationTicks, boolean seatedUntilRoom, boolean charging,
                                  int chargeTicks, int chargeGoalTicks, int ritualTicks,
                                  int ritualGoalTicks, double threshold, int refinements,
                                  boolean training, int ritualSubject, int circleTier,
                                  double ambient, double ceiling, double rate, double tier,
                                  double refinement, double passive, double purityPart,
                                  double fracture, List<Float> fullnessHistory,
                                  int perfectClearBits, int legacySecondPickBits) {
    // maxMana is set before mana so the mana clamp uses the new cap. The threshold falls back to
    // maxMana and the ceiling to the threshold, so the fallbacks depend on this order.
    this.circle = CircleTier.clamp(circle);
    this.circleTier = Math.max(0, circleTier);
    this.ambient = Double.isFinite(ambient) ? Math.max(1.0D, ambient) : 1.0D;
    this.maxMana = Double.isFinite(maxMana) ? Math.max(1.0D, maxMana) : 100.0D;
    this.coreCapacity = this.maxMana;
    this.threshold = Double.isFinite(threshold) ? Math.max(1.0D, threshold) : this.maxMana;
    this.ceilingCapacity = Double.isFinite(ceiling) ? Math.max(1.0D, ceiling) : this.threshold;
    this.trainingRate = Double.isFinite(rate) ? Math.max(0.0D, rate) : 0.0D;
    this.growthTier = finiteOrOne(tier);
    this.growthRefinement = finiteOrOne(refinement);
    this.growthPassive = finiteOrOne(passive);
    this.growthPurity = finiteOrOne(purityPart);
    this.growthFracture = finiteOrOne(fracture);
    Arrays.fill(this.fullness, 0F);
    // The array is zeroed first, so a shorter list leaves the remaining slots at 0.
    for (int index = 0; index < Math.min(fullnessHistory.size(), CoreModel.CIRCLES); index++) {
      this.fullness[index] = (float) clampUnit(fullnessHistory.get(index));
    }
    this.perfectClears = perfectClearBits & ALL_CIRCLE_BITS;
    this.legacySecondPicks = legacySecondPickBits & ALL_CIRCLE_BITS;
    snapshotRevision++;
    this.mana = Double.isFinite(mana) ? Math.max(0.0D, Math.min(this.maxMana, mana)) : 0.0D;
    // Purity from the server is taken as sent, clamped to 0-MAX_PURITY, and never recomputed here.
    this.purity = Double.isFinite(purity) ? Math.max(0.0D, Math.min(MAX_PURITY, purity)) : 0.0D;
    this.refinementPurity = Double.isFinite(refinementPoints) ? Math.max(0.0D, refinementPoints) : 0.0D;
    this.bodyHeat = clampPercent(bodyHeat);
    this.vesselTier = VesselTier.byId(vesselTier).id();
    // Drops bits beyond the defined refinements. For example, five refinements give the mask
    // 0b11111.
    this.refinementMask = refinements & ALL_REFINEMENTS;
    this.fractureTicks = Math.max(0, fractureTicks);
    this.meditating = meditating;
    this.meditationTicks = Math.max(0, meditationTicks);
    this.seatedUntilRoom = seatedUntilRoom;
    this.charging = charging;
    this.chargeTicks = Math.max(0, chargeTicks);
    this.chargeGoalTicks = Math.max(0, chargeGoalTicks);
    this.ritualTicks = Math.max(0, ritualTicks);
    this.ritualGoalTicks = Math.max(0, ritualGoalTicks);
    this.training = training;
    // The subject is kept only while the ritual has progress.
    this.ritualSubject = this.ritualTicks > 0 ? Math.max(0, ritualSubject) : RITUAL_NONE;
  }

  /** Applies the aura part of a server snapshot on the client. */
  public void applyAuraSnapshot(int circle, int vesselTier, boolean meditating, boolean seatedUntilRoom,
                                boolean charging, int chargeTicks, int chargeGoalTicks,
                                int ritualTicks, int ritualGoalTicks) {
    this.circle = CircleTier.clamp(circle);
    this.vesselTier = VesselTier.byId(vesselTier).id();
    this.meditating = meditating;
    this.seatedUntilRoom = seatedUntilRoom;
    // Only the aura fields change. Meditation ticks reset only when meditation has ended.
    if (!meditating) {
      this.meditationTicks = 0;
    }
    this.charging = charging;
    this.chargeTicks = Math.max(0, chargeTicks);
    this.chargeGoalTicks = Math.max(0, chargeGoalTicks);
    this.ritualTicks = Math.max(0, ritualTicks);
    this.ritualGoalTicks = Math.max(0, ritualGoalTicks);
  }

  /** Client-side prediction between correction packets; the server owns every value. */
  public void predictClientTick() {
    // Charge prediction stops at the goal. Ritual prediction advances only once the server has
    // started the ritual, and stops at the goal.
    if (meditating) {
      meditationTicks++;
    }
    if (charging && chargeTicks < chargeGoalTicks) {
      chargeTicks++;
    }
    if (ritualGoalTicks > 0 && ritualTicks > 0 && ritualTicks < ritualGoalTicks) {
      ritualTicks++;
    }
  }
}
