package com.solsaren.spell;

public final class SpellTimelines {
    public static final double QUICKEN_STEP = 0.92; // per-level time factor
    public static final double QUICKEN_FLOOR = 0.5;
    // Stagger formulas: STAGGER_MAX caps a stagger, WINDOW is the divisor.
    public static final int OPEN_STAGGER_MAX = 3;    // multi-cast open stagger cap
    public static final int OPEN_WINDOW = 20;        // divisor for open stagger
    public static final int BEAT_TICKS = 4;
    public static final int LAUNCH_STAGGER_MAX = 3;  // launch spacing cap
    public static final int LAUNCH_WINDOW = 20;      // launch-stagger divisor
    public static final int ECHO_INTERVAL_TICKS = 8;
    // Budget for the whole barrage volley, not one beat.
    public static final int VOLLEY_CAP = 60;
    public static final int REOPEN_TICKS = 3;

    /**
     * A resolved cast's physical phases, in ticks.
     *
     * @param summon    the setup beat.
     * @param manifest  the wind-up before anything spawns.
     * @param travel    launch to arrival ({@code 0} = no travel phase).
     * @param impact    the impact phase.
     * @param aftermath what lingers after impact.
     */
    public record Timeline(int summon, int manifest, int travel, int impact, int aftermath) {
        /**
         * Negative beats become 0, so every sum below is non-negative.
         */
        public Timeline {
            summon = Math.max(0, summon);
            manifest = Math.max(0, manifest);
            travel = Math.max(0, travel);
            impact = Math.max(0, impact);
            aftermath = Math.max(0, aftermath);
        }

        /** Ticks before the cast's effect spawns: summon + manifest. */
        public int windUp() {
            return summon + manifest;
        }

        /** Tick of impact: summon + manifest + travel. */
        public int impactTick() {
            return summon + manifest + travel;
        }

        /** Total cast length: impactTick + impact + aftermath. */
        public int total() {
            return impactTick() + impact + aftermath;
        }

        /** Impact lands on the first tick. */
        public boolean instant() {
            // Because every beat is at least 0, a zero sum means summon, manifest and travel are
            // all 0.
            return impactTick() == 0;
        }
    }

    /** Base timeline per {@link Sigil.Kind}, indexed by kind ordinal. */
    private static final Timeline[] BASE = new Timeline[Sigil.Kind.values().length];

    static {
        for (Sigil.Kind kind : Sigil.Kind.values()) BASE[kind.ordinal()] = base(kind);
    }

    private SpellTimelines() {}

    /** Per-kind base beats. */
    private static Timeline base(Sigil.Kind kind) {
        // An enum switch expression must be exhaustive, so a new Kind fails to compile until it
        // gets a case here.
        return switch (kind) {
            case BEAM -> new Timeline(3, 2, 0, 2, 6);
            case STRIKE -> new Timeline(8, 6, 2, 3, 8);
            case METEOR -> new Timeline(16, 10, 14, 4, 30);
            case BARRAGE -> new Timeline(6, 4, 6, 2, 6);
            case NOVA -> new Timeline(6, 4, 8, 4, 12);
            case PILLAR -> new Timeline(6, 6, 0, 4, 12);
            case CONE -> new Timeline(4, 3, 0, 2, 8);
            case WAVE -> new Timeline(6, 4, 0, 4, 16);
            case RAIN -> new Timeline(8, 6, 0, 4, 20);
            case VORTEX -> new Timeline(8, 6, 0, 4, 20);
            case CURSE -> new Timeline(6, 6, 0, 4, 16);
            // Self-targeted kinds are instant.
            case WARD -> new Timeline(0, 0, 0, 2, 20);
            case RESTORE -> new Timeline(0, 0, 0, 2, 20);
            case SANCTUARY -> new Timeline(0, 0, 0, 4, 30);
            case BUFF -> new Timeline(0, 0, 0, 2, 20);
            case BLINK -> new Timeline(0, 0, 0, 1, 6);
            case DASH -> new Timeline(0, 0, 0, 2, 8);
            case UTILITY -> new Timeline(0, 0, 0, 2, 10);
        };
    }

    public static Timeline of(Sigil.Kind kind) {
        // Returns the shared instance; Timeline is an immutable record.
        return BASE[kind.ordinal()];
    }

    // ── quicken and stagger ──────────────────────────────────────────────────

    /** Quicken time scale {@code S = max(0.5, 0.92^quicken)}. */
    public static double quickenScale(int quicken) {
        // Example: quicken 1 gives 0.92, quicken 5 gives about 0.66, and from quicken 9 (0.47) the
        // result stays at 0.5. Negative quicken counts as 0.
        return Math.max(QUICKEN_FLOOR, Math.pow(QUICKEN_STEP, Math.max(0, quicken)));
    }

