package com.solsaren.client.screen;

/**
 * Every y coordinate of the spell palette, in one place.
 *
 * <p>The panel height is fixed, so the packing degrades in a fixed order until the content fits:</p>
 *
 * <ol>
 *   <li>the modifier grid tightens from {@link #PITCH} to {@link #CLOSE_PITCH};</li>
 *   <li>the environment and destruction buttons move down to the lower slot, sharing a row
 *       when both are present;</li>
 *   <li>the stat lines are cut to one;</li>
 *   <li>the cost notes drop;</li>
 *   <li>the modifier grid tightens again to {@link #TIGHT_PITCH};</li>
 *   <li>the stat lines drop.</li>
 * </ol>
 */
public final class EditorLayout {

	/** Offset of the modifier grid below the panel top. */
	public static final int CONTENT_TOP = 66;
	/** Extra room taken by the optional choice row above the modifier grid. */
	public static final int CHOICE_ROW = 21;
	/** Height of one modifier row. */
	public static final int ROW_HEIGHT = 14;
	/** The roomiest modifier row pitch. */
	public static final int PITCH = 17;
	/** A closer modifier row pitch. */
	public static final int CLOSE_PITCH = 15;
	/** The tightest modifier row pitch. */
	public static final int TIGHT_PITCH = 14;
	/** Stride between text lines. */
	public static final int LINE = 11;
	/** Height of one text line. */
	public static final int TEXT_HEIGHT = 9;
	/** Gap between the modifier grid and the first stat line. */
	public static final int TEXT_GAP = 6;
	/** Extra drop added to a text block that carries cost notes. */
	public static final int NOTE_SHIFT = 2;
	/** Height of the environment and destruction buttons. */
	public static final int SWITCH_HEIGHT = 16;
	/** Distance from the panel bottom to the upper button slot. */
	public static final int UPPER_SLOT = 40;
	/** Distance from the panel bottom to the lower button slot. */
	public static final int LOWER_SLOT = 21;
	/** Space kept between the content and a button below it. */
	public static final int SWITCH_GAP = 3;
	/** Space kept above the panel bottom when there are no buttons. */
	public static final int BOTTOM_MARGIN = 5;

	private EditorLayout() {
	}

	/**
	 * Where everything goes.
	 *
	 * @param modifierTop  y of the modifier grid's first row
	 * @param modifierRows rows per modifier column
	 * @param pitch        grid row pitch
	 * @param textTop      y of the first stat line
	 * @param statLines    stat lines shown
	 * @param noteLines    cost note lines shown
	 * @param environmentY the environment button's top edge
	 * @param destructionY the destruction button's top edge
	 * @param sideBySide   environment and destruction share a row
	 * @param contentLimit lowest y the text and the modifier grid may reach
	 */
	public record Layout(int modifierTop, int modifierRows, int pitch,
						 int textTop, int statLines, int noteLines,
						 int environmentY, int destructionY, boolean sideBySide,
						 int contentLimit) {

		/** The grid's lower edge. */
		public int modifiersBottom() {
			// With rows, the edge is the last row's top plus one row height: 3 rows at pitch 17
			// end 2 × 17 + 14 = 48 below modifierTop. With no rows it is modifierTop.
			return modifierRows == 0 ? modifierTop : modifierTop + (modifierRows - 1) * pitch + ROW_HEIGHT;
		}

		/** Where the panel's interior ends: text, modifier grid, and every button present. */
		public int bottom(boolean hasEnvironment, boolean hasDestruction) {
			// A button counts only when present, since an absent button still carries a y.
			int bottom = Math.max(textTop + textExtent(statLines, noteLines), modifiersBottom());
			if (hasEnvironment) bottom = Math.max(bottom, environmentY + SWITCH_HEIGHT);
			if (hasDestruction) bottom = Math.max(bottom, destructionY + SWITCH_HEIGHT);
			return bottom;
		}
	}

	/**
	 * The vertical span of the stat lines followed by the notes; notes add {@link #NOTE_SHIFT}.
	 */
	public static int textExtent(int stats, int notes) {
		int lines = stats + notes;
		// Notes follow the stats as further lines: 2 stats and 1 note span 2 × 11 + 9 + 2 = 33; no
		// lines span 0.
		return lines == 0 ? 0 : (lines - 1) * LINE + TEXT_HEIGHT + (notes > 0 ? NOTE_SHIFT : 0);
	}

	/**
	 * Packs the palette into the panel's interior.
	 *
	 * <p>Tries each level in turn and returns the first whose text block and modifier grid stay
	 * above its content limit; when none fits, the last level is returned.</p>
	 */
	public static Layout fit(int bodyTop, int panelHeight,
							 boolean addOn,
							 int modifiers,
							 int stats, int notes,
							 boolean hasEnvironment, boolean hasDestruction) {
		int modifierTop = bodyTop + CONTENT_TOP + (addOn ? CHOICE_ROW : 0);
		// Rounds up for an odd count: 5 modifiers give 3 rows.
		int modifierRows = (modifiers + 1) / 2; // rows per column, over two columns
		int bottom = bodyTop + panelHeight;
		int topRow = bottom - UPPER_SLOT;
		int bottomRow = bottom - LOWER_SLOT;
		// Negative counts are treated as zero.
		int statFloor = Math.max(0, stats);
		int noteCeiling = Math.max(0, notes);
		boolean sharesRow = hasEnvironment && hasDestruction;

		// Packing levels, roomiest first.
		int[] pitches = {PITCH, CLOSE_PITCH, CLOSE_PITCH, CLOSE_PITCH, CLOSE_PITCH, TIGHT_PITCH, TIGHT_PITCH};
		// Each index across these four arrays is one packing level, so the arrays must stay the
		// same length.
		boolean[] packedRows = {false, false, true, true, true, true, true};
		int[] statLevels = {statFloor, statFloor, statFloor, Math.min(statFloor, 1), Math.min(statFloor, 1), Math.min(statFloor, 1), 0};
		int[] noteLevels = {noteCeiling, noteCeiling, noteCeiling, noteCeiling, 0, 0, 0};

		Layout fallback = null;
		for (int level = 0; level < pitches.length; level++) {
			boolean shared = packedRows[level] && sharesRow;
			// Environment takes the lower slot once rows are packed, unless destruction alone
			// needs it; destruction always sits in the lower slot.
			int packedEnvironmentTop = packedRows[level] && (sharesRow || !hasDestruction) ? bottomRow : topRow;
			int packedDestructionTop = bottomRow;
			// Environment is never below destruction, so when present it sets the limit.
			int roomLimit = hasEnvironment
					? packedEnvironmentTop - SWITCH_GAP
					: hasDestruction ? packedDestructionTop - SWITCH_GAP
					: bottom - BOTTOM_MARGIN;
			// Text starts a full pitch below the last row, not at the grid's edge: 3 rows at pitch
			// 17 put it 51 + 6 = 57 below modifierTop.
			int textTop = modifierTop + modifierRows * pitches[level] + TEXT_GAP;
			fallback = new Layout(modifierTop, modifierRows, pitches[level], textTop,
					statLevels[level], noteLevels[level],
					packedEnvironmentTop, packedDestructionTop, shared, roomLimit);
			if (textTop + textExtent(statLevels[level], noteLevels[level]) <= roomLimit
					&& fallback.modifiersBottom() <= roomLimit) return fallback;
		}
		// When nothing fits, the tightest level comes back even though its content passes
		// contentLimit.
		return fallback;
	}
}
