package at.privatra.sdk.ui.presentation.extensions

import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton

/**
 * Sets the stroke color for a specific color resource
 *
 * @param colorRes
 *
 * A color resource ID
 *
 */
fun MaterialButton.setStrokeColorRes(@ColorRes colorRes: Int) {
    // A ColorStateList keeps state-dependent colors from a selector resource working.
    strokeColor = ContextCompat.getColorStateList(context, colorRes)
}
