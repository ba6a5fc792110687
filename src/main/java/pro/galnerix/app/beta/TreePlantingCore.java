/*
 * Static planting-rule helpers: a spacing table per fruit and growing system, crown-based distance
 * requirements, edge and conflict tests with small tolerances, slope percentage, plot validation
 * and a confirmation gate.
 */
package pro.galnerix.app.beta;

public final class TreePlantingCore {
    private TreePlantingCore() {}

    public static double clamp(double value, double low, double high) {
        return Math.max(low, Math.min(high, value));
    }

    /**
     * Returns a two-element array for known fruit and system pairs and null otherwise, for example
     * cherry with spindle; spacing uses only the first element.
     */
    public static double[] range(String fruit, String system) {
        if ("apple".equals(fruit)) {
            if ("spindle".equals(system)) return new double[]{1, 3};
            if ("half".equals(system)) return new double[]{6, 8};
            if ("high".equals(system)) return new double[]{8, 12};
        }
        if ("pear".equals(fruit)) {
            if ("spindle".equals(system)) return new double[]{2, 3};
            if ("half".equals(system)) return new double[]{4, 7};
            if ("high".equals(system)) return new double[]{8, 10};
        }
        if ("cherry".equals(fruit)) {
            if ("half".equals(system)) return new double[]{6, 8};
            if ("high".equals(system)) return new double[]{8, 10};
        }
        if ("plum".equals(fruit)) {
            if ("half".equals(system)) return new double[]{3, 4};
            if ("high".equals(system)) return new double[]{6, 8};
        }
        return null;
    }

    public static double spacing(String fruit, String system, double expectedCrownM) {
        double[] r = range(fruit, system);
        // Without a table entry, the expected crown is clamped to 1–40 and never goes below 3: a
        // crown of 2 gives 3, and a crown of 50 gives 40.
        return r != null ? r[0] : Math.max(3, clamp(expectedCrownM, 1, 40));
    }

    public static double needed(String aFruit, String aSystem, double aCrown,
                                String bFruit, String bSystem, double bCrown) {
        // Example: apple half (6) with crown 4 next to pear spindle (2) with crown 10 plans 6, but
        // the mean crown of 7 wins, so 7 is required.
        double planned = Math.max(spacing(aFruit, aSystem, aCrown), spacing(bFruit, bSystem, bCrown));
        double crownGuard = (clamp(aCrown, 1, 40) + clamp(bCrown, 1, 40)) / 2.0;
        return Math.max(planned, crownGuard);
    }

    public static double distance(double ax, double ay, double bx, double by) {
        return Math.hypot(ax - bx, ay - by);
    }

    public static boolean crownCrossesPlot(double x, double y, double plotW, double plotH, double crownM) {
        if (plotW <= 0 || plotH <= 0) return true;
        double edge = Math.min(Math.min(x, plotW - x), Math.min(y, plotH - y));
        // True when the crown radius passes the nearest edge by more than 5 cm; a tree 1 m from
        // the edge crosses with a 2.2 m crown but not with 2.1 m.
        return edge + .05 < crownM / 2.0;
    }

    public static double slopePct(double riseM, double runM) {
        if (!Double.isFinite(riseM) || !Double.isFinite(runM) || runM <= 0) return Double.NaN;
        return Math.abs(riseM) / runM * 100.0;
    }

    public static boolean canConfirm(String status, String plantability, boolean[] checks) {
        if (!"workable".equals(status)) return false;
        if (!"yes".equals(plantability) && !"limited".equals(plantability)) return false;
        // Only the first seven flags are tested, though the array must hold at least eight.
        if (checks == null || checks.length < 8) return false;
        for (int i = 0; i < 7; i++) if (!checks[i]) return false;
        return true;
    }

    public static boolean validPlot(double w, double h) {
        return Double.isFinite(w)
            && Double.isFinite(h)
            && w >= 3 && w <= 300
            && h >= 3 && h <= 300;
    }

    public static boolean conflict(double distanceM, double requiredM) {
        // The 2 cm tolerance keeps distances just under the requirement from counting as
        // conflicts.
        return distanceM + .02 < requiredM;
    }
}
