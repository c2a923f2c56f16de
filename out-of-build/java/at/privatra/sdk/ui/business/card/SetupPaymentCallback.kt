/*
 * Receives payment callbacks from the token manager and turns each into a payment state that the
 * repository applies to a card, in most cases followed by a success or failure notification. The
 * states are keyed by the card id the callback supplies, or else by an id taken from the
 * merchant-token message or found among the loaded cards. When the settings hold m-commerce or
 * mini-app data, success and failure also post an m-commerce event or pass the matching mini-app
 * result. Both confirmation requests attach a PaymentApprovalAction bound to the repository and
 * the card id.
 */
package at.privatra.sdk.ui.business.card

import at.privatra.sdk.token.BCLog
import at.privatra.sdk.token.BCMerchantTokenMessage
import at.privatra.sdk.token.BCMerchantTokenState
import at.privatra.sdk.token.BCNotificationType
import at.privatra.sdk.token.BCTokenManager
import at.privatra.sdk.token.BCTransactionType
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.models.BCUiGenericError
import at.privatra.sdk.ui.business.models.BarcodeStateLoaded
import at.privatra.sdk.ui.business.models.PaymentMessageModel
import at.privatra.sdk.ui.business.models.PaymentStateConfirm
import at.privatra.sdk.ui.business.models.PaymentStateError
import at.privatra.sdk.ui.business.models.PaymentStateMerchantTokenConfirm
import at.privatra.sdk.ui.business.models.PaymentStateMerchantTokenRevoked
import at.privatra.sdk.ui.business.models.PaymentStateMessage
import at.privatra.sdk.ui.business.models.PaymentStateSuccess
import at.privatra.sdk.ui.business.models.PaymentStateTokenBurned
import at.privatra.sdk.ui.features.card.BCUICardViewEventOnMCommerceError
import at.privatra.sdk.ui.features.card.BCUICardViewEventOnMCommerceSuccess
import at.privatra.sdk.ui.features.card.BCUICardViewEventOnTokenBurned
import app.card.continuation.PaymentApprovalAction

internal class SetupPaymentCallback(private val repository: CardRepositoryImpl) : BCTokenManager.BCTokenPaymentCallback {

    override fun onMerchantTokenUpdate(merchantTokenMessage: BCMerchantTokenMessage) {
        // A message without a card id is dropped, because every branch below applies its state to
        // a card.
        val cardId = merchantTokenMessage.cardId ?: return

        when (merchantTokenMessage.state) {
            BCMerchantTokenState.USER_CONFIRMED -> {
                // The model gets the fixed status Int.MIN_VALUE and null header and description.
                // The message's footer goes in the merchant slot and its header in the fifth
                // parameter, and a missing text becomes an empty string. The success is shown full
                // screen.
                repository.applyPaymentState(
                    cardId,
                    PaymentStateSuccess(
                        repository.createPaymentModel(
                            Int.MIN_VALUE,
                            null,
                            null,
                            merchantTokenMessage.footerMessage ?: "",
                            merchantTokenMessage.headerMessage ?: ""
                        ),
                        showFullScreen = true
                    )
                )
                repository.sendNotificationOnPaymentSuccess()
            }
            // Builds the model the same way as the confirmed case, but applies it as a full-screen
            // error and then sends the failure notification.
            BCMerchantTokenState.USER_DECLINED -> {
                repository.applyPaymentState(
                    cardId,
                    PaymentStateError(
                        repository.createPaymentModel(
                            Int.MIN_VALUE,
                            null,
                            null,
                            merchantTokenMessage.footerMessage ?: "",
                            merchantTokenMessage.headerMessage ?: ""
                        ),
                        showFullScreen = true
                    )
                )
                repository.sendNotificationOnPaymentFailed()
            }
            // Builds the same model again, wraps it in the revoked-token state without the
            // full-screen flag, and reports it as a payment failure.
            BCMerchantTokenState.REVOKED -> {
                repository.applyPaymentState(
                    cardId,
                    PaymentStateMerchantTokenRevoked(
                        repository.createPaymentModel(
                            Int.MIN_VALUE,
                            null,
                            null,
                            merchantTokenMessage.footerMessage ?: "",
                            merchantTokenMessage.headerMessage ?: ""
                        )
                    )
                )
                repository.sendNotificationOnPaymentFailed()
            }
            // ACTIVE shares this branch with null. Both show the raw header and footer as a
            // message and send the merchant-token-updated notification rather than a payment
            // result.
            BCMerchantTokenState.ACTIVE, null -> {
                // If the state is null we use the header and footer attributes from the message directly
                repository.applyPaymentState(
                    cardId,
                    PaymentStateMessage(
                        PaymentMessageModel(
                            headerMessage = merchantTokenMessage.headerMessage ?: "",
                            footerMessage = merchantTokenMessage.footerMessage ?: "",
                            isMerchantTokenRevoked = merchantTokenMessage.state == BCMerchantTokenState.REVOKED
                        )
                    )
                )
                repository.sendNotificationOnMerchantTokenUpdated()
            }
        }
    }

