package at.privatra.sdk.ui.features.card.paymentoverlay.payment

import androidx.fragment.app.Fragment
import at.privatra.sdk.ui.business.models.PaymentModel
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.features.card.paymentoverlay.PaymentOverlayViewModel
import at.privatra.sdk.ui.features.provider.BCUiLoadingIndicatorStyle
import at.privatra.sdk.ui.injection.KoinComponent
import at.privatra.sdk.ui.presentation.extensions.formatAmount
import org.koin.core.component.inject
import yb.b
import yb.d_2

/**
 * See [PaymentOverlayPaymentView], [PaymentOverlayPaymentViewModel]
 */
internal abstract class PaymentOverlayPaymentViewModel(paymentModel: PaymentModel) : PaymentOverlayViewModel(), KoinComponent {

    /**
     * Koin resolves this lazily on first access, not at construction.
     */
    val providerRepository: ProviderRepository by inject()
    abstract val backgroundColor: Int

    val amount = formatAmount(paymentModel.currency, paymentModel.amount)
    val headerMessage = paymentModel.headerMessage
    val message = b<String>()
    val icon = b<Int>()
    val buttonText = b<String>()
    /**
     * Starts on AMOUNT, so the confirm button shows until a subclass moves to another page.
     */
    val pageType: b<PageType> = b.j(PageType.AMOUNT)

    val onNextClicked = d_2<Unit>()
    val onButtonClicked = d_2<Unit>()

    enum class PageType {
        AMOUNT,
        RELOAD,
        CONFIRM,
        CONFIRMED
    }

    /**
     * Throws when no loading view provider is set, so every caller must handle the exception.
     */
    val loadingFragment: Fragment
        @Throws(Exception::class)
        get() {
            return providerRepository.loadingViewProvider?.getLoadingView(BCUiLoadingIndicatorStyle.LIGHT)
                ?: throw Exception("Loading view provider provider not set!")
        }
}
