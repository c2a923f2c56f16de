/*
 * A card header built in code: a vertical LinearLayout with the card image, the title and the card
 * count indicator stacked in that order. The payment screen sets the image link, the title and the
 * indicator, and switches between maximize and minimize, which toggle only the image and the
 * indicator, so the title line shows in both states.
 */
package at.privatra.sdk.ui.features.payment

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import at.privatra.sdk.ui.presentation.extensions.dpToPx
import at.privatra.sdk.ui.presentation.extensions.loadInto
import at.privatra.sdk.ui.presentation.extensions.setBooleanVisibility
import com.bumptech.glide.Glide

/**
 * The payment screen's own header: the current card's image, name and its place among the cards
 * ("2/3"). Minimized it shows only the name line.
 */
class BCUiCustomHeaderView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {
    private val cardImage = ImageView(context)
    private val titleView = TextView(context)
    private val cardCountIndicator = TextView(context)

    var title: CharSequence?
        get() = titleView.text
        set(value) {
            titleView.text = value
        }

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        // The image is twice as wide as high: 96 by 48 dp, converted to pixels.
        addView(cardImage, LayoutParams(context.dpToPx(IMAGE_HEIGHT_DP * 2), context.dpToPx(IMAGE_HEIGHT_DP)))
        addView(titleView)
        addView(cardCountIndicator)
    }

    fun maximize() {
        cardImage.setBooleanVisibility(true)
        cardCountIndicator.setBooleanVisibility(true)
    }

    fun minimize() {
        cardImage.setBooleanVisibility(false)
        cardCountIndicator.setBooleanVisibility(false)
    }

    /**
     * [index] counts from 0; a card outside the cards (index -1) shows no indicator.
     */
    fun setCardCountIndicator(index: Int, count: Int) {
        // Example: index 0 and count 1 give "1/1"; a null text leaves the indicator empty.
        cardCountIndicator.text = if (index < 0) null else "${index + 1}/$count"
    }

    fun setCardImageLink(url: String?) {
        Glide.get(context).loadInto(url, cardImage)
    }

    companion object {
        private const val IMAGE_HEIGHT_DP = 48
    }
}