    /**
     * Builds an error state from the callback's status, header, description and merchant, applies
     * it to the card, and then notifies the failure.
     */
    override fun onPaymentDidFail(
        cardId: String,
        status: Int,
        header: String?,
        description: String?,
        merchant: String
    ) {
        repository.applyPaymentState(
            cardId,
            PaymentStateError(
                repository.createPaymentModel(
                    status,
                    header,
                    description,
                    merchant
                )
            )
        )
        repository.sendNotificationOnPaymentFailed()

        // If m-commerce data is set, this posts an m-commerce error with the localized
        // payment-overlay error text; the data's contents are not read.
        repository.settingsRepository.mCommerceData?.let {
            repository.notificationRepository.post(
                BCUICardViewEventOnMCommerceError(
                    BCUiGenericError(repository.context.getString(R.string.bcui_paymentoverlay_error))
                )
            )
        }
        // This check is independent of the m-commerce one, so a single failure can trigger both
        // reactions. A configured mini app receives its xError value.
        repository.settingsRepository.miniAppData?.let {
            repository.handleMiniAppResult(it.xError)
        }
    }

    override fun onPaymentDidSucceed(
        cardId: String,
        status: Int,
        header: String?,
        description: String?,
        merchant: String
    ) {
        // The model is kept in a local because it is both applied to the card and passed to the
        // success notification.
        val paymentModel = repository.createPaymentModel(
            status,
            header,
            description,
            merchant
        )
        val state = PaymentStateSuccess(paymentModel)
        repository.applyPaymentState(cardId, state)

        // Both sendNotificationOnPaymentSuccess overloads run: the first with the model, the
        // second without it.
        repository.sendNotificationOnPaymentSuccess(paymentModel)
        repository.sendNotificationOnPaymentSuccess()

        // The success event carries only the current barcode as longCode. It is skipped when
        // either the m-commerce data or the current barcode is null.
        repository.settingsRepository.mCommerceData?.let {
            repository.currentBarcode?.let {
                repository.notificationRepository.post(
                    BCUICardViewEventOnMCommerceSuccess(longCode = it)
                )
            }
        }

        // A configured mini app receives its xSuccess value, which mirrors xError in the failure
        // path.
        repository.settingsRepository.miniAppData?.let {
            repository.handleMiniAppResult(it.xSuccess)
        }
    }

    override fun onReceiveNotification(cardId: String, messageId: Long, title: String?, text: String?, messageType: BCNotificationType?) {
        TODO("Backend notification -> Not yet implemented")
    }

    /**
     * Asks the user to confirm a merchant token. Description and amount fill the second and third
     * parameters of createPaymentModel, and the state carries the timeout and message. The
     * approval action is built with 1, while payment confirmation uses 2.
     */
    override fun onRequestMerchantTokenConfirmation(
        cardId: String,
        timeout: Long,
        message: String,
        status: Int,
        description: String?,
        amount: String?,
        merchant: String
    ) {
        repository.applyPaymentState(
            cardId,
            PaymentStateMerchantTokenConfirm(
                repository.createPaymentModel(
                    status,
                    description,
                    amount,
                    merchant,
                    approvalAction = PaymentApprovalAction(repository, cardId, 1)
                ),
                timeout,
                message
            )
        )
    }

    /**
     * Uses the same model layout as the merchant-token request, wrapped in a confirm state that
     * holds the timeout but no message.
     */
    override fun onRequestPaymentConfirmation(
        cardId: String,
        timeout: Long,
        isInteractive: Boolean,
        status: Int,
        description: String?,
        amount: String?,
        merchant: String,
        allowsCashback: Boolean,
        cashbackAmounts: IntArray?,
        type: BCTransactionType?
    ) {
        repository.applyPaymentState(
            cardId,
            PaymentStateConfirm(
                repository.createPaymentModel(
                    status,
                    description,
                    amount,
                    merchant,
                    approvalAction = PaymentApprovalAction(repository, cardId, 2)
                ),
                timeout
            )
        )
    }

    override fun onTokenBurned(token: String, isUnrecoverable: Boolean) {
        BCLog.d("CardRepositoryImpl", "Token burned $token -> $isUnrecoverable")
        // Looks for the card whose loaded barcode has an online long code equal to the burned
        // token; a card in any other barcode state never matches. If no card matches, or the
        // subject holds no map, the method returns without posting or applying anything.
        val cardId = repository.cardModelsSubject.value?.values?.let { ee.j.q(it) }?.firstOrNull {
            when (val state = it.barcodeState) {
                is BarcodeStateLoaded -> state.barcode.onlineLongCode == token
                else -> false
            }
        }?.card?.id ?: return

        // Posts the token-burned view event first, then switches the card to the burned state.
        // That state's header is the localized token-burned text and its merchant is empty.
        repository.notificationRepository.post(
            BCUICardViewEventOnTokenBurned
        )
        repository.applyPaymentState(
            cardId,
            PaymentStateTokenBurned(
                repository.createPaymentModel(
                    Int.MIN_VALUE,
                    null,
                    null,
                    "",
                    repository.context.getString(R.string.bcui_paymentoverlay_tokenBurnedHeader)
                )
            )
        )
    }
}