    /** A kind's timeline with quicken applied; quicken 0 leaves it unchanged. */
    public static Timeline of(Sigil.Kind kind, int quicken) {
        return of(kind, quicken, 1);
    }

    /**
     * {@link #of(Sigil.Kind, int)} for a multi-beam cast.
     *
     * <p>Extra beams lengthen the summon by one open stagger each and raise the
     * manifest to at least {@code OPEN_STAGGER_MAX + 1}. Quicken then shortens
     * summon, manifest and travel; impact and aftermath are kept. Instant casts
     * are returned unchanged.
     */
    public static Timeline of(Sigil.Kind kind, int quicken, int beams) {
        Timeline base = of(kind);
        // Instant kinds ignore both beams and quicken.
        if (base.instant()) return base;
        int summon = base.summon();
        int manifest = base.manifest();
        if (beams > 1) {
            summon += extraSummon(beams);
            manifest = Math.max(manifest, OPEN_STAGGER_MAX + 1);
        }
        if (quicken <= 0) {
            // When nothing changed, the shared base instance is returned instead of an equal copy.
            return summon == base.summon() && manifest == base.manifest() ? base
                    : new Timeline(summon, manifest, base.travel(), base.impact(), base.aftermath());
        }
        double scale = quickenScale(quicken);
        // Example: STRIKE with quicken 3 (scale about 0.78) gives summon 6, manifest 5 and travel
        // 2.
        return new Timeline(shorten(summon, scale), shorten(manifest, scale), shorten(base.travel(), scale), base.impact(), base.aftermath());
    }

    /** Scale one beat, never below half its length (rounded up). */
    static int shorten(int ticks, double scale) {
        if (ticks <= 0) return 0;
        // Rounding up means a one-tick beat never vanishes. Example: 3 ticks at 0.5 gives 2.
        int floor = (int) Math.ceil(ticks * QUICKEN_FLOOR);
        return Math.max(floor, (int) Math.round(ticks * scale));
    }

    /** Open stagger for a multi-beam cast; a single beam = 0. */
    public static int openStagger(int beams) {
        // Integer division: 2 beams give 20, capped to 3; 8 beams give 2; 30 beams give 0, raised
        // to 1.
        return beams <= 1 ? 0 : clamp(OPEN_WINDOW / (beams - 1), 1, OPEN_STAGGER_MAX);
    }

    /** The extra summon extra beams add: all but the first wait a stagger each. */
    public static int extraSummon(int beams) {
        // Example: 5 beams give 4 * 3 = 12 extra summon ticks.
        return (Math.max(1, beams) - 1) * openStagger(beams);
    }

    /** Launch stagger spacing; a single beam = 0. */
    public static int launchStagger(int beams) {
        return beams <= 1 ? 0 : clamp(LAUNCH_WINDOW / (beams - 1), 1, LAUNCH_STAGGER_MAX);
    }

    /** Launch tick of beam {@code index}; the first is index 0. */
    public static int launchOffset(int beams, int index) {
        return Math.max(0, index) * launchStagger(beams);
    }

    /** Span from the first to the last launch of one wave. */
    public static int waveLength(int beams) {
        // Example: 5 beams have a launch stagger of 3, so the last launch is at 12.
        return launchOffset(beams, Math.max(1, beams) - 1);
    }

    /**
     * Ticks between waves of a barrage volley, at least 2, so that the
     * echoes fit within {@link #VOLLEY_CAP}.
     */
    public static int waveInterval(int beams, int echoes) {
        if (echoes <= 0) return 0;
        int length = waveLength(beams);
        // Example: 5 beams and 4 echoes give length 12 and interval min(20, 48/4) = 12. A wave of
        // 60 ticks or more drives the quotient to 0 or below, which falls back to 2.
        return Math.max(2, Math.min(length + ECHO_INTERVAL_TICKS, (VOLLEY_CAP - length) / echoes));
    }

    /** Fire tick of wave {@code wave} relative to the volley start. */
    public static int waveOffset(int beams, int echoes, int wave) {
        return Math.max(0, wave) * waveInterval(beams, echoes);
    }

    /** Total span of a volley: the last wave's start plus its length. */
    public static int volleySpan(int beams, int echoes) {
        // Wave index echoes is the last of echoes+1 waves: the first wave plus its echoes.
        // Example: 4 * 12 + 12 = 60.
        return waveOffset(beams, echoes, Math.max(0, echoes)) + waveLength(beams);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
