/*
 * A ProgressBar that can be used from XML through the two-argument constructor, with show() to
 * make it visible.
 */
package at.privatra.sdk.ui.presentation.widgets

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

/**
 * The spinner of the progress dialog.
 */
class BCUILoadingIndicatorView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ProgressBar(context, attrs) {

    fun show() {
        visibility = VISIBLE
    }
}
