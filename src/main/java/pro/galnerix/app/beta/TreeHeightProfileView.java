/*
 * Draws two stacked charts from loosely typed JSON: an illustrative tree height curve over the
 * years in the upper part, and a terrain slope cross-section with tree markers in the lower part.
 * bind swaps in new tree and plan objects, with empty objects in place of null, and asks for a
 * redraw. onDraw reads each field with an optDouble default and clamps it through
 * TreePlantingCore.clamp, so missing or extreme values still draw. brush and text reconfigure one
 * shared Paint before each drawing step.
 */
package pro.galnerix.app.beta;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TreeHeightProfileView extends View {
    private JSONObject tree = new JSONObject();
    private JSONObject plan = new JSONObject();
    private final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TreeHeightProfileView(Context context) {
        super(context);
        setContentDescription("Ilustrační výška stromu v letech podle ručně zadaných údajů a příčný profil sklonu terénu. Nejde o předpověď ani přesné měření.");
    }

    private int dp(double v) {
        return Math.round((float) v * getResources().getDisplayMetrics().density);
    }

    public void bind(JSONObject nextTree, JSONObject nextPlan) {
        tree = nextTree == null ? new JSONObject() : nextTree;
        plan = nextPlan == null ? new JSONObject() : nextPlan;
        invalidate();
    }

    /**
     * Resetting first stops the fill style, text size and typeface left by text() from carrying
     * into line drawing.
     */
    private void brush(int color, float width) {
        pen.reset();
        pen.setAntiAlias(true);
        pen.setColor(color);
        pen.setStrokeWidth(width);
        pen.setStyle(Paint.Style.STROKE);
    }

    private void text(Canvas canvas, String value, float x, float y) {
        pen.setStyle(Paint.Style.FILL);
        pen.setTextSize(dp(11));
        pen.setTypeface(Typeface.DEFAULT);
        pen.setColor(0xff405c43);
        canvas.drawText(value, x, y, pen);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth(), h = getHeight();
        float left = dp(45), right = w - dp(16);
        // A view smaller than 150 by 180 dp returns before the background is painted, so nothing
        // is drawn.
        if (w < dp(150) || h < dp(180)) return;
        canvas.drawColor(0xfff1f1e4);

        float top1 = dp(29), bottom1 = h * .63f;
        double currentH = TreePlantingCore.clamp(tree.optDouble("heightNow", 1.2), .2, 40);
        double matureH = TreePlantingCore.clamp(tree.optDouble("heightMature", 5), 1, 70);
        // Keeps the curve from descending: a mature height below the current one gives a flat line
        // at the current height.
        if (matureH < currentH) matureH = currentH;
        double years = TreePlantingCore.clamp(tree.optDouble("heightYears", 15), 1, 100);
        // The axis tops out 20% above the mature height, so the default 5 m gives a 6 m scale with
        // gridlines every 1.5 m.
        double maxVisual = Math.max(1, matureH * 1.2);

        brush(0xffc0cabc, dp(1));
        for (int i = 0; i <= 4; i++) {
            float y = bottom1 - (bottom1 - top1) * i / 4f;
            canvas.drawLine(left, y, right, y, pen);
        }
        text(canvas, "Výška", dp(7), dp(17));
        for (int i = 0; i <= 4; i++) {
            float y = bottom1 - (bottom1 - top1) * i / 4f;
            text(canvas, String.format(Locale.US, "%.0fm", maxVisual * i / 4.0), dp(4), y - dp(3));
            // Year labels are rounded quarters of the span, so 15 years gives 0, 4, 8, 11 and 15.
            text(canvas, String.format(Locale.US, "%dr", Math.round(years * i / 4.0)), left + (right - left) * i / 4f - dp(9), bottom1 + dp(18));
        }

        // Saturating growth curve from the current to the mature height.
        brush(0xff3d8154, dp(3));
        int steps = 100;
        for (int i = 1; i <= steps; i++) {
            double a0 = (i - 1) / (double) steps;
            double a1 = i / (double) steps;
            // Normalised exponential saturation: t is 0 at a=0 and exactly 1 at a=1, and about
            // 0.818 at a=0.5, so with the defaults of 1.2 m and 5 m the midpoint sits near 4.31 m.
            double t0 = (1 - Math.exp(-3 * a0)) / (1 - Math.exp(-3));
            double t1 = (1 - Math.exp(-3 * a1)) / (1 - Math.exp(-3));
            double h0 = currentH + (matureH - currentH) * t0;
            double h1 = currentH + (matureH - currentH) * t1;
            float x0 = left + (right - left) * (float) a0;
            float x1 = left + (right - left) * (float) a1;
            float y0 = (float) (bottom1 - h0 / maxVisual * (bottom1 - top1));
            float y1 = (float) (bottom1 - h1 / maxVisual * (bottom1 - top1));
            canvas.drawLine(x0, y0, x1, y1, pen);
        }
        text(canvas, "Půdorysná osa Y / sklon z ručního měření", dp(6), h * .73f);

        float midY = h * .86f;
        double rise = TreePlantingCore.clamp(plan.optDouble("rise", 0), -100, 100);
        double plotHeight = TreePlantingCore.clamp(plan.optDouble("plotH", 12), 3, 300);
        // Rise is scaled at 65 dp per full plot depth and capped at 40 dp either way; 1 m over 12
        // m lifts the right end about 5.4 dp, while 10 m over 12 m gives 54 dp and is capped.
        float rPx = (float) TreePlantingCore.clamp((rise / plotHeight) * dp(65), -dp(40), dp(40));
        brush(0xff997c50, dp(4));
        canvas.drawLine(left, midY, right, midY - rPx, pen);
        brush(0xff597e57, dp(2));
        JSONArray trees = plan.optJSONArray("trees");
        if (trees != null) for (int i = 0; i < trees.length() && i < 80; i++) {
            JSONObject p = trees.optJSONObject(i);
            if (p == null) continue;
            // Each tree sits on the slope line at its y as a fraction of plot depth, defaulting to
            // the middle and pinned to the ends; only the first 80 entries are drawn.
            float ratio = (float) TreePlantingCore.clamp(p.optDouble("y", plotHeight / 2) / plotHeight, 0, 1);
            float x = left + (right - left) * ratio;
            float y = midY - rPx * ratio;
            canvas.drawLine(x, y, x, y - dp(10), pen);
            // The crown dot is filled, then the style returns to stroke for the next trunk line.
            pen.setStyle(Paint.Style.FILL);
            canvas.drawCircle(x, y - dp(11), dp(4), pen);
            pen.setStyle(Paint.Style.STROKE);
        }
        text(canvas, "0m", left, h - dp(14));
        text(canvas, String.format(Locale.US, "%.0fm / Δ %.1fm", plotHeight, rise), Math.max(left, right - dp(104)), h - dp(14));
    }
}
