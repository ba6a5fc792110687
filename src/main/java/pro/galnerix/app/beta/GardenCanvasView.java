/*
 * Draws a flat local map of garden features around a geographic center and turns touch gestures
 * into panning, selection, point placement, line and polygon tracing, or vertex dragging,
 * depending on the active tool. Geographic points become pixels through metres east and north of
 * center times pixelsPerMeter, and coord reverses that, so drawing and touch handling do almost
 * nothing until center is set. The feature list, draft vertices, GPS track, last fix and selection
 * are shared between onDraw and onTouchEvent; setters replace them and call invalidate. After a
 * change, the listener gets selected, changed or missingAnchor callbacks. Capture settings set
 * beforehand are copied onto manually created points, lines and areas.
 */
package pro.galnerix.app.beta;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public final class GardenCanvasView extends View {
    /**
     * PAN drags the center and selects on a tap, POINT drops a point when the finger lifts, LINE
     * and POLYGON collect draft vertices from taps or freehand drags, and EDIT drags the nearest
     * vertex.
     */
    public enum Tool { PAN, POINT, LINE, POLYGON, EDIT }
    /**
     * changed fires after features or the draft change, and also from undo on an empty draft;
     * selected fires when a feature becomes current; missingAnchor fires when a non-PAN tool is
     * touched before any center exists.
     */
    public interface Listener { void changed(); void selected(MapFeature feature); void missingAnchor(); }
    private Listener listener;
    private Tool tool = Tool.PAN;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ArrayList<MapFeature> features = new ArrayList<>();
    private final ArrayList<MapFeature> reference = new ArrayList<>();
    /**
     * Vertices of the line or polygon being drawn, kept apart from features until finishDraft
     * turns them into one; the tap path stops adding at 8000 vertices.
     */
    private final ArrayList<GeoCore.Point> draft = new ArrayList<>();
    private final ArrayList<GeoCore.Sample> track = new ArrayList<>();
    /**
     * A null center means nothing can be projected: onDraw shows a prompt and touch handling skips
     * all geometry.
     */
    private GeoCore.Point center;
    private GeoCore.Sample lastFix;
    /**
     * Screen scale, kept between 0.06 and 18 by setZoom.
     */
    private double pixelsPerMeter = 2.0;
    private float lastX;
    private float lastY;
    /**
     * Where the gesture started, used for the 8 dp drag threshold; lastX and lastY track each move
     * so panning uses per-event deltas.
     */
    private float downX;
    private float downY;
    private boolean dragging;
    private MapFeature current;
    /**
     * Smoothed geometry drawn over the current feature; taps that change the selection reset it.
     */
    private GeoSmooth.Result smoothPreview;
    private String captureTitle = null;
    private String captureCategory = null;
    /**
     * Applied to new features only while captureTitle is non-null; see tagCapture.
     */
    private String captureIntent = "existing";
    private Long captureSpeciesId = null;
    /**
     * Index into current.points of the vertex being dragged, or -1; reset on every down, up and
     * cancel.
     */
    private int editVertex = -1;
    private final int forest = Color.rgb(41, 80, 52);
    private final int amber = Color.rgb(172, 117, 54);

    public GardenCanvasView(Context context) {
        super(context);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        setContentDescription("Nativní mapa zahrady, plochy a GPS trasa. Režim kreslení ovládají tlačítka nad mapou.");
        setBackgroundColor(Color.rgb(232, 237, 220));
    }
    public void setSpeciesId(Long id){captureSpeciesId=id;}
    public void setCapture(String title,String category,String intent){captureTitle=title;captureCategory=category;captureIntent=intent==null?"existing":intent;}
    /**
     * Only lines and areas can be previewed, so no selection or a Point throws; the stored result
     * is what onDraw overlays.
     */
    public GeoSmooth.Result previewSmoothing(String algorithm){if(current==null||"Point".equals(current.kind))throw new IllegalStateException("select_line_or_area");smoothPreview=current.previewSmooth(algorithm);invalidate();return smoothPreview;}
    public void clearSmoothingPreview(){smoothPreview=null;invalidate();}
    /**
     * Intent "planned" sets spatialStatus to planned and "uncertain" sets it to unverified; other
     * intents leave the status the MapFeature constructor gave.
     */
    private void tagCapture(MapFeature feature){if(captureTitle!=null){feature.title=captureTitle;feature.category=captureCategory;feature.observationKind=captureIntent;feature.speciesId=captureSpeciesId;if("planned".equals(captureIntent))feature.spatialStatus="planned";if("uncertain".equals(captureIntent))feature.spatialStatus="unverified";}}


    public void setListener(Listener value) { listener = value; }
    public void setTool(Tool value) { tool = value; invalidate(); }
    public Tool getTool() { return tool; }
    public void setCenter(GeoCore.Point value) { center = value; invalidate(); }
    public GeoCore.Point getCenter() { return center; }
    public void setZoom(double factor) {
        // Multiplies the current scale and clamps it: 2 × 20 = 40 becomes 18, and 2 × 0.01 = 0.02
        // becomes 0.06.
        pixelsPerMeter = Math.max(0.06, Math.min(18, pixelsPerMeter * factor));
        invalidate();
    }
    /**
     * Copies into the view's own list and drops the selection, because the old current feature may
     * not be in the new list.
     */
    public void setFeatures(List<MapFeature> value) { features.clear(); features.addAll(value); current = null; invalidate(); }
    public void setReference(List<MapFeature> value) { reference.clear(); reference.addAll(value); invalidate(); }
    /**
     * Returns the internal list itself, so callers' edits show up at the next redraw.
     */
    public ArrayList<MapFeature> getFeatures() { return features; }
    public void setTrack(List<GeoCore.Sample> value) { track.clear(); track.addAll(value); invalidate(); }
    /**
     * The first fix becomes the map center when none was set, which lets drawing and touch work.
     */
    public void setFix(GeoCore.Sample value) { lastFix = value; if (center == null) center = value.point; invalidate(); }
    public MapFeature getSelected() { return current; }
    public int draftCount() { return draft.size(); }
    /**
     * Returns a copy, so callers cannot change the draft behind the view.
     */
    public ArrayList<GeoCore.Point> getDraft() { return new ArrayList<>(draft); }
    public void setDraft(List<GeoCore.Point> value) { draft.clear(); draft.addAll(value); invalidate(); }
    /**
     * Removes the last draft vertex; with an empty draft it only notifies the listener.
     */
    public void undo() {
        if (draft.isEmpty() == false) { draft.remove(draft.size() - 1); invalidate(); }
        else if (listener != null) listener.changed();
    }
    public void clearDraft() { draft.clear(); invalidate(); }
    public MapFeature finishDraft() {
        // Only the LINE and POLYGON tools can finish a draft; any other tool returns null and
        // leaves the draft.
        String kind = tool == Tool.POLYGON ? "Polygon" : tool == Tool.LINE ? "LineString" : null;
        if (kind == null) return null;
        // An area needs at least 3 vertices and a line at least 2; too few returns null and keeps
        // the draft for more input.
        if (kind.equals("Polygon") && draft.size() < 3 || kind.equals("LineString") && draft.size() < 2) return null;
        MapFeature feature = new MapFeature(kind, kind.equals("Polygon") ? "Nová plocha" : "Nová cesta", "manual");
        // The new feature gets the draft vertices and capture tags, joins the list and becomes the
        // selection before the draft is cleared.
        feature.points.addAll(draft); tagCapture(feature); features.add(feature); current = feature;
        draft.clear(); invalidate();
        if (listener != null) { listener.selected(feature); listener.changed(); }
        return feature;
    }
    public void addGpsPolygon(ArrayList<GeoCore.Sample> samples) {
        // Fewer than 3 samples cannot form an area and are ignored. On success the track and draft
        // are cleared, since the walked boundary now lives in the feature.
        if (samples.size() < 3) return;
        MapFeature feature = new MapFeature("Polygon", "Obchůzka hranice", "gps");
        for (GeoCore.Sample sample : samples) feature.points.add(sample.point);
        feature.samples.addAll(samples); feature.measuredAt = samples.get(samples.size() - 1).measuredAt;
        features.add(feature); current = feature; track.clear(); draft.clear(); invalidate();
        if (listener != null) { listener.selected(feature); listener.changed(); }
    }
    public void addGpsPoint(GeoCore.Sample sample) {
        MapFeature feature = new MapFeature("Point", "GPS bod", "gps");
        feature.points.add(sample.point); feature.samples.add(sample); feature.measuredAt = sample.measuredAt;
        features.add(feature); current = feature; invalidate();
        if (listener != null) { listener.selected(feature); listener.changed(); }
    }

    // Projects a geographic point onto the view, with the map center in the middle of the view.
    private float sx(GeoCore.Point point) {
        // Without a center every point lands at x 0; drawing returns early and touch paths check
        // center first. Example: width 1080, 10 m east at 2 px/m gives 540 + 20 = 560.
        if (center == null) return 0;
        return (float) (getWidth() / 2.0 + GeoCore.metersEast(center, point) * pixelsPerMeter);
    }
    private float sy(GeoCore.Point point) {
        if (center == null) return 0;
        // North is subtracted because screen y grows downward: 10 m north at 2 px/m in a 1920 px
        // tall view gives 960 − 20 = 940.
        return (float) (getHeight() / 2.0 - GeoCore.metersNorth(center, point) * pixelsPerMeter);
    }
    // Inverse of sx/sy: screen position back to a geographic point.
    private GeoCore.Point coord(float x, float y) {
        // Needs a non-null center; callers check it. Example: x 640 in a 1080 px wide view at 2
        // px/m is (640 − 540) / 2 = 50 m east.
        return GeoCore.fromMetres(center, (x - getWidth() / 2.0) / pixelsPerMeter,
            -(y - getHeight() / 2.0) / pixelsPerMeter);
    }
    /**
     * Only configures the shared paint; the canvas argument is not used.
     */
    private void stroke(Canvas canvas, int color, float width) {
paint.setColor(color); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(width);
        paint.setStrokeJoin(Paint.Join.ROUND); paint.setStrokeCap(Paint.Cap.ROUND);
    }
    private void text(Canvas canvas, String value, float x, float y, float size, int color) {
paint.setStyle(Paint.Style.FILL); paint.setColor(color); paint.setTextSize(size);
        paint.setTypeface(Typeface.create("serif", Typeface.NORMAL)); canvas.drawText(value, x, y, paint);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        float width = getWidth(); float height = getHeight();
        canvas.drawColor(Color.rgb(232, 237, 220));
        paint.setStrokeWidth(1 * density); paint.setColor(Color.rgb(214, 225, 206));
        // The offsets make a grid line pass through the view center: density 3 gives spacing 105
        // and offsetX 540 % 105 = 15, and 15 + 5 × 105 = 540.
        float spacing = 35 * density; float offsetX = (width / 2f) % spacing; float offsetY = (height / 2f) % spacing;
        for (float x = offsetX; x < width; x += spacing) canvas.drawLine(x, 0, x, height, paint);
        for (float y = offsetY; y < height; y += spacing) canvas.drawLine(0, y, width, y, paint);
        paint.setColor(Color.rgb(208, 220, 202)); paint.setStrokeWidth(3 * density);
        canvas.drawCircle(width * 0.20f, height * 0.78f, 32 * density, paint);
        canvas.drawCircle(width * 0.80f, height * 0.24f, 22 * density, paint);
        // Nothing can be placed without a center, so only the prompt is drawn.
        if (center == null) {
            text(canvas, "Nejprve určete polohu zahrady", 14 * density, height * 0.45f, 18 * density, forest);
            text(canvas, "GPS nebo ruční zadání souřadnic", 14 * density, height * 0.45f + 26 * density, 13 * density, Color.rgb(99, 120, 95));
            return;
        }
        // Reference features go first so the user's own features paint over them.
        ArrayList<MapFeature> paintSet = new ArrayList<>(reference); paintSet.addAll(features);
        for (MapFeature feature : paintSet) {
            if (feature.points.size() == 0) continue;
            // Color order: reference green, confirmed green, amber for approximate, otherwise
            // grey-green.
            int color = reference.contains(feature) ? Color.rgb(117, 147, 111) : (feature.confirmed ? Color.rgb(75, 126, 71) : ("approximate".equals(feature.spatialStatus) ? amber : Color.rgb(71, 101, 95)));
            boolean area = "Polygon".equals(feature.kind);
            boolean point = "Point".equals(feature.kind);
            stroke(canvas, color, (current == feature ? 3 : 2) * density);
            // Unconfirmed features are dashed.
            if (feature.confirmed == false) paint.setPathEffect(new DashPathEffect(new float[]{7 * density, 5 * density}, 0));
            if (point) {
                GeoCore.Point value = feature.points.get(0);
                paint.setStyle(Paint.Style.FILL); paint.setColor(color);
                canvas.drawCircle(sx(value), sy(value), 7 * density, paint);
            } else {
                Path path = new Path();
                for (int i = 0; i < feature.points.size(); i++) {
                    GeoCore.Point value = feature.points.get(i); float x = sx(value); float y = sy(value);
                    if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
                }
                if (area) path.close();
                if (area) {
                    // The fill turns off the dash and changes paint state, so the stroke is set up
                    // again before the outline is drawn.
                    paint.setStyle(Paint.Style.FILL); paint.setPathEffect(null); paint.setColor(Color.argb(55, 90, 140, 73));
                    canvas.drawPath(path, paint);
                }
                stroke(canvas, color, (current == feature ? 3 : 2) * density);
                if (feature.confirmed == false) paint.setPathEffect(new DashPathEffect(new float[]{7 * density, 5 * density}, 0));
                canvas.drawPath(path, paint);
            }
            // The dash is cleared so the next feature starts solid.
            paint.setPathEffect(null);
            // Vertex handles appear only on the selected feature in EDIT mode, matching what a
            // drag can move.
            if (current == feature && tool == Tool.EDIT) {
                for (GeoCore.Point vertex : feature.points) {
                    paint.setStyle(Paint.Style.FILL); paint.setColor(Color.rgb(249, 246, 232));
                    canvas.drawCircle(sx(vertex), sy(vertex), 8 * density, paint);
                    stroke(canvas, color, 2 * density); canvas.drawCircle(sx(vertex), sy(vertex), 8 * density, paint);
                }
            }
        }
        if (smoothPreview != null && current != null) {
            // Compares against the stored original points when there are any. Otherwise it uses
            // the current points: a dashed 2 dp outline under a solid 4 dp smoothed one.
            List<GeoCore.Point> compare = current.originalPoints.isEmpty() ? current.points : current.originalPoints;
            for (int preview = 0; preview < 2; preview++) {
                List<GeoCore.Point> branch = preview == 0 ? compare : smoothPreview.points;
                Path path = new Path();
                for (int i = 0; i < branch.size(); i++) {
                    GeoCore.Point value = branch.get(i); float x = sx(value), y = sy(value);
                    if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
                }
                if ("Polygon".equals(current.kind)) path.close();
                stroke(canvas, preview == 0 ? Color.rgb(169, 91, 61) : Color.rgb(25, 111, 70), (preview == 0 ? 2 : 4) * density);
                if (preview == 0) paint.setPathEffect(new DashPathEffect(new float[]{6 * density, 5 * density}, 0));
                canvas.drawPath(path, paint); paint.setPathEffect(null);
            }
        }
        // The draft is drawn as an open dashed path with dots, even for a polygon.
        if (draft.isEmpty() == false) {
            Path path = new Path();
            for (int i = 0; i < draft.size(); i++) {
                GeoCore.Point value = draft.get(i); float x = sx(value), y = sy(value);
                if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
            }
            stroke(canvas, forest, 2.4f * density); paint.setPathEffect(new DashPathEffect(new float[]{6 * density, 5 * density}, 0));
            canvas.drawPath(path, paint); paint.setPathEffect(null);
            for (GeoCore.Point vertex : draft) {
                paint.setStyle(Paint.Style.FILL); paint.setColor(forest);
                canvas.drawCircle(sx(vertex), sy(vertex), 4 * density, paint);
            }
        }
        if (track.isEmpty() == false) {
            Path path = new Path();
            for (int i = 0; i < track.size(); i++) {
                GeoCore.Point value = track.get(i).point; float x = sx(value), y = sy(value);
                if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
            }
            stroke(canvas, amber, 3 * density); canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.FILL); paint.setColor(amber);
            for (GeoCore.Sample sample : track) canvas.drawCircle(sx(sample.point), sy(sample.point), 2 * density, paint);
        }
        if (lastFix != null) {
            GeoCore.Point value = lastFix.point;
            if (lastFix.accuracy != null) {
                stroke(canvas, Color.argb(120, 62, 118, 155), 1.5f * density);
                // Accuracy in metres becomes a pixel radius, capped at 3000: 25 m at 2 px/m gives
                // 50 px.
                canvas.drawCircle(sx(value), sy(value), (float) Math.min(3000, lastFix.accuracy.doubleValue() * pixelsPerMeter), paint);
            }
            paint.setStyle(Paint.Style.FILL); paint.setColor(Color.rgb(45, 133, 186));
            canvas.drawCircle(sx(value), sy(value), 7 * density, paint);
            stroke(canvas, Color.WHITE, 2 * density); canvas.drawCircle(sx(value), sy(value), 7 * density, paint);
        }
        text(canvas, "N ↑", width - 45 * density, 24 * density, 13 * density, forest);
        // Metres covered by 50 px: 25 m at 2 px/m, about 833 m at the 0.06 minimum.
        String scale = Math.round(50 / pixelsPerMeter) + " m / 50 px";
        text(canvas, scale, 12 * density, height - 14 * density, 12 * density, forest);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(); float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Stops a scrolling parent from taking over the gesture until up or cancel.
                getParent().requestDisallowInterceptTouchEvent(true);
                lastX = x; downX = x; lastY = y; downY = y; dragging = false; editVertex = -1;
                // Any tool but PAN needs a center, so the listener is asked for one and the touch
                // is consumed.
                if (center == null && tool != Tool.PAN) { if (listener != null) listener.missingAnchor(); return true; }
                if (tool == Tool.EDIT && center != null) {
                    // Picks the nearest vertex within 20 dp across all features, and a strict
                    // comparison keeps the earlier one on ties. Changing features clears the
                    // preview. selected fires whenever something is current, including a previous
                    // selection when nothing was hit.
                    double best = 20 * getResources().getDisplayMetrics().density;
                    for (MapFeature feature : features) for (int i = 0; i < feature.points.size(); i++) {
                        GeoCore.Point point = feature.points.get(i);
                        double distance = Math.hypot(sx(point) - x, sy(point) - y);
                        if (distance < best) { best = distance; if (current != feature) smoothPreview = null; current = feature; editVertex = i; }
                    }
                    if (listener != null && current != null) listener.selected(current);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                // Once past 8 dp the gesture counts as a drag until the next down.
                if (Math.hypot(x - downX, y - downY) > 8 * getResources().getDisplayMetrics().density) dragging = true;
                if (tool == Tool.PAN && center != null) {
                    // The map follows the finger: moving right shifts the center west, and moving
                    // down shifts it north.
                    center = GeoCore.fromMetres(center, -(x - lastX) / pixelsPerMeter, (y - lastY) / pixelsPerMeter);
                    invalidate();
                } else if (tool == Tool.EDIT && current != null && editVertex >= 0 && center != null) {
                    // The grabbed vertex jumps to the finger's geographic position on every move.
                    current.moveVertex(editVertex, coord(x, y)); invalidate();
                } else if ((tool == Tool.POLYGON || tool == Tool.LINE) && center != null && dragging) {
                    // Freehand tracing: add a vertex once the finger has moved far enough on screen.
                    if (draft.isEmpty() == false) {
                        GeoCore.Point last = draft.get(draft.size() - 1);
                        double screenDistance = Math.hypot(sx(last) - x, sy(last) - y);
                        // Freehand vertices are spaced at least 12 dp apart on screen, which keeps
                        // dense drags from flooding the draft.
                        if (screenDistance > 12 * getResources().getDisplayMetrics().density) { draft.add(coord(x, y)); invalidate(); }
                    } else { draft.add(coord(x, y)); invalidate(); }
                }
                lastX = x; lastY = y;
                return true;
            case MotionEvent.ACTION_UP:
                getParent().requestDisallowInterceptTouchEvent(false);
                if (center != null) {
                    // A tap in PAN selects the feature with the nearest vertex within 22 dp; a
                    // miss keeps the current selection.
                    if (tool == Tool.PAN && dragging == false) {
                        double best = 22 * getResources().getDisplayMetrics().density; MapFeature picked = null;
                        for (MapFeature feature : features) for (GeoCore.Point point : feature.points) {
                            double distance = Math.hypot(sx(point) - x, sy(point) - y);
                            if (distance < best) { best = distance; picked = feature; }
                        }
                        if (picked != null) { current = picked; smoothPreview = null; invalidate(); if (listener != null) listener.selected(picked); }
                    }
                    if (tool == Tool.POINT) {
                        // Every lift adds a point, including after a drag.
                        MapFeature feature = new MapFeature("Point", "Nový bod", "manual"); feature.points.add(coord(x, y));
                        tagCapture(feature);
                        features.add(feature); current = feature; invalidate();
                        if (listener != null) { listener.selected(feature); listener.changed(); }
                    } else if (tool == Tool.LINE || tool == Tool.POLYGON) {
                        GeoCore.Point anchor = coord(x, y);
                        // A tap adds a vertex only when it is more than 0.5 from the last one by
                        // GeoCore.distance, so double taps do not stack vertices; the lift after a
                        // freehand drag is added the same way.
                        if (draft.size() < 8000) {
                            if (draft.isEmpty()) draft.add(anchor);
                            else if (GeoCore.distance(draft.get(draft.size() - 1), anchor) > 0.5) draft.add(anchor);
                        }
                        invalidate();
                        if (listener != null) listener.changed();
                    } else if (tool == Tool.EDIT && editVertex >= 0 && dragging) {
                        if (listener != null) listener.changed();
                    }
                }
                editVertex = -1;
                return true;
            case MotionEvent.ACTION_CANCEL:
                // Cancel releases the parent and ends any vertex drag but keeps the draft.
                getParent().requestDisallowInterceptTouchEvent(false); editVertex = -1; return true;
            default: return true;
        }
    }
}
