/*
 * Hosts a payment view and a message view and shows at most one of them, chosen by the runtime
 * type of the assigned view model. Assigning viewModel or attaching the view to a window hands the
 * model to the matching child and toggles both children's visibility. Detaching calls dispose on
 * the current model.
 */
package at.privatra.sdk.ui.features.card.paymentoverlay

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.constraintlayout.widget.ConstraintLayout
import at.privatra.sdk.ui.databinding.BcuiViewPaymentOverlayBinding
import at.privatra.sdk.ui.features.card.paymentoverlay.message.PaymentOverlayMessageViewModel
import at.privatra.sdk.ui.features.card.paymentoverlay.payment.PaymentOverlayPaymentViewModel
import at.privatra.sdk.ui.presentation.extensions.setBooleanVisibility

/**
 * A view that either shows the payment view or the message view, depending on its view model.
 */
class PaymentOverlayView
@JvmOverloads
constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    // Inflated with attachToRoot true, so the overlay layout becomes this view's children at
    // construction.
    private val binding = BcuiViewPaymentOverlayBinding.inflate(LayoutInflater.from(context), this, true)

    var viewModel: PaymentOverlayViewModel? = null
        set(value) {
            field = value
            // Every assignment refreshes the children; assigning null leaves them as they were.
            updateViews()
        }

    private fun updateViews() {
        val viewModel = viewModel ?: return

        val isPayment = viewModel is PaymentOverlayPaymentViewModel
        if (isPayment) {
            binding.paymentView.viewModel = viewModel
        } else if (viewModel is PaymentOverlayMessageViewModel) {
            binding.messageView.viewModel = viewModel
        }

        binding.paymentView.setBooleanVisibility(isPayment)
        // A model of neither subtype hides both children.
        binding.messageView.setBooleanVisibility(viewModel is PaymentOverlayMessageViewModel)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Reapplies the current model when the view is attached again after a detach.
        updateViews()
    }

    override fun onDetachedFromWindow() {
        viewModel?.dispose()
        super.onDetachedFromWindow()
    }
}
