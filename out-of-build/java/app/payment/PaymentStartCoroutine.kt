/*
 * Starts the payment flow for a commerce request. With auto-start onboarding enabled, it waits for
 * the payable accounts and opens the account chooser. Otherwise it checks the stored cards and
 * raises one of two error dialogs. Those dialogs' actions either end the flow with the given data
 * and activity or open the onboarding view, so the flow goes on only through these callbacks.
 */
package app.payment

import android.app.Activity
import at.privatra.sdk.token.BCLog
import at.privatra.sdk.token.BCTokenManager
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.models.BCUiDialogModel
import at.privatra.sdk.ui.business.models.BCUiDialogModel.ActionModel
import at.privatra.sdk.ui.business.models.MCommerceData
import at.privatra.sdk.ui.features.payment.BCUiPaymentViewModel
import at.privatra.sdk.ui.presentation.extensions.getCancelButton
import at.privatra.sdk.ui.presentation.extensions.getCustomString
import at.privatra.sdk.ui.presentation.viewservices.message.DialogRequest

/**
 * mCommerceData and mPrisanoActivity are used only by the dialog actions that call endFlow; the
 * subscribing branch ignores them.
 */
internal suspend fun BCUiPaymentViewModel.paymentStartCoroutine(mCommerceData: MCommerceData, mPrisanoActivity: Activity) {
    // The function returns right after subscribing; the chooser opens later, when payableAccounts
    // emits.
    if(cardRepository.shouldAutoStartOnboarding()) {
        BCLog.d("MCOMMERCE", "Payableaccounts subscribe")
        // The first emission of payableAccounts opens the chooser; the subscription ends with it
        // or with the view model.
        cardRepository.payableAccounts
            .take(1)
            .subscribe { payableAccounts ->
                showAccountChooser(payableAccounts)
            }.let(disposables::add)
    } else {
        // Without any card offer the onboarding, otherwise report that no card can pay
        val cards = BCTokenManager.Instance.get().getCards(null)
        // No stored cards: the dialog offers cancel, which ends the flow, and a primary button
        // that starts onboarding.
        if(cards.isEmpty()) {
            messageSource.raise(
                DialogRequest(
                    BCUiDialogModel(
                        R.drawable.bcui_ic_error,
                        R.color.privatra_blue,
                        title = getCustomString(
                            context,
                            R.string.bcui_urlScheme_noCards_title
                        ),
                        message = getCustomString(
                            context,
                            R.string.bcui_urlScheme_noCards_message
                        ),
                        actions = listOf(
                            getCancelButton(
                                context,
                                deferredAction = { endFlow(mCommerceData, mPrisanoActivity) }),
                            ActionModel(
                                context.getString(R.string.bcui_urlScheme_button_startOnboarding_title),
                                ActionModel.Type.PRIMARY
                            ).apply {
                                // This action calls openOnboardingView only; endFlow is not called
                                // here.
                                action = {
                                    openOnboardingView(context.getString(R.string.bcui_onboarding_title_cards))
                                }
                            }
                        )
                    )
                )
            )
        } else {
            // Cards exist but none can pay, so a single primary close button is offered.
            messageSource.raise(
                DialogRequest(
                    BCUiDialogModel(
                        R.drawable.bcui_ic_error,
                        R.color.privatra_blue,
                        title = getCustomString(
                            context,
                            R.string.bcui_error_urlScheme_noPayableCards_title
                        ),
                        message = getCustomString(
                            context,
                            R.string.bcui_error_urlScheme_noPayableCards_message
                        ),
                        actions = listOf(
                            ActionModel(
                                context.getString(R.string.bcui_button_close),
                                ActionModel.Type.PRIMARY
                            ).apply {
                                // Closing ends the flow with the same commerce data and activity
                                // passed into this function, as the cancel button above does.
                                action = { endFlow(mCommerceData, mPrisanoActivity) }
                            }
                        )
                    ))
            )
        }
    }
}
