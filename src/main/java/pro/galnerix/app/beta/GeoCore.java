/*
 * Holds WGS84 point and GPS-sample value types, plus the sphere and flat-plane maths that the
 * smoother and the feature serialiser rely on. distance applies the haversine formula on a sphere
 * of EARTH_METRES radius. quality grades a new sample against the one before it by reported
 * accuracy, implied speed and distance moved. closedRing validates polygon vertices and closes the
 * ring. metersEast, metersNorth and fromMetres convert between degrees and a flat local frame
 * around an origin, and fromMetres exactly inverts the other two for the same origin.
 */
package pro.galnerix.app.beta;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public final class GeoCore {
    /**
     * Mean Earth radius in metres, used as the sphere radius by distance.
     */
    public static final double EARTH_METRES = 6_371_008.8;

    private GeoCore() {}

    public static final class Point {
        public final double lon;
        public final double lat;
        public Point(double lon, double lat) {
            // Rejects NaN, infinities and anything outside the WGS84 degree ranges; the bounds are
            // inclusive, so lon 180 and lat -90 are accepted.
            if (!Double.isFinite(lon) || !Double.isFinite(lat) || lon < -180 || lon > 180 || lat < -90 || lat > 90) {
                throw new IllegalArgumentException("invalid_wgs84");
            }
            this.lon = lon;
            this.lat = lat;
        }
    }

    public static final class Sample {
        public final Point point;
        public final Double accuracy;
        public final long measuredAt;
        public final String provider;

        public Sample(Point point, Double accuracy, long measuredAt, String provider) {
            this.point = point;
            // Accuracy is optional: null, non-finite and negative values all become null, which
            // quality then reports as unknown_accuracy.
            this.accuracy = (accuracy == null || !Double.isFinite(accuracy) || accuracy < 0) ? null : accuracy;
            // A zero or negative timestamp is replaced by the construction time in epoch
            // milliseconds.
            this.measuredAt = measuredAt > 0 ? measuredAt : System.currentTimeMillis();
            this.provider = provider == null ? "unknown" : provider;
        }
    }

    public static double distance(Point a, Point b) {
        double dLat = Math.toRadians(b.lat - a.lat);
        double dLon = Math.toRadians(b.lon - a.lon);
        // h is the haversine term, clamped to [0,1] below because rounding can push it just
        // outside that range and asin would then return NaN.
        double h = Math.pow(Math.sin(dLat / 2), 2) +
                Math.cos(Math.toRadians(a.lat)) * Math.cos(Math.toRadians(b.lat)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * EARTH_METRES * Math.asin(Math.sqrt(Math.min(1, Math.max(0, h))));
    }

    /**
     * Checks run in order and the first match wins: missing accuracy, then accuracy above 50 m,
     * then (only with a previous sample) a speed jump, then movement under a jitter threshold.
     */
    public static String quality(Sample sample, Sample previous) {
        if (sample.accuracy == null) return "unknown_accuracy";
        if (sample.accuracy > 50) return "weak_gps";
        if (previous != null) {
            double meters = distance(previous.point, sample.point);
            double seconds = (sample.measuredAt - previous.measuredAt) / 1000.0;
            // Only gaps strictly between 0 and 10 s are speed-tested; for example, 100 m in 2 s is
            // 50 m/s, above 35, so it counts as a jump.
            if (seconds > 0 && seconds < 10 && meters / seconds > 35) return "position_jump";
            // The threshold is a quarter of the accuracy, kept within 2.5 to 8 m: accuracy 20
            // gives 5 m, so a 4 m step is jitter, while accuracy 4 gives 1, raised to 2.5.
            double jitter = Math.max(2.5, Math.min(8.0, sample.accuracy * 0.25));
            if (meters < jitter) return "gps_jitter";
        }
        return "accepted";
    }

    public static List<Point> closedRing(List<Point> vertices) {
        if (vertices == null || vertices.size() < 3) throw new IllegalArgumentException("polygon_needs_three_vertices");
        HashSet<String> unique = new HashSet<>();
        // Distinctness is judged on string keys of the coordinates, so A,B,A fails even though it
        // has three entries.
        for (Point point : vertices) unique.add(point.lon + ":" + point.lat);
        if (unique.size() < 3) throw new IllegalArgumentException("polygon_needs_three_distinct_vertices");
        ArrayList<Point> ring = new ArrayList<>(vertices);
        Point first = ring.get(0), last = ring.get(ring.size() - 1);
        // The closing vertex is appended only when the ring is not already closed; the caller's
        // list is copied, not changed.
        if (first.lon != last.lon || first.lat != last.lat) ring.add(first);
        if (ring.size() < 4) throw new IllegalArgumentException("polygon_needs_three_vertices");
        return ring;
    }

    public static double metersEast(Point origin, Point point) {
        // About 111,320 m per degree of longitude at the equator, scaled by the cosine of the
        // origin's latitude and floored at 0.05 so that near the poles the width never reaches
        // zero and fromMetres never divides by zero; at lat 60 one degree east is 55,660 m.
        return (point.lon - origin.lon) * 111_320 * Math.max(0.05, Math.cos(origin.lat * Math.PI / 180.0));
    }

    public static double metersNorth(Point origin, Point point) {
        // Uses a fixed 111,132 m per degree of latitude wherever the origin lies.
        return (point.lat - origin.lat) * 111_132;
    }

    /**
     * The Point constructor throws if the converted position leaves the WGS84 ranges.
     */
    public static Point fromMetres(Point origin, double east, double north) {
        return new Point(
                origin.lon + east / (111_320 * Math.max(0.05, Math.cos(origin.lat * Math.PI / 180.0))),
                origin.lat + north / 111_132
        );
    }
}
