/*
 * Checks the pure geometry rules in GeoCore, GeoSmooth and MapFeature, building every input as
 * metre offsets east and north of one fixed origin so that expected distances can be written as
 * plain numbers. The helpers sample and local turn those offsets into points through
 * GeoCore.fromMetres, so the other tests lean on the same conversion that
 * metreConversionsRoundTripAndStayInRange checks. The helper same compares point lists coordinate
 * by coordinate with a 1e-12 tolerance rather than through Point equality. The tests share no
 * mutable state: each builds its own lists and features.
 */
package pro.galnerix.app.beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The rules under the map: GPS quality, rings, metre conversions, smoothing and features. */
public class GeoRulesTest {
    /**
     * Point takes longitude first and latitude second, as the GeoJSON coordinates in the
     * round-trip test show; all test geometry is placed relative to this point.
     */
    static final GeoCore.Point ORIGIN = new GeoCore.Point(14.42, 50.08);

    /**
     * At is a millisecond timestamp, so 10_000 and 15_000 are five seconds apart; accuracy may be
     * null or negative to exercise the unknown-accuracy rule.
     */
    static GeoCore.Sample sample(double east, double north, Double accuracy, long at) {
        return new GeoCore.Sample(GeoCore.fromMetres(ORIGIN, east, north), accuracy, at, "gps");
    }

    static List<GeoCore.Point> local(double... eastNorth) {
        List<GeoCore.Point> points = new ArrayList<>();
        // Reads the varargs as east, north pairs; an odd count would index past the end on the
        // last pair.
        for (int i = 0; i < eastNorth.length; i += 2) points.add(GeoCore.fromMetres(ORIGIN, eastNorth[i], eastNorth[i + 1]));
        return points;
    }

    static void same(List<GeoCore.Point> expected, List<GeoCore.Point> actual) {
        // Sizes are compared first, so a shorter actual list fails here instead of with an index
        // error inside the loop.
        assertEquals(expected.size(), actual.size());
        for (int i = 0; i < expected.size(); i++) {
            assertEquals(expected.get(i).lon, actual.get(i).lon, 1e-12);
            assertEquals(expected.get(i).lat, actual.get(i).lat, 1e-12);
        }
    }

    /** A regular ten-sided ring of 10 m radius: every corner bends by 36°. */
    static List<GeoCore.Point> decagon() {
        // East and north are interleaved for local, so corner i lands at indexes 2i and 2i+1; the
        // ring is left open, without repeating its first corner.
        double[] coordinates = new double[20];
        for (int i = 0; i < 10; i++) {
            coordinates[2 * i] = 10 * Math.cos(i * Math.PI / 5);
            coordinates[2 * i + 1] = 10 * Math.sin(i * Math.PI / 5);
        }
        return local(coordinates);
    }

    @Test
    public void gpsQualityChecksRunInOrder() {
        // The reference fix sits at the origin at 10 s with ±5 m; the later samples come 5 s after
        // it unless a gap is being tested.
        GeoCore.Sample previous = sample(0, 0, 5.0, 10_000);
        // With no previous fix there is nothing to compare against, so this sample is accepted.
        assertEquals("accepted", GeoCore.quality(previous, null));
        // Missing or negative accuracy is reported before any distance check, so this 10 m move
        // never reaches the jitter or jump rules.
        assertEquals("unknown_accuracy", GeoCore.quality(sample(10, 0, null, 15_000), previous));
        assertEquals("unknown_accuracy", GeoCore.quality(sample(10, 0, -1.0, 15_000), previous));
        // The same 400 m move in 5 s reads as weak_gps at ±51 m but as position_jump at ±5 m, so
        // accuracy is judged before the jump.
        assertEquals("weak_gps", GeoCore.quality(sample(400, 0, 51.0, 15_000), previous));
        assertEquals("position_jump", GeoCore.quality(sample(400, 0, 5.0, 15_000), previous));
        // A gap of 10 s or more is not judged as a jump.
        assertEquals("accepted", GeoCore.quality(sample(400, 0, 5.0, 20_000), previous));
        // Jitter is a quarter of the accuracy within 2.5–8 m: 5 m at ±20 m.
        assertEquals("gps_jitter", GeoCore.quality(sample(4.9, 0, 20.0, 15_000), previous));
        // 5.1 m clears the 5 m threshold that ±20 m gives, so the sample is accepted.
        assertEquals("accepted", GeoCore.quality(sample(5.1, 0, 20.0, 15_000), previous));
        // At ±4 m a quarter would be 1 m, raised to the 2.5 m floor, so 2.4 m is still jitter.
        assertEquals("gps_jitter", GeoCore.quality(sample(2.4, 0, 4.0, 15_000), previous));
        // At ±50 m a quarter would be 12.5 m, cut to the 8 m ceiling, so 7.9 m is jitter; this
        // also shows that ±50 m is not weak GPS, unlike ±51 m.
        assertEquals("gps_jitter", GeoCore.quality(sample(7.9, 0, 50.0, 15_000), previous));
    }

