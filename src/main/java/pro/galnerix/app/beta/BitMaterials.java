/*
 * Decodes bundled texture resources once into a shared cache and wraps them in rounded-rectangle
 * Drawables. surface() goes from a material id through resource() and the synchronized bitmap()
 * cache to a MaterialDrawable, which tiles the bitmap and draws an outer edge and an inner
 * highlight. action() builds flat gradient button backgrounds and uses no bitmaps. dp() converts
 * every size in density-independent pixels before drawing.
 */
package pro.galnerix.app.beta;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import java.util.HashMap;
import java.util.Map;

/** Bundled bit-style textures drawn as Drawables. */
public final class BitMaterials {
  /**
   * FOREST is also the border colour of the ink-style action background.
   */
  public static final int FOREST = Color.rgb(37, 72, 46);
  public static final int INK = Color.rgb(39, 52, 36);
  /**
   * Material ids 0 to 8 are both the keys of CACHE and the cases of resource(); any other id falls
   * back to the PAPER texture.
   */
  public static final int PARCHMENT = 0;
  public static final int PAPER = 1;
  public static final int WOOD = 2;
  public static final int MOSS = 3;
  public static final int SOIL = 4;
  public static final int STONE = 5;
  public static final int BRASS = 6;
  public static final int WATER = 7;
  public static final int LEAF = 8;
  /**
   * Keyed by material id and shared by all contexts for the life of the process; it is only read
   * and written inside the synchronized bitmap().
   */
  private static final Map<Integer, Bitmap> CACHE = new HashMap<>();

  private BitMaterials() {
    // Utility surface provider.
  }

  /**
   * Rounds to the nearest pixel; for example, 12 dp at density 2.75 gives Math.round(33.0) = 33
   * px.
   */
  private static int dp(Context context, float value) {
    float density = context.getResources().getDisplayMetrics().density;
    return Math.round(value * density);
  }

  /**
   * PAPER shares the default branch, so an unknown id such as 42 also resolves to bit_papir
   * instead of failing.
   */
  private static int resource(int material) {
    switch (material) {
      case PARCHMENT:
        return R.drawable.bit_pergamen;
      case WOOD:
        return R.drawable.bit_dub;
      case MOSS:
        return R.drawable.bit_mech;
      case SOIL:
        return R.drawable.bit_hlina;
      case STONE:
        return R.drawable.bit_kamen;
      case BRASS:
        return R.drawable.bit_mosaz;
      case WATER:
        return R.drawable.bit_voda;
      case LEAF:
        return R.drawable.bit_list;
      case PAPER:
      default:
        return R.drawable.bit_papir;
    }
  }

  /**
   * A recycled cached bitmap is decoded again and replaces its entry. inScaled=false keeps the
   * file's own pixel size, so the tiled texture is not scaled by screen density. A failed decode
   * returns null and is not cached, so the next call tries again.
   */
  private static synchronized Bitmap bitmap(Context context, int material) {
    Bitmap existing = CACHE.get(material);
    if (existing != null && !existing.isRecycled()) return existing;
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inScaled = false;
    Bitmap bitmap =
        BitmapFactory.decodeResource(context.getResources(), resource(material), options);
    if (bitmap != null) CACHE.put(material, bitmap);
    return bitmap;
  }

  /**
   * The corner radius and a 1 dp stroke are converted to pixels here; MaterialDrawable receives
   * only pixel values.
   */
  public static Drawable surface(Context context, int material, int radiusDp) {
    return new MaterialDrawable(
        bitmap(context, material), dp(context, radiusDp), dp(context, 1), material);
  }

  /**
   * ink=true gives a dark green gradient with a FOREST border; false gives a cream gradient with a
   * tan border. Both have 12 dp corners and a 1 dp stroke.
   */
  public static Drawable action(Context context, boolean ink) {
    GradientDrawable drawable =
        new GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            ink
                ? new int[] {Color.rgb(65, 113, 71), Color.rgb(35, 74, 48)}
                : new int[] {Color.rgb(255, 249, 231), Color.rgb(236, 225, 195)});
    drawable.setCornerRadius(dp(context, 12));
    drawable.setStroke(dp(context, 1), ink ? FOREST : Color.rgb(182, 158, 114));
    return drawable;
  }

  /**
   * Translucent rounded tile: a texture fill, an outline (darker for WOOD), and a faint highlight
   * ring inset inside it.
   */
  private static final class MaterialDrawable extends Drawable {
    private final Paint surface = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint edge = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint light = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private final float radius;

    MaterialDrawable(Bitmap bitmap, float radius, float stroke, int material) {
      this.radius = radius;
      // If decoding failed, a flat cream colour replaces the texture, so the drawable still
      // renders.
      if (bitmap != null) {
        surface.setShader(new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
      } else {
        surface.setColor(Color.rgb(248, 239, 217));
      }
      edge.setStyle(Paint.Style.STROKE);
      // Clamped so the outline stays at least one pixel wide even if the converted stroke rounds
      // down.
      edge.setStrokeWidth(Math.max(stroke, 1f));
      edge.setColor(
          material == WOOD
              ? Color.rgb(98, 65, 35)
              : Color.rgb(170, 149, 111));
      light.setStyle(Paint.Style.STROKE);
      light.setStrokeWidth(Math.max(1f, stroke));
      // Alpha 100 of 255 keeps the highlight ring faint over the texture.
      light.setColor(Color.argb(100, 255, 247, 217));
    }

    @Override
    public void draw(Canvas canvas) {
      Rect area = getBounds();
      // Inset by one pixel so the outer half of the stroke is not clipped at the drawable's
      // bounds.
      bounds.set(area.left + 1, area.top + 1, area.right - 1, area.bottom - 1);
      canvas.drawRoundRect(bounds, radius, radius, surface);
      canvas.drawRoundRect(bounds, radius, radius, edge);
      // The highlight ring sits 2 px further in, and its radius shrinks by the same 2 px so it
      // follows the outer curve; radius 33 gives 31, and a radius under 2 clamps to square
      // corners.
      bounds.inset(2f, 2f);
      canvas.drawRoundRect(
          bounds, Math.max(0f, radius - 2f), Math.max(0f, radius - 2f), light);
    }

    @Override
    public void setAlpha(int alpha) {
      // Alpha and the colour filter affect only the texture fill; the edge and highlight paints
      // keep their own colours.
      surface.setAlpha(alpha);
      invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
      surface.setColorFilter(colorFilter);
      invalidateSelf();
    }

    @Override
    public int getOpacity() {
      // Rounded corners leave transparent pixels, so the drawable can never report itself as
      // opaque.
      return PixelFormat.TRANSLUCENT;
    }
  }
}
