/*
 * Smooths a line or polygon by pulling each eligible vertex part of the way toward the midpoint of
 * its two neighbours, with the pull capped per strength level. preview projects the vertices into
 * a flat metre frame anchored at the first vertex using GeoCore. It computes every move from the
 * unmodified coordinates, so the result does not depend on visiting order. It then rejects the
 * outcome if non-adjacent edges now cross or, for polygons, if the area changed too much, and
 * finally converts back to degrees. The caller's list is copied and never changed.
 */
package pro.galnerix.app.beta;

import java.util.ArrayList;
import java.util.List;

/**
 * Lokalní, deterministický vyhlazovací algoritmus bez závislostí.
 */
public final class GeoSmooth {
    public static final String VERSION = "galnerix-smooth-1.0";

    private GeoSmooth() {}

    public static final class Result {
        public final ArrayList<GeoCore.Point> points;
        public final double maxShiftMetres;
        public final boolean changed;
        public final String level;
        Result(ArrayList<GeoCore.Point> points, double maxShiftMetres, String level) {
            this.points = points;
            this.maxShiftMetres = maxShiftMetres;
            // changed is derived from the shift rounded in preview, so a move below 0.005 m that
            // rounds to 0 counts as unchanged.
            this.changed = maxShiftMetres > 1e-5;
            this.level = level;
        }
    }

    private static double dist(double[] a, double[] b) { return Math.hypot(a[0] - b[0], a[1] - b[1]); }
    /**
     * Twice the signed area of triangle abc: positive when c lies left of the direction a to b,
     * negative when right.
     */
    private static double cross(double[] a, double[] b, double[] c) {
        return (b[0] - a[0]) * (c[1] - a[1]) - (b[1] - a[1]) * (c[0] - a[0]);
    }

    private static boolean intersects(double[] a, double[] b, double[] c, double[] d) {
        // Counts only proper crossings, where each segment's endpoints lie strictly on opposite
        // sides of the other; touching, collinear overlap and shared endpoints within 1e-10 do not
        // count.
        return cross(a, b, c) * cross(a, b, d) < -1e-10 && cross(c, d, a) * cross(c, d, b) < -1e-10;
    }

    /**
     * Edge i runs from point i to point i+1, wrapping to point 0 when closed, so an open path of n
     * points has n-1 edges. The check is quadratic in vertex count, which matters at the
     * 5000-vertex limit.
     */
    private static boolean crossed(double[][] points, boolean closed) {
        int last = points.length;
        if (!closed) last -= 1;
        for (int i = 0; i < last; i++) {
            // j starts at i+2 to skip the neighbouring edge that shares a vertex with edge i.
            for (int j = i + 2; j < last; j++) {
                // In a closed ring the first and last edges meet at vertex 0, so that pair is
                // skipped too.
                if (closed && i == 0 && j == last - 1) continue;
                if (intersects(points[i], points[(i + 1) % points.length],
                        points[j], points[(j + 1) % points.length])) return true;
            }
        }
        return false;
    }

    /**
     * Shoelace formula; the absolute value makes ring orientation irrelevant, e.g. a 10 m square
     * gives 100.
     */
    private static double area(double[][] ring) {
        double value = 0;
        for (int i = 0; i < ring.length; i++) {
            double[] a = ring[i], b = ring[(i + 1) % ring.length];
            value += a[0] * b[1] - b[0] * a[1];
        }
        return Math.abs(value) / 2;
    }

    private static double bend(double[] a, double[] b, double[] c) {
        double ux = b[0] - a[0], uy = b[1] - a[1];
        double vx = c[0] - b[0], vy = c[1] - b[1];
        // Turning angle at b in radians, from 0 for straight on to pi for a full reversal; the
        // 0.65 limit used below is about 37 degrees.
        return Math.atan2(Math.abs(ux * vy - uy * vx), ux * vx + uy * vy);
    }

