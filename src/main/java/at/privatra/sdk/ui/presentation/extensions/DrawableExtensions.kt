package at.privatra.sdk.ui.presentation.extensions

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.widget.ImageView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

/**
 * Loads and optionally tints a drawable from its resource id.
 *
 * @param id The resource id of the drawable to load
 * @param color (optional) the color used to tint the drawable
 *
 * @return [Drawable] itself, possibly tinted in [color]
 */
fun Context.getDrawableWithTint(@DrawableRes id: Int, @ColorRes color: Int? = null) =
    AppCompatResources.getDrawable(this, id).also { drawable ->
        drawable?.also { color?.also { drawable.setTint(this, it) } }
    }

private fun completionListener(callback: (() -> Unit)?) = object : RequestListener<Drawable> {
    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
        callback?.invoke()
        return false
    }

    override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
        callback?.invoke()
        return false
    }
}

/**
 * Loads the [url] into the [imageView].
 *
 * @param url
 * The url from which we load the image
 *
 * @param imageView
 * The view in which we want to load the image
 *
 */
fun Glide.loadInto(url: String?, imageView: ImageView, callback: (() -> Unit)? = null) {
    // Splits the url at the last '?' into a base and a query, with an empty query when there is no
    // '?'. For example, a.png?x=1 gives a.png and x=1. A null url becomes an empty string.
    Glide.with(context)
        .load(GlideUrlWithQueryParameter(url.orEmpty().substringBeforeLast("?"), url.orEmpty().substringAfterLast("?", "")))
        .listener(completionListener(callback))
        .into(imageView)
}

/**
 * Loads the local [uri] into the [imageView].
 *
 * @param uri
 * The [uri], from which we load the image
 *
 * @param imageView
 * The view in which we want to load the image
 *
 */
fun Glide.loadInto(uri: Uri, imageView: ImageView, callback: (() -> Unit)? = null) {
    // Local uris are loaded as they are, with no query splitting.
    Glide.with(context)
        .load(uri)
        .listener(completionListener(callback))
        .into(imageView)
}
