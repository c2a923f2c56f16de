/*
 * Shows a row of dot images that fill up one at a time. setNumberOfCodePoints builds the dots.
 * addBubble and removeBubble then move a fill marker forward and back, and clearBubbles empties
 * every dot. bubblesCount is that marker and stays between zero and the number of dots.
 */
package at.privatra.sdk.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class BCNumberPadBubblesView extends LinearLayout {
    /**
     * Number of filled dots; the filled ones are always the first bubblesCount children of the
     * container.
     */
    private int bubblesCount;

    private Context context;
    private ViewGroup container;

    public BCNumberPadBubblesView(Context context) {
        this(context, null);
    }

    public BCNumberPadBubblesView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BCNumberPadBubblesView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initView();
    }

    private void initView() {
        bubblesCount = 0;
        inflate(context, R.layout.privatra_sdk_ui_view_numberpad_bubbles, this);
        container = (ViewGroup) findViewById(R.id.view_numberpad_bubbles_container);
    }

    public void setNumberOfCodePoints(int numberOfCodePoints) {
        // Rebuilding drops the old dots and resets the fill count, so calling this again with 4
        // gives four fresh dots with none filled.
        container.removeAllViews();
        bubblesCount = 0;
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for (int i = 0; i < numberOfCodePoints; i++) {
            ImageView dot = (ImageView) inflater.inflate(R.layout.privatra_sdk_ui_view_numberpad_bubble, container, false);
            container.addView(dot);
        }
    }

    public boolean addBubble() {
        // Fills the dot at index bubblesCount. With 4 dots all filled it returns false and changes
        // nothing; with no dots it always returns false.
        if (bubblesCount < container.getChildCount()) {
            ImageView dot = (ImageView) container.getChildAt(bubblesCount);
            dot.setImageResource(R.drawable.privatra_sdk_ui_shape_round_pressed);
            bubblesCount++;
            return true;
        }
        return false;
    }

    public boolean removeBubble() {
        if (bubblesCount > 0) {
            ImageView dot = (ImageView) container.getChildAt(bubblesCount - 1);
            dot.setImageResource(R.drawable.privatra_sdk_ui_shape_round);
            bubblesCount--;
            return true;
        }
        return false;
    }

    public void clearBubbles() {
        // Empties dots from the last filled one back to the first, until removeBubble reports none
        // are left.
        while (removeBubble()) {
        }
    }

    public int getBubblesCount() {
        return bubblesCount;
    }
}
