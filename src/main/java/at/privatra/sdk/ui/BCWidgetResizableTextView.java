/*
 * Draws its text itself with a private TextPaint sized to fit the view. Each setText call, or a
 * real size change, first picks a font size that fills the view height. It then rescales to the
 * width unless the height is fixed and the text already fits. onDraw centres the text and squeezes
 * it horizontally if it still overflows. A size set by setFixedTextSize replaces the computed one
 * at draw time.
 */
package at.privatra.sdk.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

public class BCWidgetResizableTextView extends AppCompatTextView {

    /**
     * Public and mutable, so changing it affects every instance.
     */
    public static int SIZE_CHANGE_THRESHOLD = 3;

    private TextPaint textPaint;

    private Context context;
    private boolean textChanged;
    private int viewWidth;
    private int viewHeight;
    private float fixedTextSize;
    private Rect boundsCache;

    /**
     * The baseline is raised by this many pixels. It becomes 1 once shrinkTextToWidth has run and
     * stays 0 otherwise.
     */
    private int baselineOffset;

    private boolean initialized;

    private IResizableTextViewListener resizeListener;

    private boolean fixedHeight;


    public BCWidgetResizableTextView(Context context) {
        super(context);

        initPaint(context);
    }

    public BCWidgetResizableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initPaint(context);
    }

    public BCWidgetResizableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initPaint(context);
    }

    /**
     * Also runs at the start of onSizeChanged, because TextView's constructor can call setText,
     * and so onSizeChanged, before the subclass constructor reaches this method. The initialized
     * flag stops alignment and antialiasing from being set again.
     */
    private void initPaint(Context context) {

        if (context != null) {
            this.context = context;

            if (textPaint == null) {
                textPaint = new TextPaint(getPaint());
            }

            textPaint.setTypeface(super.getTypeface());
        }

        if (initialized == false) {

            if (textPaint == null) {
                textPaint = new TextPaint(getPaint());
            }

            textPaint.setTextAlign(Paint.Align.LEFT);
            textPaint.setAntiAlias(true);
            textPaint.setColor(getCurrentTextColor());

            initialized = true;
        }
    }

    public void setListener(IResizableTextViewListener listener) {
        resizeListener = listener;
    }

    public void setFixedTextSize (float fixedSize) {
        fixedTextSize =  fixedSize;
    }

    public void setFixedHeight (boolean fixedHeight) {
        this.fixedHeight = fixedHeight;
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        super.setText(text, type);

        textChanged = true;

        // The current size is passed as both old and new, so textChanged is the only reason the
        // recomputation goes ahead.
        onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        initPaint(context);

        // Stops when the text is unchanged and there is no context, the text is empty, or both
        // sides moved by less than the threshold. For example, 200x60 to 201x62 stops here, but
        // 200x60 to 200x63 does not.
        if (!textChanged && (context == null || TextUtils.isEmpty(getText()) || (Math.abs(oldw - w) < SIZE_CHANGE_THRESHOLD && Math.abs(oldh - h) < SIZE_CHANGE_THRESHOLD))) {
            return;
        }

        textChanged = false;

        viewWidth = w;
        viewHeight = h;

        fitTextSize();

        Rect dirtyBounds = obtainBounds();

        textPaint.getTextBounds(getText().toString(), 0, getText().toString().length(), dirtyBounds);
        int textWidth = dirtyBounds.right - dirtyBounds.left;


        // With fixedHeight false, the width fit always runs and can grow the text as well as
        // shrink it.
        if (fixedHeight == false || textWidth > viewWidth) {

            // Starting one pixel over the width forces at least one pass. The loop repeats until
            // the text is no wider than viewWidth, and is skipped when the width is zero.
            int maxWidth = viewWidth + 1;

            while (maxWidth > viewWidth && viewWidth > 0) {
                shrinkTextToWidth();
                textPaint.getTextBounds(getText().toString(), 0, getText().toString().length(), dirtyBounds);
                maxWidth = dirtyBounds.right - dirtyBounds.left;
            }
        }



        if (resizeListener != null) {
            resizeListener.onSizeChanged();
        }
    }

    private void fitTextSize() {

        textPaint.setTextSize(100);
        textPaint.setTextScaleX(1);

        Rect dirtyBounds = obtainBounds();

        textPaint.getTextBounds(getText().toString(), 0, getText().toString().length(), dirtyBounds);

        int textHeight = dirtyBounds.bottom - dirtyBounds.top;

        if (textHeight <= 0) {
            return;
        }

        // Adds seven pixels of headroom at size 100. For example, a glyph height of 73 becomes 80,
        // and a 60-pixel view then gets a size of 60 / 80 * 100 = 75.
        textHeight += 7;

        float fontSize = ((viewHeight * 1.0f) / textHeight) * 100;

        textPaint.setTextSize(fontSize);
    }

    private void shrinkTextToWidth() {

        textPaint.setTextScaleX(1);

        Rect dirtyBounds = obtainBounds();

        textPaint.getTextBounds(getText().toString(), 0, getText().toString().length(), dirtyBounds);
        int width = dirtyBounds.right - dirtyBounds.left;
        int height = dirtyBounds.bottom - dirtyBounds.top;
        baselineOffset = 1;
        // Multiplies the size by inner width over text width. For example, an inner width of 200
        // and a text width of 250 give a factor of 0.8.
        float scale = (float)(viewWidth - getPaddingLeft() - getPaddingRight()) / width;

        textPaint.setTextSize(textPaint.getTextSize() * scale);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        textPaint.setColor(getCurrentTextColor());

        if (fixedTextSize > 0) {
            textPaint.setTextSize(fixedTextSize);
            textPaint.setTextScaleX(1);
        }

        Rect dirtyBounds = obtainBounds();

        textPaint.getTextBounds(getText().toString(), 0, getText().toString().length(), dirtyBounds);
        int textHeight = dirtyBounds.bottom - dirtyBounds.top;
        int textWidth = dirtyBounds.right - dirtyBounds.left;

        if (textWidth > viewWidth) {

            // Lowers the horizontal scale by the overflow fraction without changing the size. For
            // example, 250-pixel text in a 200-pixel view goes from a scale of 1 to 0.8.
            textPaint.setTextScaleX(textPaint.getTextScaleX() - (textWidth - viewWidth) / (float) textWidth);
            textPaint.getTextBounds(getText().toString(), 0, getText().toString().length(), dirtyBounds);
            textWidth = dirtyBounds.right - dirtyBounds.left;
        }


        canvas.drawText(getText().toString(), (viewWidth - textWidth - dirtyBounds.left) / 2, viewHeight - baselineOffset - (viewHeight - textHeight) / 2, textPaint);
    }

    public float getResizedTextSize() {
        return textPaint.getTextSize() * textPaint.getTextScaleX();
    }

    public Rect getResizedBounds() {

        // Returns the shared cached Rect, which the next measurement clears and refills, so
        // callers must copy it if they keep it.
        Rect dirtyBounds = obtainBounds();
        textPaint.getTextBounds(getText().toString(), 0, getText().toString().length(), dirtyBounds);

        return dirtyBounds;
    }


    public int getResizedHeight() {
        Rect bounds = getResizedBounds();
        return bounds.bottom - bounds.top;
    }

    private Rect obtainBounds() {
        if (boundsCache == null) {
            boundsCache = new Rect();
        } else {
            boundsCache.setEmpty();
        }

        return boundsCache;
    }

    public interface IResizableTextViewListener {

        void onSizeChanged();

    }
}
