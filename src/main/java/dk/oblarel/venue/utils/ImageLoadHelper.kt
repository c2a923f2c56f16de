package dk.oblarel.venue.utils

import android.content.Context
import android.widget.ImageView

import com.squareup.picasso.Picasso

object ImageLoadHelper {
    /**
     * Loads the image at url into view; without a url the view stays as it is.
     */
    fun load(context: Context, view: ImageView, url: String?) {
        if (!url.isNullOrBlank()) {
            Picasso.get().load(url).into(view)
        }
    }
}
