/*
 * Shows a bitmap stretched to the view's measured width, with a height derived from
 * BCWidgetDimensions.IMAGE_ASPECT_RATIO. setBitmap stores the source bitmap and requests layout.
 * onMeasure then builds a scaled copy and displays it, rebuilding the copy only when the bitmap or
 * the width spec has changed.
 */
package at.privatra.sdk.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

public class BCWidgetResizableImageView extends AppCompatImageView {

    private Context context;

    private boolean needsResize;
    /**
     * Width spec used for the last rescale. A measure pass with the same spec and no new bitmap
     * reuses the copy already displayed.
     */
    private int lastWidthSpec;

    private Bitmap bitmap;

    public BCWidgetResizableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (bitmap == null) {
            return;
        }

        // Any later pass with an unchanged spec, including one set off by setImageBitmap below,
        // only reapplies the dimensions and does not scale again.
        if (needsResize == false && lastWidthSpec == widthMeasureSpec) {
            int keptWidth = View.MeasureSpec.getSize(widthMeasureSpec);
            setMeasuredDimension(keptWidth, (int) (keptWidth * BCWidgetDimensions.IMAGE_ASPECT_RATIO));
            return;
        }

        needsResize = false;

        lastWidthSpec = widthMeasureSpec;

        int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);

        // height follows the width by a fixed aspect ratio
        int width = widthSize;
        int height = (int) (width * BCWidgetDimensions.IMAGE_ASPECT_RATIO);

        setMeasuredDimension(width, height);

        Matrix matrix = new Matrix();
        RectF source = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF target = new RectF(0, 0, width, height);
        // FILL scales each axis separately, so a source of another shape is stretched. For
        // example, with a ratio of 0.5, a 500x500 bitmap at width 1000 becomes 1000x500.
        matrix.setRectToRect(source, target, Matrix.ScaleToFit.FILL);

        Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        // The scaled copy is only displayed, so a later width change scales the bitmap passed to
        // setBitmap, not this copy.
        setImageBitmap(resizedBitmap);
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        this.needsResize = true;

        requestLayout();
    }

}
