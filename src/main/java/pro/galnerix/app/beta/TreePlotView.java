/*
 * Draws a top-down plot in metres with a grid, tree crowns and index labels, and turns touches
 * into add, move and select callbacks. onDraw fits the plot inside a 38 dp margin and stores the
 * scale and offsets that toX, toY and nearest use to map touches back to metres, so touch mapping
 * follows the last completed draw. The view does not edit the bound array; it reports through
 * Listener, and bind supplies data, selection, plot size and listener.
 */
package pro.galnerix.app.beta;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TreePlotView extends View {
    public interface Listener {
        void add(double x, double y);
        void move(String id, double x, double y);
        void select(String id);
    }

    private final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);
    private JSONArray trees = new JSONArray();
    private String selectedId = "";
    private double plotW = 20, plotH = 12;
    /**
     * Written by onDraw: screen position = offset + metres * scale.
     */
    private float scale = 1, ox = 0, oy = 0;
    private float downX, downY;
    private String dragId = null;
    private boolean moved = false;
    private Listener listener;

    public TreePlotView(Context context) {
        super(context);
        setMinimumHeight(dp(270));
        setContentDescription("Půdorys výsadby v místních metrech. Dotyk mimo strom přidá strom, tažením se strom přesouvá. Rozestupy je nutné fyzicky přeměřit.");
    }

    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Text sizes use scaledDensity, so labels follow the user's font scale.
     */
    private float px(float value) {
        return value * getResources().getDisplayMetrics().scaledDensity;
    }

    public void bind(JSONArray nextTrees, String nextSelectedId,
                     double width, double height, Listener nextListener) {
        trees = nextTrees == null ? new JSONArray() : nextTrees;
        selectedId = nextSelectedId == null ? "" : nextSelectedId;
        plotW = width;
        plotH = height;
        listener = nextListener;
        invalidate();
    }

    /**
     * Resetting clears the alignment, size and fake bold set for tree labels before the next
     * shape.
     */
    private void paint(int color, Paint.Style style, float width) {
        pen.reset();
        pen.setAntiAlias(true);
        pen.setColor(color);
        pen.setStyle(style);
        pen.setStrokeWidth(width);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth(), h = getHeight();
        float pad = dp(38);
        // An invalid plot or a view too small for the margins skips drawing, leaving the scale
        // from any earlier draw in place.
        if (!TreePlantingCore.validPlot(plotW, plotH) || w < pad * 2 || h < pad * 2) return;

        // Uniform fit on both axes: a 400×300 px view with a 38 px margin and a 20×12 m plot gives
        // min(324/20, 224/12) = 16.2 px per metre, with ox 38 and oy 52.8.
        scale = (float) Math.min((w - pad * 2) / plotW, (h - pad * 2) / plotH);
        ox = (float) ((w - plotW * scale) / 2);
        oy = (float) ((h - plotH * scale) / 2);

        canvas.drawColor(0xffeaeddf);
        paint(0xfffaf5de, Paint.Style.FILL, 1);
        canvas.drawRect(ox, oy, ox + (float) plotW * scale, oy + (float) plotH * scale, pen);

        paint(0xffb9c6af, Paint.Style.STROKE, dp(1));
        // Grid lines are 20 m apart above 90 m, 5 m apart above 40 m, and 1 m apart otherwise;
        // they stop at the last whole step within the plot.
        int step = plotW > 90 || plotH > 90 ? 20 : plotW > 40 || plotH > 40 ? 5 : 1;
        for (int x = 0; x <= plotW; x += step) {
            float sx = ox + x * scale;
            canvas.drawLine(sx, oy, sx, oy + (float) plotH * scale, pen);
        }
        for (int y = 0; y <= plotH; y += step) {
            float sy = oy + y * scale;
            canvas.drawLine(ox, sy, ox + (float) plotW * scale, sy, pen);
        }
        paint(0xff5a7759, Paint.Style.STROKE, dp(2));
        canvas.drawRect(ox, oy, ox + (float) plotW * scale, oy + (float) plotH * scale, pen);

        paint(0xff354c36, Paint.Style.FILL, 1);
        pen.setTextSize(px(10));
        canvas.drawText("0 m", ox, Math.max(px(12), oy - dp(9)), pen);
        canvas.drawText(String.format(Locale.US, "%.1f m", plotW),
            ox + (float) plotW * scale - dp(30), Math.max(px(12), oy - dp(9)), pen);

        for (int i = 0; i < trees.length(); i++) {
            JSONObject tree = trees.optJSONObject(i);
            if (tree == null) continue;
            float x = ox + (float) tree.optDouble("x", plotW / 2.0) * scale;
            float y = oy + (float) tree.optDouble("y", plotH / 2.0) * scale;
            // Half the clamped crown width in pixels, drawn at least 6 dp wide so small crowns
            // stay visible.
            float radius = (float) (TreePlantingCore.clamp(tree.optDouble("crown", 5), 1, 40) / 2.0) * scale;
            boolean selected = tree.optString("id").equals(selectedId);
            boolean planted = !tree.optString("plantedAt", "").isEmpty();

            paint(planted ? 0x77537b39 : 0x77529a66, Paint.Style.FILL, 1);
            canvas.drawCircle(x, y, Math.max(dp(6), radius), pen);
            paint(selected ? 0xffb57a27 : 0xff456e4c, Paint.Style.STROKE, dp(selected ? 3 : 1));
            canvas.drawCircle(x, y, Math.max(dp(6), radius), pen);
            paint(selected ? 0xffa87931 : 0xff254f34, Paint.Style.FILL, 1);
            canvas.drawCircle(x, y, dp(5), pen);
            pen.setTextAlign(Paint.Align.CENTER);
            pen.setTextSize(px(12));
            pen.setFakeBoldText(true);
            // Labels are 1-based array positions, not ids.
            canvas.drawText(String.valueOf(i + 1), x, y - dp(10), pen);
        }
    }

    private double toX(float sx) {
        return TreePlantingCore.clamp((sx - ox) / scale, 0, plotW);
    }

    private double toY(float sy) {
        return TreePlantingCore.clamp((sy - oy) / scale, 0, plotH);
    }

    /**
     * Returns the id of the closest tree whose centre lies within half its crown width, with the
     * radius bounded to 25–42 dp, or null if none is in reach.
     */
    private String nearest(float sx, float sy) {
        int best = -1;
        float distance = Float.POSITIVE_INFINITY;
        for (int i = 0; i < trees.length(); i++) {
            JSONObject tree = trees.optJSONObject(i);
            if (tree == null) continue;
            float x = ox + (float) tree.optDouble("x", 0) * scale;
            float y = oy + (float) tree.optDouble("y", 0) * scale;
            float candidate = (float) Math.hypot(x - sx, y - sy);
            float touch = (float) (tree.optDouble("crown", 5) / 2.0) * scale;
            if (candidate < Math.max(dp(25), Math.min(dp(42), touch)) && candidate < distance) {
                distance = candidate;
                best = i;
            }
        }
        return best >= 0 ? trees.optJSONObject(best).optString("id", "") : null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets the touch go to other views.
        if (listener == null || scale <= 0 || !TreePlantingCore.validPlot(plotW, plotH))
            return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                moved = false;
                dragId = nearest(downX, downY);
                // Keeps a scrolling parent from taking a drag; released on up and cancel.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                // Movement under 5 dp counts as a tap, so tapping a tree selects it without
                // nudging it.
                if (dragId != null && Math.hypot(event.getX() - downX,
                    event.getY() - downY) > dp(5)) {
                    moved = true;
                    // Snaps to 0.25 m: 3.37 m becomes round(13.48)/4 = 3.25 m.
                    listener.move(dragId, Math.round(toX(event.getX()) * 4) / 4.0,
                        Math.round(toY(event.getY()) * 4) / 4.0);
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                getParent().requestDisallowInterceptTouchEvent(false);
                String selected = dragId;
                dragId = null;
                // A press that hit no tree adds one at the release point.
                if (selected == null) {
                    listener.add(Math.round(toX(event.getX()) * 4) / 4.0,
                        Math.round(toY(event.getY()) * 4) / 4.0);
                } else if (!moved) {
                    listener.select(selected);
                } else listener.select(selected);
                performClick();
                return true;
            // Cancel clears the drag without any callback, so nothing is added or selected.
            case MotionEvent.ACTION_CANCEL:
                dragId = null;
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }
}
