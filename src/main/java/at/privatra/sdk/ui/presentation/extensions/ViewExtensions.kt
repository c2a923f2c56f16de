package at.privatra.sdk.ui.presentation.extensions

import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.os.SystemClock
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.StyleRes
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.doOnLayout
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.RecyclerView
import at.privatra.sdk.ui.presentation.binding.booleanVisibility
import at.privatra.sdk.ui.presentation.binding.booleanVisibilityInvisible
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter

/**
 * VISIBLE when [visible], GONE otherwise.
 */
fun View.setBooleanVisibility(visible: Boolean) = booleanVisibility(this, visible)

/**
 * Fades the view in or out; it ends VISIBLE or GONE.
 */
fun View.setVisibleAnimated(visible: Boolean) {
    animate().cancel()
    if (visible) {
        alpha = 0f
        visibility = View.VISIBLE
        animate().alpha(1f).setDuration(FADE_DURATION).start()
    } else {
        animate().alpha(0f).setDuration(FADE_DURATION).withEndAction {
            visibility = View.GONE
            alpha = 1f
        }.start()
    }
}

private const val FADE_DURATION = 200L

fun View.setBackgroundTint(@ColorInt color: Int) {
    ViewCompat.setBackgroundTintList(this, ColorStateList.valueOf(color))
}

fun View.setBackgroundTintRes(@ColorRes colorRes: Int) {
    ViewCompat.setBackgroundTintList(this, ContextCompat.getColorStateList(context, colorRes))
}

fun View.setBackgroundColorRes(@ColorRes colorRes: Int) {
    setBackgroundColor(ContextCompat.getColor(context, colorRes))
}

fun TextView.setTextColorRes(@ColorRes colorRes: Int) {
    setTextColor(ContextCompat.getColorStateList(context, colorRes))
}

fun TextView.setTextAppearanceCompat(@StyleRes style: Int) = TextViewCompat.setTextAppearance(this, style)

/**
 * A click listener that ignores further clicks for [interval] ms after one it passed on.
 */
fun View.setDebouncedClickListener(interval: Long = 500L, onClick: (View) -> Unit) {
    var last = 0L
    setOnClickListener {
        val now = SystemClock.elapsedRealtime()
        if (now - last >= interval) {
            last = now
            onClick(it)
        }
    }
}

/**
 * Calls [action] with the view's width once it is laid out (at once when it already is).
 */
fun View.width(action: (Int) -> Unit) {
    if (isLaidOut && width > 0) action(width) else doOnLayout { action(it.width) }
}

/**
 * A gap of [px] below each row but the last, in place of an earlier one.
 */
fun RecyclerView.setDivider(px: Int) {
    while (itemDecorationCount > 0) removeItemDecorationAt(0)
    addItemDecoration(object : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val position = parent.getChildAdapterPosition(view)
            if (position != RecyclerView.NO_POSITION && position < state.itemCount - 1) outRect.bottom = px
        }
    })
}

/**
 * Even gaps of [spacing] px between the cells of a grid of [spanCount] columns, and around it when
 * [includeEdge].
 */
fun RecyclerView.setItemDecoration(spanCount: Int, spacing: Int, includeEdge: Boolean) {
    addItemDecoration(object : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val position = parent.getChildAdapterPosition(view)
            val column = position % spanCount
            if (includeEdge) {
                outRect.left = spacing - column * spacing / spanCount
                outRect.right = (column + 1) * spacing / spanCount
                if (position < spanCount) outRect.top = spacing
                outRect.bottom = spacing
            } else {
                outRect.left = column * spacing / spanCount
                outRect.right = spacing - (column + 1) * spacing / spanCount
                if (position >= spanCount) outRect.top = spacing
            }
        }
    })
}

/**
 * The code drawn as a [format] barcode of [width] x [height] px in [color] on transparent; null
 * before the view has a size.
 */
fun String.generateBarcodeBitmap(format: BarcodeFormat, width: Int, height: Int, @ColorInt color: Int): Bitmap? {
    if (width <= 0 || height <= 0) return null
    val matrix = MultiFormatWriter().encode(this, format, width, height)
    val pixels = IntArray(matrix.width * matrix.height) { i ->
        if (matrix.get(i % matrix.width, i / matrix.width)) color else Color.TRANSPARENT
    }
    return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
}

/**
 * A code as people read it: blocks of four figures.
 */
fun String.formatPrivatra(): String = chunked(4).joinToString(" ")

/**
 * VISIBLE when [visible], INVISIBLE (keeping its space) otherwise.
 */
fun View.setBooleanVisibilityInvisible(visible: Boolean) = booleanVisibilityInvisible(this, visible)

/**
 * Both texts in the smaller of their two sizes.
 */
fun TextView.setEqualTextSize(other: TextView) {
    val size = minOf(textSize, other.textSize)
    setTextSize(TypedValue.COMPLEX_UNIT_PX, size)
    other.setTextSize(TypedValue.COMPLEX_UNIT_PX, size)
}
