/*
 * Tests RingPuzzle, whose puzzles place each glyph once around a ring and constrain the
 * arrangement with clues. Generation is checked for every size from MIN_SIZE to MAX_SIZE over four
 * seeds: the stored solution passes, countSolutions with a limit of 2 finds exactly one, and
 * removing any single clue lets a second solution in. Other tests cover seed reproducibility, size
 * clamping, the checks isSolution runs on a submitted arrangement, counting broken clues on partly
 * filled rings, and how each clue type reads slots across the ring's seam.
 */
package com.solsaren.puzzle;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solsaren.puzzle.RingPuzzle.Clue;
import com.solsaren.puzzle.RingPuzzle.ClueType;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The ring-lock: unique, minimal, reproducible puzzles and the checks the altar runs on a seal. */
class RingPuzzleTest {

    @Test
    void everyPuzzleHasExactlyOneSolutionAndNoSpareClue() {
        for (int size = RingPuzzle.MIN_SIZE; size <= RingPuzzle.MAX_SIZE; size++) {
            for (long seed = 1; seed <= 4; seed++) {
                RingPuzzle p = RingPuzzle.generate(size, seed * 7919);
                String at = "size " + size + " seed " + seed;
                assertTrue(p.isSolution(p.solution()), at);
                // A limit of 2 is enough to tell one solution from several, since the count stops
                // there.
                assertEquals(1, RingPuzzle.countSolutions(size, p.clues(), 2), at);
                for (Clue clue : p.clues()) {
                    List<Clue> without = new ArrayList<>(p.clues());
                    without.remove(clue);
                    // A count of 2 with the clue removed shows that the clue was needed.
                    assertEquals(2, RingPuzzle.countSolutions(size, without, 2), at + " spare " + clue);
                    // A ring with an odd number of slots has no slot straight across, and no
                    // OPPOSITE clue may appear.
                    if (size % 2 == 1) assertFalse(clue.type() == ClueType.OPPOSITE, at);
                }
            }
        }
    }

    @Test
    void theSameSeedRebuildsTheSamePuzzleAndSizesAreClamped() {
        RingPuzzle a = RingPuzzle.generate(7, 42L);
        RingPuzzle b = RingPuzzle.generate(7, 42L);
        assertEquals(a.clues(), b.clues());
        assertArrayEquals(a.solution(), b.solution());
        // Size 1 is raised to 4 and size 12 lowered to 9.
        assertEquals(4, RingPuzzle.generate(1, 3L).size());
        assertEquals(9, RingPuzzle.generate(12, 3L).size());
        a.solution()[0] = 99;
        assertTrue(a.isSolution(a.solution()), "solution() hands out a copy");
    }

    @Test
    void aSealMustPlaceEveryGlyphOnceAndHoldEveryClue() {
        RingPuzzle p = RingPuzzle.generate(6, 5L);
        int[] right = p.solution();
        // Each case breaks one rule: a null array, a wrong length, a repeated glyph, glyph 6
        // outside 0 to 5, and a rotated ring.
        assertFalse(p.isSolution(null));
        assertFalse(p.isSolution(new int[] {0, 1, 2, 3, 4}));
        int[] twice = right.clone();
        twice[1] = twice[0];
        assertFalse(p.isSolution(twice));
        int[] outside = right.clone();
        outside[2] = 6;
        assertFalse(p.isSolution(outside));
        int[] turned = new int[6]; // the ring turned one slot: same neighbours, other slots
        // Each glyph moves one slot forward, the last wrapping round to slot 0.
        for (int i = 0; i < 6; i++) turned[(i + 1) % 6] = right[i];
        assertFalse(p.isSolution(turned));
    }

    @Test
    void onlyCluesWhoseGlyphsArePlacedCountAsBroken() {
        RingPuzzle p = RingPuzzle.generate(5, 11L);
        int[] empty = {-1, -1, -1, -1, -1};
        // An all-empty ring, a zero-length array and the solution all count no broken clues.
        assertEquals(0, p.violations(empty));
        assertEquals(0, p.violations(new int[0]));
        assertEquals(0, p.violations(p.solution()));
        int[] reversed = new int[5];
        // Reversing the solution mirrors the ring; violations must equal the number of clue
        // indices for which clueBroken is true.
        for (int i = 0; i < 5; i++) reversed[i] = p.solution()[4 - i];
        int broken = 0;
        for (int i = 0; i < p.clues().size(); i++) if (p.clueBroken(i, reversed)) broken++;
        assertEquals(p.violations(reversed), broken);
        assertTrue(broken > 0, "the mirror of the only solution breaks a clue");
        // Entries out of range are empty slots, not glyphs.
        assertEquals(0, p.violations(new int[] {7, -3, 5, 99, -1}));
    }

    @Test
    void cluesReadTheRingRoundItsSeam() {
        int[] seam = {0, 1, 2, 3, 4};
        // With glyphs 0 to 4 in order, 0 sits between 1 at slot 1 and 4 at slot 4 across the seam,
        // in either order, but not between 1 and 2.
        assertTrue(new Clue(ClueType.BETWEEN, 0, 1, 4).holds(seam, 5));
        assertTrue(new Clue(ClueType.BETWEEN, 0, 4, 1).holds(seam, 5));
        assertFalse(new Clue(ClueType.BETWEEN, 0, 1, 2).holds(seam, 5));
        // Glyphs 4 and 0 touch across the seam, so ADJACENT holds and APART fails; NEXT holds for
        // 4 then 0 but not for 0 then 4, so direction matters.
        assertTrue(new Clue(ClueType.ADJACENT, 0, 4, 0).holds(seam, 5));
        assertFalse(new Clue(ClueType.APART, 0, 4, 0).holds(seam, 5));
        assertTrue(new Clue(ClueType.NEXT, 4, 0, 0).holds(seam, 5));
        assertFalse(new Clue(ClueType.NEXT, 0, 4, 0).holds(seam, 5));
        // On six slots glyphs 1 and 4 are three apart, so OPPOSITE holds; on five slots it fails.
        assertTrue(new Clue(ClueType.OPPOSITE, 1, 4, 0).holds(new int[] {0, 1, 2, 3, 4, 5}, 6));
        assertFalse(new Clue(ClueType.OPPOSITE, 0, 2, 0).holds(seam, 5));
        // With no clues every order of 4 glyphs counts: 4! = 24 when the limit allows it, while a
        // limit of 2 stops the count at 2.
        assertEquals(2, RingPuzzle.countSolutions(4, List.of(), 2));
        assertEquals(24, RingPuzzle.countSolutions(4, List.of(), 100));
    }
}
