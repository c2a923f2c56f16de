/*
 * Paints a tint over the whole view and cuts one transparent circle out of it, so the content
 * beneath shows through at that spot. setScanCircle and setMenuCircle place the circle inset from
 * the left or right top corner of a given rectangle and then redraw. Until one of them is called,
 * onDraw paints only the tint.
 */
package at.privatra.sdk.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import at.privatra.sdk.core.BCDisplayUtil;

public class BCWidgetOverlay extends FrameLayout {

    private int backgroundColor;
    private Paint paint;
    private Context context;
    /**
     * A negative coordinate means no circle has been placed yet, so onDraw skips the cut.
     */
    private float circleX = -1;
    private float circleY = -1;

    public BCWidgetOverlay(@NonNull Context context) {
        super(context);
        initView(context);
    }

    public BCWidgetOverlay(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public BCWidgetOverlay(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public BCWidgetOverlay(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    private void initView(Context context) {

        this.context = context;
        backgroundColor = ContextCompat.getColor(context, R.color.blue_code_overlay);

        // FrameLayout skips onDraw unless willNotDraw is cleared. The hardware layer gives the
        // CLEAR paint this view's own buffer to erase, which is what makes the circle transparent.
        setWillNotDraw(false);
        setLayerType(View.LAYER_TYPE_HARDWARE, null);

        paint = new Paint();
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

    }

    /**
     * Both setters overwrite the same centre, so only the circle placed last is shown. The offsets
     * 56 and 50 are first converted by BCDisplayUtil.DPI2PX.
     */
    public void setScanCircle(Rect rect) {

        circleX = rect.left + BCDisplayUtil.DPI2PX(context, 56);
        circleY = rect.top + BCDisplayUtil.DPI2PX(context, 50);

        invalidate();
    }

    public void setMenuCircle(Rect rect) {

        circleX = rect.right - BCDisplayUtil.DPI2PX(context, 56);
        circleY = rect.top + BCDisplayUtil.DPI2PX(context, 50);

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        canvas.drawColor(backgroundColor);

        if (circleX >= 0 && circleY >= 0) {
            canvas.drawCircle(circleX, circleY, BCDisplayUtil.DPI2PX(context, 22), paint);
        }
    }


}