    @Test
    public void closedRingNeedsThreeDistinctVerticesAndClosesOnce() {
        // Two vertices are too few, and a third that repeats (5, 0) is refused with a named
        // reason, so distinct vertices are counted, not just list length.
        assertThrows(IllegalArgumentException.class, () -> GeoCore.closedRing(local(0, 0, 5, 0)));
        IllegalArgumentException duplicate = assertThrows(IllegalArgumentException.class, () -> GeoCore.closedRing(local(0, 0, 5, 0, 5, 0)));
        assertEquals("polygon_needs_three_distinct_vertices", duplicate.getMessage());
        List<GeoCore.Point> open = local(0, 0, 5, 0, 5, 5);
        // Closing appends the first vertex once, giving four points; closing the result again adds
        // nothing, and the open input keeps its three points.
        List<GeoCore.Point> ring = GeoCore.closedRing(open);
        assertEquals(4, ring.size());
        assertEquals(open.get(0), ring.get(3));
        assertEquals(4, GeoCore.closedRing(ring).size());
        assertEquals(3, open.size());
    }

    @Test
    public void metreConversionsRoundTripAndStayInRange() {
        GeoCore.Point north = new GeoCore.Point(0, 60);
        // The east scale falls with the cosine of latitude: at 60° north, where the cosine is 0.5,
        // one degree of longitude measures about 55,660 m, within 1 m.
        assertEquals(55_660, GeoCore.metersEast(north, new GeoCore.Point(1, 60)), 1);
        // One degree of latitude measures 111,132 m to within 1e-6 at this latitude.
        assertEquals(111_132, GeoCore.metersNorth(ORIGIN, new GeoCore.Point(14.42, 51.08)), 1e-6);
        GeoCore.Point moved = GeoCore.fromMetres(ORIGIN, 123.4, -56.7);
        // Going out with fromMetres and back with metersEast and metersNorth recovers 123.4 m and
        // −56.7 m, while distance only has to match the flat hypotenuse of about 135.8 m to within
        // 0.5 m.
        assertEquals(123.4, GeoCore.metersEast(ORIGIN, moved), 1e-6);
        assertEquals(-56.7, GeoCore.metersNorth(ORIGIN, moved), 1e-6);
        assertEquals(Math.hypot(123.4, 56.7), GeoCore.distance(ORIGIN, moved), 0.5);
        // Near the pole the 0.05 floor keeps a metre of longitude finite.
        GeoCore.Point pole = new GeoCore.Point(0, 89.99);
        // At 89.99° the cosine is about 0.00017, well under the 0.05 floor, yet 100 m east still
        // converts there and back exactly.
        assertEquals(100, GeoCore.metersEast(pole, GeoCore.fromMetres(pole, 100, 0)), 1e-6);
        // Moving 100 m north from 89.9999° adds about 0.0009° and passes 90°, so fromMetres
        // refuses it; a Point with a NaN coordinate is refused when it is built.
        assertThrows(IllegalArgumentException.class, () -> GeoCore.fromMetres(new GeoCore.Point(0, 89.9999), 0, 100));
        assertThrows(IllegalArgumentException.class, () -> new GeoCore.Point(Double.NaN, 0));
    }

