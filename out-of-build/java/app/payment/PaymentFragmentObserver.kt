/*
 * Reacts to values sent to a payment fragment, and kind picks the reaction. Some kinds show or
 * hide the footer, header and card areas. Others swap custom or dialog fragments into containers,
 * pass m-commerce, confirmation and VAS events to the view model or web view, or call
 * onPinVerified. Each branch casts the value to the type its kind expects, so a value of another
 * type throws ClassCastException. Kind 2 builds a kind-1 instance so the card header keeps
 * following the view model.
 */
package app.payment

import androidx.constraintlayout.widget.ConstraintLayout
import app.functions.ConsumerDefaults
import app.observers.ConsumerObserver
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.models.BCUiDialogModel
import at.privatra.sdk.ui.features.base.BCUiBaseFragment
import at.privatra.sdk.ui.features.card.BCUICardViewEventOnMCommerceCancelled
import at.privatra.sdk.ui.features.card.BCUICardViewEventOnMCommerceError
import at.privatra.sdk.ui.features.card.BCUICardViewEventOnMCommerceSuccess
import at.privatra.sdk.ui.features.card.BCUICardViewEventOnUserConfirmationFinished
import at.privatra.sdk.ui.features.card.BCUICardViewEventOnUserConfirmationRequired
import at.privatra.sdk.ui.features.card.BCUICardViewEventOnVASMiniAppResult
import at.privatra.sdk.ui.features.card.BCUiCardViewEvent
import at.privatra.sdk.ui.features.dialog.BCUiDialogFragment
import at.privatra.sdk.ui.features.payment.BCUiPaymentFragmentImpl
import at.privatra.sdk.ui.features.pin.BCUiPinViewEvent
import at.privatra.sdk.ui.features.pin.BCUiPinViewEventOnPinVerified
import at.privatra.sdk.ui.features.pin.BCUiPinViewEventOnPinVerifiedWithBiometrics
import at.privatra.sdk.ui.presentation.extensions.setBooleanVisibility
import at.privatra.sdk.ui.presentation.views.cardheader.CardHeaderViewModel
import kotlin.jvm.internal.Lambda

class PaymentFragmentObserver(val fragment: BCUiPaymentFragmentImpl, val kind: Int) : Lambda<Any>(1), (Any?) -> Any {

