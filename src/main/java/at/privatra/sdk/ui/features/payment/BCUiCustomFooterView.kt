package at.privatra.sdk.ui.features.payment

import android.content.Context
import android.text.method.LinkMovementMethod
import android.util.AttributeSet
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.text.HtmlCompat
import at.privatra.sdk.ui.R

/**
 * The payment screen's own footer: a link to the terms of the current card; no link, no text.
 */
class BCUiCustomFooterView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : AppCompatTextView(context, attrs) {

    init {
        gravity = Gravity.CENTER
        movementMethod = LinkMovementMethod.getInstance()
    }

    fun setTosLink(url: String?) {
        text = url?.let {
            HtmlCompat.fromHtml(
                "<a href=\"$it\">${context.getString(R.string.bcui_payment_tos_link)}</a>",
                HtmlCompat.FROM_HTML_MODE_LEGACY,
            )
        }
    }
}
