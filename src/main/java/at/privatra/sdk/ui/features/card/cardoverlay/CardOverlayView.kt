/*
 * Renders a card overlay with a title, a message and up to two buttons, whose texts, colours,
 * visibility and click handlers all come from a CardOverlayViewModel. Setting viewModel and
 * attaching to a window both call updateViews. updateViews copies the model into the bound views.
 * The first time it runs on this view, it also adds a layout listener that caps the message's line
 * count to what its height fits. Button clicks go back to the model, and detaching disposes the
 * model and clears this view's own disposables.
 */
package at.privatra.sdk.ui.features.card.cardoverlay

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import at.privatra.sdk.ui.databinding.BcuiViewCardOverlayBinding
import at.privatra.sdk.ui.presentation.extensions.setBackgroundColorRes
import at.privatra.sdk.ui.presentation.extensions.setBackgroundTintRes
import at.privatra.sdk.ui.presentation.extensions.setBooleanVisibility
import at.privatra.sdk.ui.presentation.extensions.setTextColorRes
import at.privatra.sdk.ui.presentation.extensions.setStrokeColorRes
import android.os.Handler
import android.os.Looper
import io.reactivex.disposables.CompositeDisposable
import kotlin.math.floor
import kotlin.math.min

internal class CardOverlayView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    private val viewBinding = BcuiViewCardOverlayBinding.inflate(LayoutInflater.from(context), this, true)
    private val disposables = CompositeDisposable()
    /**
     * Keeps the message layout listener from being added twice, since updateViews runs on every
     * model assignment and on every attach.
     */
    private var layoutListenerAdded = false

    var viewModel: CardOverlayViewModel? = null
        set(value) {
            field = value
            updateViews()
        }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Re-applies the current model on each attach; with no model set, only the layout listener
        // is installed.
        updateViews()
    }

    private fun updateViews() {
        // With a null model the views keep whatever they showed before, but the listener setup
        // below still runs.
        viewModel?.apply {
            viewBinding.overlayTitle.text = title
            viewBinding.overlayMessage.text = message

            viewBinding.overlayTitle.setTextColorRes(textColor)
            viewBinding.overlayMessage.setTextColorRes(textColor)

            viewBinding.root.setBackgroundColorRes(backgroundColor)

            // With exactly one button, both buttons wrap their text. With zero or two buttons,
            // their widths are left as they are.
            if (numOfButtons == 1) {
                viewBinding.overlayButtonPrimary.layoutParams?.width = ViewGroup.LayoutParams.WRAP_CONTENT
                viewBinding.overlayButtonSecondary.layoutParams?.width = ViewGroup.LayoutParams.WRAP_CONTENT
            }

            // Each listener captures the model applied in this call, so every updateViews call
            // rebinds clicks to the current model.
            viewBinding.overlayButtonPrimary.setOnClickListener { this.onPrimaryButtonClicked() }
            viewBinding.overlayButtonPrimary.setTextColorRes(primaryButtonTextColor)
            viewBinding.overlayButtonPrimary.setBackgroundTintRes(primaryButtonBackgroundColor)
            viewBinding.overlayButtonPrimary.text = primaryButtonTitle
            viewBinding.overlayButtonPrimary.setBooleanVisibility(primaryButtonVisibility)

            viewBinding.overlayButtonSecondary.setOnClickListener { this.onSecondaryButtonClicked() }
            viewBinding.overlayButtonSecondary.setTextColorRes(secondaryButtonTintColor)
            viewBinding.overlayButtonSecondary.setStrokeColorRes(secondaryButtonTintColor)
            viewBinding.overlayButtonSecondary.text = secondaryButtonTitle
            viewBinding.overlayButtonSecondary.setBooleanVisibility(secondaryButtonVisibility)
        }
        if (layoutListenerAdded) return
        layoutListenerAdded = true
        viewBinding.overlayMessage.addOnLayoutChangeListener { _, _, top, _, bottom, _, oldTop, _, oldBottom ->
            // Posting defers the line update until after the current layout pass.
            Handler(Looper.myLooper()!!).post {
                // Acts only when the message height changed and the old top and bottom were
                // positive. This skips the first layout, where the old bounds are 0.
                if (bottom - top != oldBottom - oldTop && oldBottom > 0 && oldTop > 0) {
                    // As many lines as fit into the message view's height, at most 5: a 130 px
                    // message view with 40 px text gets floor(3.25) = 3 lines.
                    viewBinding.overlayMessage.apply { maxLines = min(floor(height / textSize).toInt(), 5) }
                }
            }
        }
    }

    override fun onDetachedFromWindow() {
        // Disposes the model when the view leaves its window; the viewModel reference itself is
        // kept.
        viewModel?.dispose()
        disposables.clear()
        super.onDetachedFromWindow()
    }

    companion object
}
