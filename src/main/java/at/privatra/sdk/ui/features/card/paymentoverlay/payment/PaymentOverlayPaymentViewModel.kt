/*
 * Base for the payment overlay page models. It exposes fixed display values taken from the
 * PaymentModel: the formatted amount, and the footer used as the header. It also holds
 * BehaviorRelays for page type, message, icon and button text that the view observes, plus
 * PublishRelays that the view feeds with taps. Subclasses set the icon, button text and background
 * color and react to the tap relays. initiateCheckoutSession moves a confirmation between its
 * CONFIRM and CONFIRMED pages, and loadingFragment asks the provider repository for a light
 * loading view.
 */
package at.privatra.sdk.ui.features.card.paymentoverlay.payment

import android.content.Context
import androidx.fragment.app.Fragment
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.models.PaymentModel
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.features.card.paymentoverlay.PaymentOverlayViewModel
import at.privatra.sdk.ui.features.provider.BCUiLoadingIndicatorStyle
import at.privatra.sdk.ui.injection.KoinComponent
import at.privatra.sdk.ui.presentation.extensions.formatAmount
import org.koin.core.component.inject
import com.jakewharton.rxrelay2.BehaviorRelay
import com.jakewharton.rxrelay2.PublishRelay

/**
 * See [PaymentOverlayPaymentView], [PaymentOverlayPaymentViewModel]
 */
internal abstract class PaymentOverlayPaymentViewModel(paymentModel: PaymentModel) : PaymentOverlayViewModel(), KoinComponent {

    val providerRepository: ProviderRepository by inject()
    /**
     * A color resource id that the view applies to its root.
     */
    abstract val backgroundColor: Int

    val amount = paymentModel.currency.formatAmount(paymentModel.amount)
    val headerMessage = paymentModel.footer
    /**
     * BehaviorRelays replay their latest value, so a view bound after a subclass's init still
     * receives the icon and text.
     */
    val message = BehaviorRelay.create<String>()
    val icon = BehaviorRelay.create<Int>()
    val buttonText = BehaviorRelay.create<String>()
    /**
     * Starts at AMOUNT, so a newly bound view shows the confirm slider until a subclass changes
     * the page.
     */
    val pageType: BehaviorRelay<PageType> = BehaviorRelay.createDefault(PageType.AMOUNT)

    val onNextClicked = PublishRelay.create<Unit>()
    val onButtonClicked = PublishRelay.create<Unit>()

    enum class PageType {
        AMOUNT,
        RELOAD,
        CONFIRM,
        CONFIRMED
    }

    /**
     * Step 0 of a confirmation shows the confirm page with the merchant; a later step confirms:
     * it runs [PaymentModel.confirmedAction] and shows the confirmed page. With [isDisabled] the
     * action does not run and the page has no message.
     */
    protected fun initiateCheckoutSession(context: Context, paymentModel: PaymentModel, step: Int?, isDisabled: Boolean = false) {
        // Only an explicit 0 leads to CONFIRM; null or any other value, such as 1, confirms.
        if (step == null || step != 0) {
            if (!isDisabled) {
                paymentModel.confirmedAction?.invoke()
            }
            pageType.accept(PageType.CONFIRMED)
            message.accept(if (isDisabled) "" else context.getString(R.string.bcui_paymentoverlay_confirmed))
            icon.accept(R.drawable.bcui_ic_privatra_white)
        } else {
            pageType.accept(PageType.CONFIRM)
            message.accept(paymentModel.merchant)
        }
    }

    val loadingFragment: Fragment
        @Throws(Exception::class)
        get() {
            // When no loading view provider is set, this throws instead of returning null.
            return providerRepository.loadingViewProvider?.getLoadingView(BCUiLoadingIndicatorStyle.LIGHT)
                ?: throw Exception("Loading view provider provider not set!")
        }
}
