package at.privatra.sdk.ui.features.card.paymentoverlay.message

import androidx.fragment.app.Fragment
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.models.PaymentMessageModel
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.features.card.paymentoverlay.PaymentOverlayViewModel
import at.privatra.sdk.ui.features.provider.BCUiLoadingIndicatorStyle
import at.privatra.sdk.ui.injection.KoinComponent
import org.koin.core.component.inject

/**
 * Built from one PaymentMessageModel, where isRevoked selects both the red background and whether
 * progress is shown.
 */
class PaymentOverlayMessageViewModel(
    paymentMessageModel: PaymentMessageModel
) : PaymentOverlayViewModel(), KoinComponent {

    /**
     * Indicates the header message that will be shown on the top of this view.
     */
    val headerMessage: String = paymentMessageModel.headerMessage

    /**
     * Indicates the footer message that will be shown on the bottom of this view.
     */
    val footerMessage: String = paymentMessageModel.footerMessage

    /**
     * Provided providerRepository
     */
    val providerRepository: ProviderRepository by inject()

    /**
     * Holds the background color of the view, red when the payment was revoked
     */
    val backgroundColor: Int = if (paymentMessageModel.isMerchantTokenRevoked) R.color.privatra_light_red else R.color.privatra_blue_ignore_mode

    /**
     * Value to indicate the waiting state of the view, the progress value will show the progress indicator when it is true
     */
    val isProgressVisible = !paymentMessageModel.isMerchantTokenRevoked

    /**
     * Built once per instance. Construction throws when no loading view provider is set, so one
     * must be registered before this model is created.
     */
    val loadingFragment: Fragment =
        providerRepository.loadingViewProvider?.getLoadingView(BCUiLoadingIndicatorStyle.LIGHT)
            ?: throw Exception("Loading view provider provider not set!")
}
