/*
 * A keypad button built from XML: it reads a text attribute and an image attribute, inflates its
 * own layout into itself and puts those values into the layout's text and image views. Children
 * are only inflated when attributes are given, so a button made with the one-argument constructor
 * stays empty. Its touch handling lets the layout see every event while its children still receive
 * them.
 */
package at.privatra.sdk.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class BCNumberPadButton extends RelativeLayout {
    private Context context;

    public BCNumberPadButton(Context context) {
        this(context, null);
    }

    public BCNumberPadButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BCNumberPadButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initAttributes(attrs, defStyleAttr);
    }

    private void initAttributes(AttributeSet attrs, int defStyleAttr) {
        if (attrs != null) {
            Resources.Theme theme = context.getTheme();
            // defStyleAttr is passed through so a theme style can supply the text or image when
            // the XML tag does not.
            TypedArray typedArray = theme.obtainStyledAttributes(attrs, R.styleable.privatra_sdk_ui_NumberPadButton, defStyleAttr, 0);

            String text = typedArray.getString(R.styleable.privatra_sdk_ui_NumberPadButton_privatra_sdk_ui_numberpad_button_text);
            Drawable image = typedArray.getDrawable(R.styleable.privatra_sdk_ui_NumberPadButton_privatra_sdk_ui_numberpad_button_image);
            // Both values are already copied out, so the array can be recycled before inflating.
            typedArray.recycle();

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            BCNumberPadButton button;
            // With this as root and attaching on, inflate returns this view itself. That is why
            // the cast holds and why the lookups below search this button's own children.
            button = (BCNumberPadButton) inflater.inflate(R.layout.privatra_sdk_ui_view_numberpad_button, this);

            if (text != null) {
                TextView textView = (TextView) button.findViewById(R.id.view_numberpad_button_text);
                if (textView != null) {
                    textView.setText(text);
                }
            }

            // The image view is made visible only when an image is given; otherwise its visibility
            // stays as the layout sets it.
            if (image != null) {
                ImageView imageView = (ImageView) button.findViewById(R.id.view_numberpad_button_image);
                if (imageView != null) {
                    imageView.setImageDrawable(image);
                    imageView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Runs this layout's own touch handling on every event, including ones headed for a child.
        // Returning false keeps the event going down to that child.
        onTouchEvent(event);
        return false; // do not gobble the events!
    }
}
