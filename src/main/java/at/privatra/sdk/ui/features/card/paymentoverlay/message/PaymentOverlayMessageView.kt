/*
 * Renders a message view model: its background colour, header and footer text, and either a
 * loading container or an icon. All work happens in the viewModel setter. The setter also puts the
 * model's loading fragment into the loading container through the context's fragment manager when
 * that fragment is not added yet. Setting null keeps the previous content on screen.
 */
package at.privatra.sdk.ui.features.card.paymentoverlay.message

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.constraintlayout.widget.ConstraintLayout
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.databinding.BcuiViewPaymentOverlayMessageBinding
import at.privatra.sdk.ui.presentation.extensions.getFragmentManager
import at.privatra.sdk.ui.presentation.extensions.setEqualTextSize
import at.privatra.sdk.ui.presentation.extensions.setBackgroundColorRes
import at.privatra.sdk.ui.presentation.extensions.setBooleanVisibility
import at.privatra.sdk.ui.presentation.extensions.setBooleanVisibilityInvisible

class PaymentOverlayMessageView
@JvmOverloads
constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    private val binding = BcuiViewPaymentOverlayMessageBinding.inflate(LayoutInflater.from(context), this, true)

    var viewModel: PaymentOverlayMessageViewModel? = null
        set(value) {
            field = value
            value ?: return

            binding.root.setBackgroundColorRes(value.backgroundColor)
            binding.headerMessage.text = value.headerMessage
            binding.footerMessage.text = value.footerMessage
            binding.loadingContainer.setBooleanVisibility(value.isProgressVisible)
            // The icon is toggled opposite to the loading container, so while progress shows the
            // icon is hidden, and the reverse.
            binding.icon.setBooleanVisibilityInvisible(!value.isProgressVisible)

            // The isAdded check stops a repeated assignment from replacing the same fragment
            // again. If the context yields no fragment manager, the ?. calls skip the transaction
            // and the container stays empty.
            if (!value.loadingFragment.isAdded) {
                context.getFragmentManager()
                    ?.beginTransaction()
                    ?.apply {
                        replace(R.id.loadingContainer, value.loadingFragment)
                        // commitAllowingStateLoss lets the transaction go through even after the
                        // host's state was saved, where commit would throw.
                        commitAllowingStateLoss()
                    }
            }

            // Called after both texts are assigned, so the size matching works on the new text.
            binding.headerMessage.setEqualTextSize(binding.footerMessage)
        }
}
