package at.privatra.sdk.ui.presentation.binding

import android.view.View

/**
 * Shows the [view] if [visible] is true, otherwise sets it to [View.GONE].
 */
fun booleanVisibility(view: View, visible: Boolean) {
    view.visibility = if (visible) View.VISIBLE else View.GONE
}

/**
 * Unlike booleanVisibility, a hidden view keeps its layout space because it uses INVISIBLE instead
 * of GONE.
 */
fun booleanVisibilityInvisible(view: View, visible: Boolean) {
    view.visibility = if (visible) View.VISIBLE else View.INVISIBLE
}

/**
 * The flag is inverted here: true hides the view.
 */
fun invertedBooleanVisibility(view: View, invisible: Boolean) {
    view.visibility = if (invisible) View.GONE else View.VISIBLE
}