    /**
     * Only kinds 5, 6 and 8 skip reading value. Kind 9 accepts null, but a null passed to any
     * other branch that casts value throws.
     */
    override fun invoke(value: Any?): Any {
        when (kind) {
            0 -> fragment.binding.footerContainer.setBooleanVisibility(value as Boolean)
            1 -> fragment.binding.cardHeader.viewModel = (value as CardHeaderViewModel)
            2 -> { // Show the card header and keep it updated with the header models of the view model
                val show = value as Boolean
                fragment.binding.cardHeader.setBooleanVisibility(show)
                if (show) {
                    // Each true value creates and subscribes a new observer, and adds it to the
                    // fragment's disposables so it is disposed along with the fragment's other
                    // subscriptions.
                    val disposables = fragment.disposables
                    val cardHeaderViewModel = fragment.viewModel.cardHeaderViewModel
                    // Each header model emitted goes through a kind-1 instance into the card
                    // header binding, and errors go to the default error consumer.
                    val observer = ConsumerObserver(
                        ConsumerAdapter(PaymentFragmentObserver(fragment, 1), 5),
                        ConsumerDefaults.DEFAULT_ERROR_CONSUMER,
                    )
                    cardHeaderViewModel.subscribe(observer)
                    disposables.add(observer)
                }
            }
            3 -> fragment.binding.cardContainer.setBooleanVisibility(value as Boolean)
            4 -> {
                val show = value as Boolean
                fragment.binding.headerContainer.setBooleanVisibility(show)
                if (show) {
                    // The container is filled only when a custom layout provider supplies a
                    // header. commitAllowingStateLoss lets the transaction run after the fragment
                    // state is saved, though the change may then be lost on restore.
                    fragment.providerRepository.customLayoutProvider?.customHeader?.let {
                        fragment.childFragmentManager
                            .beginTransaction()
                            .replace(R.id.headerContainer, it)
                            .commitAllowingStateLoss()
                    }
                }
            }
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the header spans the full width and
            // its height fits its content. The value is ignored.
            5 ->
                fragment.binding.headerContainer.layoutParams = ConstraintLayout.LayoutParams(-1, -2)
            6 -> {
                // The lambda parameter shadows the fragment property, so this.fragment is needed
                // to reach the host's child fragment manager.
                fragment.providerRepository.customLayoutProvider?.customFooter?.let { fragment ->
                    this.fragment.childFragmentManager
                        .beginTransaction()
                        .replace(R.id.footerContainer, fragment)
                        .commitAllowingStateLoss()
                }
            }
            /* MCommerce callbacks*/
            8 -> {
                // The emitted value is not read, and any emission starts m-commerce with the
                // current activity. requireActivity throws if the fragment is detached.
                fragment.viewModel.initMCommerce(fragment.requireActivity())
            }
            7 -> {
                // Only the success, error and cancelled outcomes are forwarded, and any other card
                // event is ignored.
                val event = value as BCUiCardViewEvent

                if (event is BCUICardViewEventOnMCommerceSuccess) {
                    fragment.viewModel.onMCommerceSuccess(fragment.requireActivity(), event.token, event.barcode)
                } else if (event is BCUICardViewEventOnMCommerceError) {
                    fragment.viewModel.onMCommerceError(fragment.requireActivity(), event.error)
                } else if (event is BCUICardViewEventOnMCommerceCancelled) {
                    fragment.viewModel.cancelMCommerce(fragment.requireActivity())
                }

            }
            9 -> {
                // The cast only checks the type. A null card id leaves the web view's card id
                // unchanged.
                value as String?
                value?.let { fragment.vasWebViewFragment.setCurrentCardId(it) }
            }
            // Fade the VAS web view out while a user confirmation is pending and back in afterwards
            10 -> {
                val event = value as BCUiCardViewEvent
                if (event is BCUICardViewEventOnUserConfirmationRequired)
                    // Alpha 0 hides the web view while confirmation is pending. Alpha 1 restores
                    // it once confirmation finishes.
                    fragment.fadeVasWebView(0.0f)
                else if (event is BCUICardViewEventOnUserConfirmationFinished) {
                    fragment.fadeVasWebView(1.0f)
                }
            }
            11 -> {
                val event = value as BCUiCardViewEvent
                // Any other card event is ignored.
                if (event is BCUICardViewEventOnVASMiniAppResult)
                    fragment.vasWebViewFragment.load(event.resultUrl)
            }

            // Show the no connectivity dialog on error, otherwise the VAS web view
            12 -> {

                val isError = value as Boolean
                // True puts a no-connectivity dialog that cannot be cancelled into
                // footerContainer, and false puts the VAS web view back. Either one replaces
                // whatever that container holds, including a custom footer placed there by kind 6.
                val fragToSwap: BCUiBaseFragment = if (isError) {
                    BCUiDialogFragment.createInstance(
                        BCUiDialogModel(
                            drawableResId = R.drawable.bcui_img_no_connection,
                            isCancelable = false,
                            title = fragment.requireContext().getString(R.string.bcui_error_noConnectivity_title),
                            message = fragment.requireContext().getString(R.string.bcui_error_noConnectivity_message),
                            events = emptyList(),
                        ),
                    )
                } else {
                    fragment.vasWebViewFragment
                }

                fragment.childFragmentManager
                    .beginTransaction()
                    .replace(R.id.footerContainer, fragToSwap).commitAllowingStateLoss()
            }

            else -> {
                // This branch handles every kind not matched above, including values above 12. A
                // PIN verified either by code or by biometrics calls onPinVerified.
                val event = value as BCUiPinViewEvent
                if (event is BCUiPinViewEventOnPinVerified || event is BCUiPinViewEventOnPinVerifiedWithBiometrics) {
                    fragment.onPinVerified()
                }
            }
        }
        // Returning Unit satisfies the (Any?) -> Any signature.
        return Unit
    }
}
