/*
 * Checks the square a pylon serves and the outline traced around the union of such squares.
 * OutlineTracer.coverOf merges the pylons' squares, and trace turns the result into closed loops
 * of corners. Loops are compared as sets of corners, so neither the starting corner nor the
 * direction matters. A small pylon covers blocks within 5 of its centre in x and z at any height,
 * so its outline runs from 5 below the centre to 6 above, with corners lying on block edges.
 */
package io.corefactory.core.energy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class PylonCoverageTest {

    private static Pylon small(String id, int x, int z) {
        return new Pylon(id, new Pos(x, 64, z), PylonType.SMALL);
    }

    /**
     * Traces the cover and asserts that every edge, including the closing one from the last corner
     * back to the first, runs along one axis. The XOR requires exactly one of x or z to stay the
     * same, so both diagonal and zero-length edges fail.
     */
    private static List<List<OutlineTracer.Corner>> outline(Pylon... pylons) {
        List<List<OutlineTracer.Corner>> loops = OutlineTracer.trace(OutlineTracer.coverOf(List.of(pylons)));
        for (List<OutlineTracer.Corner> loop : loops) {
            for (int i = 0; i < loop.size(); i++) {
                OutlineTracer.Corner a = loop.get(i);
                OutlineTracer.Corner b = loop.get((i + 1) % loop.size());
                assertTrue(a.x() == b.x() ^ a.z() == b.z(), "edges run along one axis: " + loop);
            }
        }
        return loops;
    }

    /**
     * Reads the numbers as consecutive x, z pairs.
     */
    private static Set<OutlineTracer.Corner> corners(int... xz) {
        Set<OutlineTracer.Corner> set = new HashSet<>();
        for (int i = 0; i < xz.length; i += 2) {
            set.add(new OutlineTracer.Corner(xz[i], xz[i + 1]));
        }
        return set;
    }

    @Test
    void coversItsSquareAtAnyHeight() {
        Pylon pylon = small("p", 10, 10);
        // Centre 10,10 with half side 5: x 15 and z 5 lie on the edge and are inside, and y 0 or
        // 300 makes no difference, while x 16 or z 4 is one block out.
        assertTrue(pylon.covers(new Pos(15, 0, 5)));
        assertTrue(pylon.covers(new Pos(5, 300, 15)));
        assertFalse(pylon.covers(new Pos(16, 64, 10)));
        assertFalse(pylon.covers(new Pos(10, 64, 4)));
        assertEquals(EnergyTable.COLOSSAL_HALF_SIDE, PylonType.COLOSSAL.halfSide());
        assertEquals(EnergyTable.MEDIUM_MAX_CURRENT_A * Units.NOMINAL_V,
                new Pylon("m", new Pos(0, 0, 0), PylonType.MEDIUM).capacityW());
    }

    @Test
    void singleSquare() {
        // A pylon at 0,0 covers blocks -5 to 5, so its corners sit at -5 and 6, the far edge of
        // block 5.
        List<List<OutlineTracer.Corner>> loops = outline(small("p", 0, 0));
        assertEquals(1, loops.size());
        assertEquals(corners(-5, -5, 6, -5, 6, 6, -5, 6), new HashSet<>(loops.get(0)));
    }

    @Test
    void overlappingSquaresMakeOneLoop() {
        // Squares centred at x 0 and 8 overlap on blocks 3 to 5, giving one rectangle from -5 to
        // 14.
        assertEquals(List.of(corners(-5, -5, 14, -5, 14, 6, -5, 6)),
                outline(small("a", 0, 0), small("b", 8, 0)).stream().map(HashSet::new).toList());
        // Offset by 8 on both axes, the union is a stepped shape with eight corners. The inner
        // corners at 6,3 and 3,6 come from the second square starting at block 3.
        List<List<OutlineTracer.Corner>> stepped = outline(small("a", 0, 0), small("b", 8, 8));
        assertEquals(1, stepped.size());
        assertEquals(corners(-5, -5, 6, -5, 6, 3, 14, 3, 14, 14, 3, 14, 3, 6, -5, 6), new HashSet<>(stepped.get(0)));
    }

    @Test
    void separateAndTouchingSquaresAndHoles() {
        assertEquals(2, outline(small("a", 0, 0), small("b", 40, 0)).size());
        // At 11,11 the squares share only the corner point 6,6, and they are kept as two separate
        // four-corner loops rather than one joined figure.
        List<List<OutlineTracer.Corner>> touching = outline(small("a", 0, 0), small("b", 11, 11));
        assertEquals(2, touching.size());
        assertEquals(List.of(4, 4), touching.stream().map(List::size).toList());

        List<Pylon> ring = new ArrayList<>();
        // Eight pylons spaced 10 apart surround an empty centre. Neighbours overlap by one block,
        // and the unserved middle from 6 to 15 is traced as a hole, making a second loop.
        for (int[] at : new int[][] {{0, 0}, {10, 0}, {20, 0}, {0, 10}, {20, 10}, {0, 20}, {10, 20}, {20, 20}}) {
            ring.add(small("p" + ring.size(), at[0], at[1]));
        }
        Set<Set<OutlineTracer.Corner>> loops = new HashSet<>();
        for (List<OutlineTracer.Corner> loop : outline(ring.toArray(Pylon[]::new))) {
            loops.add(new HashSet<>(loop));
        }
        assertEquals(Set.of(corners(-5, -5, 26, -5, 26, 26, -5, 26), corners(6, 6, 15, 6, 15, 15, 6, 15)), loops);
        // No pylons give no loops.
        assertEquals(List.of(), outline());
    }
}
