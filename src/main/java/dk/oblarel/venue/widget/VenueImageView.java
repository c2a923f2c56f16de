/*
 * An AppCompatImageView with just the two constructors used from code and from XML inflation; it
 * adds no behaviour of its own.
 */
package dk.oblarel.venue.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * The venue app's Image view.
 */
public class VenueImageView extends AppCompatImageView {
    public VenueImageView(Context context) {
        super(context);
    }

    public VenueImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