    @Test
    public void smoothingLevelsMoveInnerVerticesWithinTheirCaps() {
        // Each inner vertex of this zigzag lies 2.5 m off the line through its two neighbours.
        List<GeoCore.Point> zigzag = local(0, 0, 10, 2.5, 20, 0, 30, 2.5, 40, 0);
        // Level off reports no change and returns points equal to the input.
        GeoSmooth.Result off = GeoSmooth.preview("LineString", zigzag, "off");
        assertFalse(off.changed);
        assertEquals(zigzag, off.points);
        double gentle = GeoSmooth.preview("LineString", zigzag, "gentle").maxShiftMetres;
        double medium = GeoSmooth.preview("LineString", zigzag, "medium").maxShiftMetres;
        GeoSmooth.Result strong = GeoSmooth.preview("LineString", zigzag, "strong");
        // The shifts 0.5, 0.9 and 1.2 m are 0.2, 0.36 and 0.48 of the 2.5 m offset, and strong's
        // 0.48 is the factor used in the capped case below.
        assertEquals(0.5, gentle, 0.011);
        assertEquals(0.9, medium, 0.011);
        assertEquals(1.2, strong.maxShiftMetres, 0.011);
        assertTrue(strong.changed);
        // Only inner vertices move: the first and last points of the strong result match the
        // input.
        same(Arrays.asList(zigzag.get(0), zigzag.get(4)), Arrays.asList(strong.points.get(0), strong.points.get(4)));
        // A far midpoint is capped: 0.48 × 5 m would be 2.4 m, strong allows 2.3 m.
        assertEquals(2.3, GeoSmooth.preview("LineString", local(0, 0, 20, 5, 40, 0), "strong").maxShiftMetres, 0.011);
        // A two-point line has no inner vertex, so nothing shifts at all.
        assertEquals(0, GeoSmooth.preview("LineString", local(0, 0, 20, 0), "strong").maxShiftMetres, 0);
        // A sharp corner (90°) keeps its place.
        assertFalse(GeoSmooth.preview("LineString", local(0, 0, 10, 0, 10, 10), "strong").changed);
    }

    @Test
    public void smoothingRejectsBadInputAndTopologyChanges() {
        // Smoothing takes only lines and polygons and only known level names, and it refuses a
        // polygon with just two vertices.
        assertThrows(IllegalArgumentException.class, () -> GeoSmooth.preview("Point", local(0, 0), "gentle"));
        assertThrows(IllegalArgumentException.class, () -> GeoSmooth.preview("LineString", local(0, 0, 5, 5), "extreme"));
        assertThrows(IllegalArgumentException.class, () -> GeoSmooth.preview("Polygon", local(0, 0, 5, 5), "gentle"));
        // The decagon shrinks by about 7% when gentle and 16% when strong; over 12% is refused.
        GeoSmooth.Result gentle = GeoSmooth.preview("Polygon", decagon(), "gentle");
        // Gentle smoothing moves the decagon but keeps all ten corners, with the ring still open.
        assertTrue(gentle.changed);
        assertEquals(10, gentle.points.size());
        // Strong smoothing of the same ring fails with a named reason instead of returning a
        // shrunken shape.
        IllegalArgumentException refused = assertThrows(IllegalArgumentException.class, () -> GeoSmooth.preview("Polygon", decagon(), "strong"));
        assertEquals("smoothing_changes_topology", refused.getMessage());
        // A closed copy of the ring loses its closing vertex first.
        List<GeoCore.Point> closed = new ArrayList<>(decagon());
        // Eleven points go in, and ten come back out.
        closed.add(closed.get(0));
        assertEquals(10, GeoSmooth.preview("Polygon", closed, "gentle").points.size());
    }

    @Test
    public void geoJsonRoundTripKeepsGeometryPropertiesAndSamples() throws Exception {
        // A GPS-sourced polygon with three corners and three samples, the middle sample without an
        // accuracy.
        MapFeature area = new MapFeature("Polygon", "Záhon", "gps");
        area.points.addAll(local(0, 0, 10, 0, 10, 10));
        area.samples.add(sample(0, 0, 4.0, 1_700_000_000_000L));
        area.samples.add(sample(10, 0, null, 1_700_000_005_000L));
        area.samples.add(sample(10, 10, 9.0, 1_700_000_010_000L));
        area.category = "bed";
        area.speciesId = 42L;
        JSONObject json = area.toGeoJson();
        // The exported ring is closed, so three corners become four coordinates.
        JSONArray ring = json.getJSONObject("geometry").getJSONArray("coordinates").getJSONArray(0);
        assertEquals(4, ring.length());
        // The sample with null accuracy does not stop 9.0 from being exported as the measurement
        // accuracy.
        assertEquals(9.0, json.getJSONObject("properties").getJSONObject("measurement").getDouble("accuracy_m"), 0);
        // Parsing goes through the JSON text, so only what toGeoJson writes survives; the ring
        // comes back open as the three original points with the same id.
        MapFeature back = MapFeature.fromGeoJson(new JSONObject(json.toString()));
        assertEquals(area.id, back.id);
        same(area.points, back.points);
        // The status is never set on area, yet it reads back as approximate.
        assertEquals("approximate", back.spatialStatus);
        assertEquals("bed", back.category);
        assertEquals(Long.valueOf(42), back.speciesId);
        assertEquals(3, back.samples.size());
        assertNull(back.samples.get(1).accuracy);
        assertEquals(1_700_000_005_000L, back.samples.get(1).measuredAt);
        assertEquals(9.0, back.uncertaintyMetres(), 0);

        // A feature with no id, status or samples parses with defaults: the status is unverified,
        // and a species_id of 0 becomes null.
        JSONObject bare = new JSONObject("{\"geometry\":{\"type\":\"LineString\",\"coordinates\":[[14.42,50.08],[14.43,50.08]]},\"properties\":{\"species_id\":0}}");
        MapFeature line = MapFeature.fromGeoJson(bare);
        assertEquals("unverified", line.spatialStatus);
        assertNull(line.speciesId);
        assertEquals(2, line.points.size());
        // An unsupported geometry type fails to parse, and a line with a single point fails to
        // export.
        assertThrows(Exception.class, () -> MapFeature.fromGeoJson(new JSONObject("{\"geometry\":{\"type\":\"MultiPoint\",\"coordinates\":[]}}")));
        MapFeature empty = new MapFeature("LineString", "Prázdná", "manual");
        empty.points.addAll(local(0, 0));
        assertThrows(Exception.class, empty::toGeoJson);
    }

