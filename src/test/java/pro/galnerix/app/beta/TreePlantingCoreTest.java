/*
 * Checks the static planting rules of TreePlantingCore with fixed numbers: spacing bands by
 * species and form with a crown fallback, the distance two trees need and when a shortfall counts
 * as a conflict, crowns crossing the plot edge, plot size limits, slope from a height difference,
 * and the gate for confirming a planting. No state is shared, and each assertion calls one static
 * method directly.
 */
package pro.galnerix.app.beta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The planting rules: spacing, conflicts, the plot, the slope and when planting may be confirmed. */
public class TreePlantingCoreTest {
    @Test
    public void spacingTakesTheBandsLowerBoundElseTheCrown() {
        // Apple in the half form has the band 6 to 8 m, while plum spindle and walnut high have no
        // band and give null.
        assertArrayEquals(new double[]{6, 8}, TreePlantingCore.range("apple", "half"), 0);
        assertNull(TreePlantingCore.range("plum", "spindle"));
        assertNull(TreePlantingCore.range("walnut", "high"));
        // With a band the crown is ignored, so pear high gives 8 although the crown is 20. Without
        // a band the crown is used, yet a 2 m crown gives 3 and a 55 m crown gives 40, so the
        // result is not the crown itself at either extreme.
        assertEquals(8, TreePlantingCore.spacing("pear", "high", 20), 0);
        assertEquals(3, TreePlantingCore.spacing("plum", "spindle", 2), 0);
        assertEquals(7, TreePlantingCore.spacing("walnut", "custom", 7), 0);
        assertEquals(40, TreePlantingCore.spacing("oak", "high", 55), 0);
    }

    @Test
    public void conflictsCompareDistanceWithTheLargerNeed() {
        assertEquals(5, TreePlantingCore.needed("apple", "spindle", 4, "pear", "half", 6), 0);
        assertEquals(8, TreePlantingCore.needed("apple", "high", 4, "pear", "spindle", 2), 0);
        assertEquals(5, TreePlantingCore.distance(0, 0, 3, 4), 0);
        // The conflict check has a small tolerance: 2.99 against a need of 3 passes, 2.97 is a
        // conflict, and 3.5 is not.
        assertFalse(TreePlantingCore.conflict(2.99, 3));
        assertTrue(TreePlantingCore.conflict(2.97, 3));
        assertFalse(TreePlantingCore.conflict(3.5, 3));
    }

    @Test
    public void crownsCrossThePlotEdgeAndPlotsStayInRange() {
        // Reading the arguments as position, plot width and height, and crown diameter, a 7 m
        // crown at x 3.5 just reaches x 0 and does not cross. At 3.46 it is still forgiven, and at
        // 3.4 it crosses. At y 11 the crown reaches 14.5, past 12. A tree outside the plot counts
        // as crossing, and so does a tree on a zero-width plot.
        assertFalse(TreePlantingCore.crownCrossesPlot(3.5, 6, 20, 12, 7));
        assertFalse(TreePlantingCore.crownCrossesPlot(3.46, 6, 20, 12, 7));
        assertTrue(TreePlantingCore.crownCrossesPlot(3.4, 6, 20, 12, 7));
        assertTrue(TreePlantingCore.crownCrossesPlot(10, 11, 20, 12, 7));
        assertTrue(TreePlantingCore.crownCrossesPlot(25, 6, 20, 12, 1));
        assertTrue(TreePlantingCore.crownCrossesPlot(1, 1, 0, 12, 1));
        // Each side must lie between 3 and 300 m inclusive, and NaN is refused.
        assertTrue(TreePlantingCore.validPlot(3, 300));
        assertFalse(TreePlantingCore.validPlot(2.99, 12));
        assertFalse(TreePlantingCore.validPlot(20, 300.01));
        assertFalse(TreePlantingCore.validPlot(Double.NaN, 12));
        // A drop of 3 m over 12 m gives 25 %, so the sign is dropped. A zero run gives NaN rather
        // than throwing.
        assertEquals(25, TreePlantingCore.slopePct(-3, 12), 1e-9);
        assertTrue(Double.isNaN(TreePlantingCore.slopePct(3, 0)));
    }

    @Test
    public void plantingIsConfirmedOnlyOnWorkableSoilWithWaterAndTheFirstSevenChecks() {
        // The soil must be workable and the water yes or limited. Only the first seven flags must
        // be true, and the eighth may be false. A seven-entry array or null is refused, and the
        // loop shows that each of the first seven is required.
        boolean[] ready = {true, true, true, true, true, true, true, false};
        assertTrue(TreePlantingCore.canConfirm("workable", "yes", ready));
        assertTrue(TreePlantingCore.canConfirm("workable", "limited", ready));
        assertFalse(TreePlantingCore.canConfirm("frozen", "yes", ready));
        assertFalse(TreePlantingCore.canConfirm("workable", "unknown", ready));
        assertFalse(TreePlantingCore.canConfirm("workable", "no", ready));
        assertFalse(TreePlantingCore.canConfirm("workable", "yes", new boolean[]{true, true, true, true, true, true, true}));
        assertFalse(TreePlantingCore.canConfirm("workable", "yes", null));
        for (int i = 0; i < 7; i++) {
            boolean[] missing = ready.clone();
            missing[i] = false;
            assertFalse("check " + i, TreePlantingCore.canConfirm("workable", "yes", missing));
        }
    }
}
