/*
 * A mutable map feature (Point, LineString or Polygon) holding its vertices, GPS samples and
 * metadata, plus the pre-smoothing vertices when it has been smoothed, with conversion to and from
 * a GeoJSON Feature object. applySmooth saves the first unsmoothed geometry in originalPoints and
 * always re-smooths from it. restoreGeometry puts that geometry back, while moveVertex discards it
 * and marks the feature as a manual correction. Each of these edits, when it goes ahead, clears
 * the user confirmation. toGeoJson writes polygon rings closed and records smoothing under
 * properties, and fromGeoJson reads that layout back, dropping a repeated closing vertex.
 */
package pro.galnerix.app.beta;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MapFeature {
    public final String id;
    public String kind;
    public String title;
    public String source;
    /**
     * Values set in this class include approximate, proposed, planned and unverified, or whatever
     * an imported document supplies.
     */
    public String spatialStatus;
    public long measuredAt;
    public boolean confirmed;
    public final ArrayList<GeoCore.Point> points = new ArrayList<>();
    public final ArrayList<GeoCore.Sample> samples = new ArrayList<>();
    public String category = null;
    public Long speciesId = null;
    public String observationKind = "existing";
    /**
     * Empty unless the geometry is currently smoothed; when filled, it holds the vertices as they
     * were before the first smoothing.
     */
    public final ArrayList<GeoCore.Point> originalPoints = new ArrayList<>();
    public String smoothingLevel = "off";
    public double smoothingMaxShiftMetres = 0;

    private MapFeature(String id, String kind, String title, String source) {
        this.id = id; this.kind = kind; this.title = title; this.source = source;
        // GPS-sourced features start as approximate, all others as proposed; fromGeoJson
        // overwrites this afterwards.
        this.spatialStatus = "gps".equals(source) ? "approximate" : "proposed";
        this.measuredAt = System.currentTimeMillis();
    }

    public MapFeature(String kind, String title, String source) {
        this(UUID.randomUUID().toString(), kind, title, source);
    }

    public void moveVertex(int index, GeoCore.Point point) {
        // Out-of-range indexes are ignored without error.
        if (index < 0 || index >= points.size()) return;
        points.set(index, point);
        // The stored pre-smoothing geometry is discarded, so the edited points become the new base
        // and restoreGeometry can no longer undo the earlier smoothing.
        originalPoints.clear();
        smoothingLevel = "off";
        smoothingMaxShiftMetres = 0;
        confirmed = false;
        spatialStatus = "proposed";
        source = "manual-correction";
        measuredAt = System.currentTimeMillis();
    }

    public GeoSmooth.Result previewSmooth(String strength) {
        // Smoothing always starts from the stored unsmoothed geometry when there is one, so
        // repeated or changed strengths do not compound.
        List<GeoCore.Point> base = originalPoints.isEmpty() ? points : originalPoints;
        return GeoSmooth.preview(kind, base, strength);
    }

    public void applySmooth(String strength) {
        // GeoSmooth rejections throw here, before any field is changed.
        GeoSmooth.Result result = previewSmooth(strength);
        // Applying "off" yields an unchanged result and returns here without touching the points;
        // restoreGeometry is the way back.
        if (!result.changed) return;
        // Only the first smoothing saves the base, so later strengths replace points but keep the
        // true original.
        if (originalPoints.isEmpty()) originalPoints.addAll(points);
        points.clear();
        points.addAll(result.points);
        smoothingLevel = result.level;
        smoothingMaxShiftMetres = result.maxShiftMetres;
        confirmed = false;
        // A planned status survives; otherwise the status becomes approximate if any GPS samples
        // exist and proposed if none do.
        spatialStatus = !"planned".equals(spatialStatus) ? (samples.isEmpty() ? "proposed" : "approximate") : "planned";
        measuredAt = System.currentTimeMillis();
    }

    public void restoreGeometry() {
        if (originalPoints.isEmpty()) return;
        points.clear();
        points.addAll(originalPoints);
        originalPoints.clear();
        smoothingLevel = "off";
        smoothingMaxShiftMetres = 0;
        confirmed = false;
        spatialStatus = !"planned".equals(spatialStatus) ? (samples.isEmpty() ? "proposed" : "approximate") : "planned";
    }

    // Accepts ISO-8601 instants or epoch milliseconds
    private static long when(String value, long fallback) {
        if (value == null || value.isEmpty()) return fallback;
        // The ISO instant is tried first, then plain epoch milliseconds; anything else, including
        // a parse failure, gives the fallback.
        try { return Instant.parse(value).toEpochMilli(); } catch (Exception ignored) {}
        try { return Long.parseLong(value); } catch (Exception ignored) { return fallback; }
    }

    public Double uncertaintyMetres() {
        // A manually corrected feature reports no uncertainty; otherwise the result is the worst
        // (largest) known sample accuracy, or null when no sample has one.
        if ("manual-correction".equals(source)) return null;
        Double max = null;
        for (GeoCore.Sample sample : samples) {
            if (sample.accuracy != null) max = max == null ? sample.accuracy : Math.max(max, sample.accuracy);
        }
        return max;
    }

    public JSONObject toGeoJson() throws JSONException {
        if (points.isEmpty()) throw new JSONException("empty_feature");
        JSONObject geometry = new JSONObject().put("type", kind);
        JSONArray coordinates = new JSONArray();
        // A Point is written from its first vertex only.
        if (kind.equals("Point")) {
            GeoCore.Point p = points.get(0);
            coordinates.put(p.lon).put(p.lat);
        } else {
            // Polygons are written as one closed outer ring nested in an extra array; closedRing
            // throws IllegalArgumentException, not JSONException, when there are fewer than three
            // distinct vertices.
            List<GeoCore.Point> coords = kind.equals("Polygon") ? GeoCore.closedRing(points) : points;
            if (kind.equals("LineString") && coords.size() < 2) throw new JSONException("line_needs_two_vertices");
            JSONArray line = new JSONArray();
            for (GeoCore.Point p : coords) line.put(new JSONArray().put(p.lon).put(p.lat));
            // LineString coordinates are the flat list of positions.
            if (kind.equals("Polygon")) coordinates.put(line); else coordinates = line;
        }
        geometry.put("coordinates", coordinates);

        JSONArray samplesJson = new JSONArray();
        for (GeoCore.Sample s : samples) samplesJson.put(new JSONObject()
                .put("position", new JSONArray().put(s.point.lon).put(s.point.lat))
                .put("accuracy_m", s.accuracy == null ? JSONObject.NULL : s.accuracy)
                .put("measured_at", Instant.ofEpochMilli(s.measuredAt).toString())
                .put("provider", s.provider));
        JSONObject measurement = new JSONObject()
                .put("source", source)
                .put("accuracy_m", uncertaintyMetres() == null ? JSONObject.NULL : uncertaintyMetres())
                .put("measured_at", Instant.ofEpochMilli(measuredAt).toString())
                .put("confirmed_by_user", confirmed);
        JSONObject props = new JSONObject()
                .put("title", title)
                .put("spatial_status", spatialStatus)
                .put("measurement", measurement)
                .put("samples", samplesJson)
                .put("observation_kind", observationKind);
        if (category != null) props.put("category", category);
        if (speciesId != null && speciesId > 0) props.put("species_id", speciesId);
        // Original geometry is exported only while the smoothing base is stored, closed the same
        // way as the main ring for polygons.
        if (!originalPoints.isEmpty()) {
            JSONArray original = new JSONArray();
            List<GeoCore.Point> orig = kind.equals("Polygon") ? GeoCore.closedRing(originalPoints) : originalPoints;
            for (GeoCore.Point p : orig) original.put(new JSONArray().put(p.lon).put(p.lat));
            props.put("original_geometry", new JSONObject().put("type", kind)
                    .put("coordinates", kind.equals("Polygon") ? new JSONArray().put(original) : original));
            // The adjustment record also needs a level other than off, and it always reports
            // sensor_accuracy_improved as false.
            if (!"off".equals(smoothingLevel)) props.put("geometry_adjustment", new JSONObject()
                    .put("algorithm", GeoSmooth.VERSION).put("level", smoothingLevel)
                    .put("max_shift_m", smoothingMaxShiftMetres).put("sensor_accuracy_improved", false));
        }
        return new JSONObject().put("type", "Feature").put("id", id).put("geometry", geometry).put("properties", props);
    }

    public static MapFeature fromGeoJson(JSONObject json) throws JSONException {
        // A document without an id gets a fresh random UUID.
        String id = json.optString("id", UUID.randomUUID().toString());
        JSONObject geometry = json.getJSONObject("geometry");
        JSONObject props = json.optJSONObject("properties");
        String kind = geometry.getString("type");
        if (!kind.equals("Point") && !kind.equals("LineString") && !kind.equals("Polygon")) throw new JSONException("unsupported_kind");
        if (props == null) props = new JSONObject();
        JSONObject m = props.optJSONObject("measurement");
        MapFeature feature = new MapFeature(id, kind, props.optString("title", "Objekt"),
                m == null ? "unknown" : m.optString("source", "unknown"));
        // Overrides the status the constructor derived from the source; a missing value becomes
        // unverified.
        feature.spatialStatus = props.optString("spatial_status", "unverified");
        feature.category = props.optString("category", null);
        // Only a positive species id is kept; zero or negative leaves it null.
        if (props.optLong("species_id", 0) > 0) feature.speciesId = props.optLong("species_id");
        feature.observationKind = props.optString("observation_kind", "existing");
        JSONObject adjustment = props.optJSONObject("geometry_adjustment");
        if (adjustment != null) {
            feature.smoothingLevel = adjustment.optString("level", "off");
            feature.smoothingMaxShiftMetres = adjustment.optDouble("max_shift_m", 0.0);
        }
        feature.confirmed = m != null && m.optBoolean("confirmed_by_user", false);
        // Without a measurement object, or with an unreadable time, the import time is used.
        feature.measuredAt = m == null ? System.currentTimeMillis() : when(m.optString("measured_at", ""), System.currentTimeMillis());
        JSONArray c = geometry.getJSONArray("coordinates");
        // The Point constructor throws IllegalArgumentException for out-of-range coordinates,
        // aborting the whole import.
        if (kind.equals("Point")) feature.points.add(new GeoCore.Point(c.getDouble(0), c.getDouble(1)));
        else {
            // Only the outer ring of a polygon is read; any further rings are ignored.
            if (kind.equals("Polygon")) c = c.getJSONArray(0);
            int total = c.length();
            if (kind.equals("Polygon") && total >= 2) {
                JSONArray first = c.getJSONArray(0), last = c.getJSONArray(total - 1);
                // The closing vertex is dropped when it equals the first, matching the open
                // storage that toGeoJson closes again.
                if (first.getDouble(0) == last.getDouble(0) && first.getDouble(1) == last.getDouble(1)) total--;
            }
            for (int i = 0; i < total; i++) {
                JSONArray p = c.getJSONArray(i);
                feature.points.add(new GeoCore.Point(p.getDouble(0), p.getDouble(1)));
            }
        }
        JSONObject original = props.optJSONObject("original_geometry");
        // The original geometry is used only when its type matches the feature's own.
        if (original != null && kind.equals(original.optString("type"))) {
            JSONArray oc = original.optJSONArray("coordinates");
            if (oc != null) {
                if (kind.equals("Polygon")) oc = oc.getJSONArray(0);
                int total = oc.length();
                // Here the closing vertex is dropped only when the ring has more than three
                // positions.
                if (kind.equals("Polygon") && total > 3) {
                    JSONArray first = oc.getJSONArray(0), last = oc.getJSONArray(total - 1);
                    if (first.getDouble(0) == last.getDouble(0) && first.getDouble(1) == last.getDouble(1)) total--;
                }
                for (int i = 0; i < total; i++) {
                    JSONArray p = oc.getJSONArray(i);
                    feature.originalPoints.add(new GeoCore.Point(p.getDouble(0), p.getDouble(1)));
                }
            }
        }
        JSONArray s = props.optJSONArray("samples");
        if (s != null) for (int i = 0; i < s.length(); i++) {
            JSONObject so = s.getJSONObject(i);
            JSONArray p = so.getJSONArray("position");
            Object accuracyValue = so.opt("accuracy_m");
            // Missing or non-numeric accuracy becomes null; the Sample constructor also nulls
            // negative and non-finite values.
            Double accuracy = accuracyValue instanceof Number ? ((Number) accuracyValue).doubleValue() : null;
            feature.samples.add(new GeoCore.Sample(new GeoCore.Point(p.getDouble(0), p.getDouble(1)), accuracy,
                    when(so.optString("measured_at", ""), System.currentTimeMillis()), so.optString("provider", "unknown")));
        }
        return feature;
    }
}