    @Test
    public void smoothingKeepsTheOriginalAsItsBaseline() throws Exception {
        MapFeature path = new MapFeature("LineString", "Cesta", "manual");
        List<GeoCore.Point> drawn = local(0, 0, 10, 2.5, 20, 0, 30, 2.5, 40, 0);
        path.points.addAll(drawn);
        path.spatialStatus = "planned";
        // Both calls smooth from the drawn baseline, so the second call applies strong to the
        // drawn points and not to the medium result.
        path.applySmooth("medium");
        path.applySmooth("strong");
        assertEquals(drawn, path.originalPoints);
        same(GeoSmooth.preview("LineString", drawn, "strong").points, path.points);
        assertEquals("strong", path.smoothingLevel);
        // Smoothing leaves a planned status alone.
        assertEquals("planned", path.spatialStatus);
        // Applying off afterwards leaves the recorded level at strong.
        path.applySmooth("off");
        assertEquals("strong", path.smoothingLevel);

        // Export and re-import carry the baseline, the level and the largest shift of 1.2 m.
        MapFeature reloaded = MapFeature.fromGeoJson(path.toGeoJson());
        same(drawn, reloaded.originalPoints);
        assertEquals("strong", reloaded.smoothingLevel);
        assertEquals(1.2, reloaded.smoothingMaxShiftMetres, 0.011);
        // restoreGeometry puts the drawn points back, empties the baseline and sets the level back
        // to off.
        reloaded.restoreGeometry();
        same(drawn, reloaded.points);
        assertTrue(reloaded.originalPoints.isEmpty());
        assertEquals("off", reloaded.smoothingLevel);
    }

    @Test
    public void movingAVertexDropsTheBaselineAndTheGpsClaim() {
        // A confirmed GPS line with one ±6 m sample, which gentle smoothing marks as approximate.
        MapFeature walk = new MapFeature("LineString", "Obchůzka", "gps");
        walk.points.addAll(local(0, 0, 10, 2.5, 20, 0));
        walk.samples.add(sample(0, 0, 6.0, 1_700_000_000_000L));
        walk.confirmed = true;
        walk.applySmooth("gentle");
        assertEquals("approximate", walk.spatialStatus);
        GeoCore.Point corrected = GeoCore.fromMetres(ORIGIN, 11, 3);
        // Index 1 is moved, while 3 and −1 lie outside the three points and change nothing.
        walk.moveVertex(1, corrected);
        walk.moveVertex(3, ORIGIN);
        walk.moveVertex(-1, ORIGIN);
        same(Arrays.asList(local(0, 0).get(0), corrected, local(20, 0).get(0)), walk.points);
        // One hand edit drops the smoothing baseline and level, labels the source as a manual
        // correction, resets the status to proposed, clears confirmation and leaves no uncertainty
        // despite the ±6 m sample.
        assertTrue(walk.originalPoints.isEmpty());
        assertEquals("off", walk.smoothingLevel);
        assertEquals("manual-correction", walk.source);
        assertEquals("proposed", walk.spatialStatus);
        assertFalse(walk.confirmed);
        assertNull(walk.uncertaintyMetres());
    }
}
