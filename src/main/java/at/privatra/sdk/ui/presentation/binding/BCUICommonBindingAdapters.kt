/*
 * Data binding adapters that let layout XML drive view visibility from booleans or nullable
 * values, render HTML strings into TextViews, and apply tints and text appearances through the
 * compat helpers. An Int bound where a ColorStateList is expected is turned into one by the
 * binding conversion below, so plain color ints work with the tint adapters. Each adapter acts
 * only on the view it receives and keeps no state.
 */
package at.privatra.sdk.ui.presentation.binding

import android.content.res.ColorStateList
import android.os.Build
import android.text.Html
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.view.ViewCompat
import androidx.core.widget.ImageViewCompat
import androidx.core.widget.TextViewCompat
import androidx.databinding.BindingAdapter
import androidx.databinding.BindingConversion

/**
 * GONE also frees the view's layout space, while the _invisible variant below keeps that space
 * reserved.
 */
@BindingAdapter("android:boolean_visibility")
fun booleanVisibility(view: View, visible: Boolean) {
    view.visibility = if (visible) View.VISIBLE else View.GONE
}

@BindingAdapter("android:boolean_visibility_invisible")
fun booleanVisibilityInvisible(view: View, visible: Boolean) {
    view.visibility = if (visible) View.VISIBLE else View.INVISIBLE
}

@BindingAdapter("android:inverted_boolean_visibility")
fun invertedBooleanVisibility(view: View, hidden: Boolean) {
    view.visibility = if (hidden) View.GONE else View.VISIBLE
}

@BindingAdapter("android:object_visibility")
fun objectVisibility(view: View, item: Any?) {
    view.visibility = if (item != null) View.VISIBLE else View.GONE
}

@BindingAdapter("android:inverted_object_visibility")
fun invertedObjectVisibility(view: View, item: Any?) {
    view.visibility = if (item == null) View.VISIBLE else View.GONE
}

/**
 * A null string renders as empty text; from API 24 compact mode is used, and older versions fall
 * back to the call without flags.
 */
@BindingAdapter("htmltext")
fun setHtmlText(textView: TextView, htmlText: String?) {
    textView.text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        Html.fromHtml(htmlText ?: "", Html.FROM_HTML_MODE_COMPACT)
    } else {
        Html.fromHtml(htmlText ?: "")
    }
}

/**
 * Data binding applies this to any Int expression bound to a ColorStateList parameter, giving one
 * color for every state.
 */
@BindingConversion
fun convertIntToColorStateList(color: Int): ColorStateList {
    return ColorStateList.valueOf(color)
}

@BindingAdapter("backgroundTint")
fun setBackgroundTint(view: View, colorStateList: ColorStateList) {
    ViewCompat.setBackgroundTintList(view, colorStateList)
}

/**
 * A null list leaves the current image tint as it is rather than clearing it.
 */
@BindingAdapter("srcTint")
fun setBackgroundTint(view: AppCompatImageView, colorStateList: ColorStateList?) {
    if (colorStateList != null) {
        ImageViewCompat.setImageTintList(view, colorStateList)
    }
}

@BindingAdapter("textAppearance")
fun setTextAppearance(view: TextView, textAppearance: Int) {
    TextViewCompat.setTextAppearance(view, textAppearance)
}
