/*
 * An AppCompatTextView with just the two constructors used from code and from XML inflation; it
 * adds no behaviour of its own.
 */
package dk.oblarel.venue.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * The venue app's Text view.
 */
public class VenueTextView extends AppCompatTextView {
    public VenueTextView(Context context) {
        super(context);
    }

    public VenueTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
