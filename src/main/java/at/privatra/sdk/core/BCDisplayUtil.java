/*
 * Static helpers that convert between pixels and density-independent pixels using the display
 * density, read screen, status bar and theme dimensions, map the display rotation to an
 * orientation enum, and find a view's position inside an ancestor ViewGroup.
 */
package at.privatra.sdk.core;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

public class BCDisplayUtil {
    /**
     * Adding 0.5 before truncating rounds to the nearest integer: 100 px at density 2.625 gives
     * 38.1 + 0.5, so 38.
     */
    public static int PX2DPI(Context ctx, int pixels) {
        return (int) ((((float) pixels) / getDensity(ctx)) + 0.5f);
    }

    /**
     * Example: 16 dp at density 2.625 gives 42.0 + 0.5, so 42.
     */
    public static int DPI2PX(Context ctx, int dip) {
        return (int) ((((float) dip) * getDensity(ctx)) + 0.5f);
    }

    public static float getDensity(Context ctx) {
        return ctx.getResources().getDisplayMetrics().density;
    }

    public static int getToolBarHeight(Context ctx) {
        // Reads one theme attribute as a pixel dimension, 0 when the theme does not define it; the
        // TypedArray is recycled after the read.
        int[] textSizeAttr = new int[]{16843499};
        TypedArray a = ctx.getTheme().obtainStyledAttributes(textSizeAttr);
        int toolBarHeight = (int) a.getDimension(0, 0.0f);
        a.recycle();
        return toolBarHeight;
    }

    public static int getStatusBarHeight(Context context) {
        int height = 0;
        // Looks up the platform dimen by name; the height stays 0 when no resource is found.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (id > 0) {
            height = context.getResources().getDimensionPixelSize(id);
        }
        return height;
    }

    public static int getDisplayWidth(Context ctx) {
        return ctx.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getDisplayHeight(Context ctx) {
        // Example: a 2340 px display height with a 63 px status bar gives 2277.
        return ctx.getResources().getDisplayMetrics().heightPixels - getStatusBarHeight(ctx);
    }

    public static int getFraction(Context ctx, int id) {
        // With base 100 the resource yields a percentage: 25% on a 1080 px wide display gives 0.25
        // × 1080 = 270.
        return Math.round((((float) ctx.getResources().getFraction(id, 100, 1)) / 100.0f) * ((float) getDisplayWidth(ctx)));
    }

    public static BCScreenOrientation getDisplayOrientation(Context ctx) {
        // Rotations 0 to 2 map one to one; the default case covers rotation 3.
        switch (((WindowManager) ctx.getSystemService("window")).getDefaultDisplay().getRotation()) {
            case 0:
                return BCScreenOrientation.PORTRAIT;
            case 1:
                return BCScreenOrientation.LANDSCAPE;
            case 2:
                return BCScreenOrientation.INVERSE_PORTRAIT;
            default:
                return BCScreenOrientation.INVERSE_LANDSCAPE;
        }
    }

    public static int[] getLocationInViewGroup(View v, ViewGroup group) {
        Rect coord = new Rect();
        v.getDrawingRect(coord);
        // v must be a descendant of group, or offsetDescendantRectToMyCoords throws
        // IllegalArgumentException; the result is left and top in group coordinates.
        group.offsetDescendantRectToMyCoords(v, coord);
        return new int[]{coord.left, coord.top};
    }

    public enum BCScreenOrientation {
        PORTRAIT,
        LANDSCAPE,
        INVERSE_PORTRAIT,
        INVERSE_LANDSCAPE
    }
}
