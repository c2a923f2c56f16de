/*
 * Tints drawables with a color resource, either an existing drawable or one loaded by id, with
 * both paths resolving the color through the same helper.
 */
package at.privatra.sdk.ui.presentation.extensions

import android.content.Context
import android.graphics.drawable.Drawable

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

fun Drawable.setTint(context: Context, @ColorRes colorResId: Int) {
    DrawableCompat.setTint(DrawableCompat.wrap(this), ContextCompat.getColor(context, colorResId))
}

fun Context.getDrawableWithTint(@DrawableRes iconResId: Int, @ColorRes colorResId: Int): Drawable {
    // Throws NullPointerException when the drawable id cannot be loaded, because the result is
    // asserted non-null before tinting.
    return AppCompatResources.getDrawable(this, iconResId)!!.apply { setTint(this@getDrawableWithTint, colorResId) }
}