    public static Result preview(String kind, List<GeoCore.Point> inputPoints, String level) {
        boolean polygon = "Polygon".equals(kind);
        if (!polygon && !"LineString".equals(kind)) throw new IllegalArgumentException("unsupported_geometry");
        if (inputPoints == null || inputPoints.size() > 5000) throw new IllegalArgumentException("invalid_vertex_count");
        ArrayList<GeoCore.Point> source = new ArrayList<>(inputPoints);
        // Drops a repeated closing vertex so it is not smoothed as a separate point; lists of
        // three points are not trimmed.
        if (polygon && source.size() > 3) {
            GeoCore.Point first = source.get(0), last = source.get(source.size() - 1);
            if (first.lon == last.lon && first.lat == last.lat) source.remove(source.size() - 1);
        }
        if (source.size() < (polygon ? 3 : 2)) throw new IllegalArgumentException("too_few_vertices");

        double blend, maxShift;
        // A null level throws NullPointerException from the string switch; "off" returns the
        // copied input after the vertex-count check.
        switch (level) {
            case "off": return new Result(source, 0, level);
            case "gentle": blend = 0.20; maxShift = 0.65; break;
            case "medium": blend = 0.36; maxShift = 1.30; break;
            case "strong": blend = 0.48; maxShift = 2.30; break;
            default: throw new IllegalArgumentException("invalid_strength");
        }
        // A two-point line has only its fixed endpoints, so nothing can move.
        if (source.size() == 2) return new Result(source, 0, level);

        // Work in a local metric frame anchored at the first vertex
        GeoCore.Point origin = source.get(0);
        int n = source.size();
        double[][] original = new double[n][2];
        double[][] updated = new double[n][2];
        for (int i = 0; i < n; i++) {
            original[i][0] = updated[i][0] = GeoCore.metersEast(origin, source.get(i));
            original[i][1] = updated[i][1] = GeoCore.metersNorth(origin, source.get(i));
        }

        double moved = 0;
        // Vertex 0 is the frame anchor and never moves; on lines the last vertex stays fixed too,
        // while polygon neighbours wrap around the ring.
        for (int i = 1; i < n; i++) {
            if (!polygon && i == n - 1) continue;
            double[] previous = original[(i - 1 + n) % n], current = original[i], next = original[(i + 1) % n];
            // Vertices with a neighbour closer than 0.16 m, and corners turning more than 0.65
            // rad, are left in place so that real corners keep their shape.
            if (dist(previous, current) < 0.16 || dist(current, next) < 0.16) continue;
            if (bend(previous, current, next) > 0.65) continue;
            // Example with strong: neighbours (0,0) and (100,0), current (50,10); the offset to
            // the midpoint is (0,-10), blended to (0,-4.8); 4.8 exceeds 2.30, so scale is 0.479
            // and the vertex moves exactly 2.30 m.
            double ax = (previous[0] + next[0]) / 2 - current[0];
            double ay = (previous[1] + next[1]) / 2 - current[1];
            ax *= blend;
            ay *= blend;
            double shift = Math.hypot(ax, ay);
            // The shift > 0 test avoids dividing by zero for a vertex already on its neighbours'
            // midpoint.
            double scale = shift > 0 ? Math.min(1, maxShift / shift) : 1;
            updated[i][0] = current[0] + ax * scale;
            updated[i][1] = current[1] + ay * scale;
            moved = Math.max(moved, shift * scale);
        }

        // Both rejections use the same error code.
        if (crossed(updated, polygon)) throw new IllegalArgumentException("smoothing_changes_topology");
        if (polygon) {
            double origArea = area(original), updArea = area(updated);
            // The tolerance is the larger of 1.5 m² and 12% of the original area, so a 100 m²
            // polygon may change by up to 12 m².
            if (Math.abs(updArea - origArea) > Math.max(1.5, origArea * 0.12)) {
                throw new IllegalArgumentException("smoothing_changes_topology");
            }
        }

        ArrayList<GeoCore.Point> result = new ArrayList<>();
        for (int i = 0; i < n; i++) result.add(GeoCore.fromMetres(origin, updated[i][0], updated[i][1]));
        // The reported maximum shift is rounded to centimetres.
        return new Result(result, Math.round(moved * 100) / 100.0, level);
    }
}
