/*
 * Runs one of several card repository operations, chosen by an integer selector fixed at
 * construction, with the untyped argument it is invoked with. One class can thus serve as many
 * different callbacks: token manager requests, card list refreshes, and reactions to payment, PIN
 * and card view events. Each branch casts the argument to the type that branch expects, so the
 * selector and the argument must match. Whatever a branch produces is discarded.
 */
package app.card.continuation

import at.privatra.sdk.ui.business.card.CardRepositoryImpl
import at.privatra.sdk.ui.business.models.BarcodeStateExpired
import at.privatra.sdk.ui.business.models.CardModel
import at.privatra.sdk.ui.business.models.PaymentModel
import at.privatra.sdk.ui.business.models.PaymentStateConfirm
import at.privatra.sdk.ui.business.models.PaymentStateError
import at.privatra.sdk.ui.business.models.PaymentStateSuccess
import at.privatra.sdk.ui.business.models.WalletStateLocked
import at.privatra.sdk.ui.business.models.toPaymentModel
import at.privatra.sdk.ui.business.models.withError
import at.privatra.sdk.ui.features.prisano.BCUiPrisanoViewEvent
import at.privatra.sdk.ui.features.prisano.BCUiPrisanoViewEventOnError
import at.privatra.sdk.ui.features.prisano.BCUiPrisanoViewEventOnRequestPayment
import at.privatra.sdk.ui.features.prisano.BCUiPrisanoViewEventOnSuccess
import at.privatra.sdk.ui.features.card.BCUiCardViewEvent
import at.privatra.sdk.ui.features.card.BCUiCardViewEventOnCardChanged
import at.privatra.sdk.ui.features.card.BCUiCardViewEventOnWarningClicked
import at.privatra.sdk.ui.features.pin.BCUiPinViewEvent
import at.privatra.sdk.ui.features.pin.BCUiPinViewEventOnPinCreated
import at.privatra.sdk.ui.features.pin.BCUiPinViewEventOnPinVerified
import at.privatra.sdk.ui.features.pin.BCUiPinViewEventOnPinVerifiedWithBiometrics
import at.privatra.sdk.ui.utils.rx.Nullable
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * The selector alone decides the branch. An argument of the wrong type for that branch fails only
 * when invoke runs.
 */
class CardRepositoryEventHandler(private val repository: CardRepositoryImpl, private val selector: Int) : (Any?) -> Any {
    override operator fun invoke(argument: Any?): Any {
        when (selector) {
            // Selectors 0 to 2 forward the argument unchanged to the token manager, cast by
            // uncheckedCast to whatever parameter type the called method declares.
            0 -> repository.tokenManager.requestCardMenus(argument.uncheckedCast())
            1 -> repository.tokenManager.getNewCardUrl(argument.uncheckedCast())
            2 -> repository.tokenManager.getBottomSheetWebViewUrl(argument.uncheckedCast())
            // Each card's expiry state is refreshed before it is checked. Each card whose barcode
            // is then expired pushes one locked state, so two expired cards emit two locked
            // states.
            3 -> {
                (argument as Collection<CardModel>).forEach {
                    it.updateExpiryState()
                    if (it.barcodeState == BarcodeStateExpired) repository.walletStateSubject.accept(WalletStateLocked())
                }
                // Runs once, after the loop, so the published models carry every refreshed state.
                // It also runs for an empty collection.
                repository.updateCardModels()
            }
            // Each handled event needs a selected card: with no current card id the branch throws
            // before any state changes. Other event types are ignored.
            4 -> (argument as BCUiPrisanoViewEvent).let { event ->
                if (event is BCUiPrisanoViewEventOnRequestPayment) {
                    val cardId = repository.currentCardId ?: throw Exception("No card selected!")
                    val paymentModel = event.paymentData.toPaymentModel()
                    repository.applyPaymentState(cardId, PaymentStateConfirm(paymentModel, Long.MIN_VALUE))
                } else if (event == BCUiPrisanoViewEventOnSuccess) {
                    val cardId = repository.currentCardId ?: throw Exception("No card selected!")
                    // Success reuses the payment model already stored for the card. If there is
                    // none, no state is applied and no notification is sent.
                    val paymentModel = repository.getPaymentModel(cardId)
                    paymentModel?.also {
                        repository.applyPaymentState(cardId, PaymentStateSuccess(paymentModel))
                        repository.sendNotificationOnPaymentSuccess(paymentModel)
                        repository.sendNotificationOnPaymentSuccess()
                    }
                } else if (event is BCUiPrisanoViewEventOnError) {
                    val cardId = repository.currentCardId ?: throw Exception("No card selected!")
                    // The error state is built from the event's error and payment data, then the
                    // failure notification is sent.
                    repository.applyPaymentState(cardId, PaymentStateError(PaymentModel.withError(event.error, event.paymentData)))
                    repository.sendNotificationOnPaymentFailed()
                }
            }
            // The argument must be a Nullable; its value is cast to the element type the subject
            // accepts.
            5 -> repository.currentCardHeaderSubject.accept((argument as Nullable<*>).uncheckedCast())
            // This only sets the flag; no sync starts here.
            6 -> repository.firstSyncPending.set(true)
            // The sync runs in a GlobalScope coroutine, so invoke returns before it finishes. It
            // is skipped while the token manager is locked.
            7 -> GlobalScope.launch { if (repository.tokenManager.isUnlocked) repository.syncCards() }
            // Verifying the PIN, by either method, emits on ioSubject and resets the card models.
            // Creating a PIN only emits. Other PIN events do nothing.
            8 -> (argument as BCUiPinViewEvent).let { event ->
                if (event is BCUiPinViewEventOnPinVerified || event is BCUiPinViewEventOnPinVerifiedWithBiometrics) {
                    repository.ioSubject.accept(Unit)
                    repository.resetCardModels()
                } else if (event is BCUiPinViewEventOnPinCreated) repository.ioSubject.accept(Unit)
            }
            9 -> {
                // Any other type throws ClassCastException here. After the cast, the when below
                // can match the subtypes.
                argument as BCUiCardViewEvent
                when (argument) {
                    is BCUiCardViewEventOnCardChanged -> repository.selectCard(argument.cardId)
                    is BCUiCardViewEventOnWarningClicked -> repository.currentCardId?.let {
                        ((repository.cardModelsSubject.a.get() as Map<*, *>?)?.get(it) as CardModel?)?.toggleOverlay(argument.forceHide)
                        // Runs whenever a card is selected, even if the cached map or that card's
                        // model was missing and the overlay toggle was skipped.
                        repository.updateCardModels()
                    }
                }
            }
            else -> ee.j.n(repository.tokenManager.getCards(argument.uncheckedCast()))
        }
        // The caller always gets Unit, including when the selector is above 9 or negative and
        // falls to the getCards branch.
        return Unit
    }
}

// Cast whose target type is taken from the call site.
@Suppress("UNCHECKED_CAST")
internal fun <T> Any?.uncheckedCast(): T = this as T
