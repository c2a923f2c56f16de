/*
 * Decides which of five sections a card cell shows (barcode, card info, card overlay, payment
 * overlay or waiting) and builds the model that section renders. initialize subscribes to the
 * repository's model for one card id. Each emission goes through show, which ranks payment, card
 * state, overlay and barcode state into one State, sets the visibility relays and pushes the
 * matching sub-model. Overlay button callbacks post events through NotificationRepository or
 * reload cards. Payment overlay models are reused while their state object stays the same, and
 * disposed when replaced or cleared.
 */
package at.privatra.sdk.ui.features.card.cardcell

import android.app.Application

import androidx.lifecycle.ViewModel

import at.privatra.sdk.token.BCOverlay
import at.privatra.sdk.token.BCOverlayAction
import at.privatra.sdk.token.BCOverlayButton
import at.privatra.sdk.token.BCOverlayTarget
import at.privatra.sdk.token.BCOverlayType
import at.privatra.sdk.ui.R
import at.privatra.sdk.token.BCCardState
import at.privatra.sdk.ui.business.card.CardRepository
import at.privatra.sdk.ui.business.models.BarcodeStateError
import at.privatra.sdk.ui.business.models.BarcodeStateExpired
import at.privatra.sdk.ui.business.models.BarcodeStateLoaded
import at.privatra.sdk.ui.business.models.CardModel
import at.privatra.sdk.ui.business.models.PaymentMessageModel
import at.privatra.sdk.ui.business.models.PaymentModel
import at.privatra.sdk.ui.business.models.PaymentState
import at.privatra.sdk.ui.business.models.PaymentStateConfirm
import at.privatra.sdk.ui.business.models.PaymentStateMerchantTokenConfirm
import at.privatra.sdk.ui.business.models.PaymentStateError
import at.privatra.sdk.ui.business.models.PaymentStateMerchantTokenRevoked
import at.privatra.sdk.ui.business.models.PaymentStateMessage
import at.privatra.sdk.ui.business.models.PaymentStateSuccess
import at.privatra.sdk.ui.business.models.PaymentStateTokenBurned
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.features.card.BCUiCardViewEventOnCancelOnboarding
import at.privatra.sdk.ui.features.card.BCUiCardViewEventOnDeleteCard
import at.privatra.sdk.ui.features.card.BCUiCardViewEventOnOnboarding
import at.privatra.sdk.ui.features.card.BCUiCardViewEventOnReloadBarcode
import at.privatra.sdk.ui.features.card.cardinfo.CardInfoViewModel
import at.privatra.sdk.ui.features.card.cardoverlay.CardOverlayViewModel
import at.privatra.sdk.ui.features.card.paymentoverlay.PaymentOverlayViewModel
import at.privatra.sdk.ui.features.card.paymentoverlay.message.PaymentOverlayMessageViewModel
import at.privatra.sdk.ui.features.card.paymentoverlay.payment.PaymentOverlayConfirmMerchantTokenViewModel
import at.privatra.sdk.ui.features.card.paymentoverlay.payment.PaymentOverlayConfirmViewModel
import at.privatra.sdk.ui.features.card.paymentoverlay.payment.PaymentOverlayErrorViewModel
import at.privatra.sdk.ui.features.card.paymentoverlay.payment.PaymentOverlayMerchantTokenRevokedViewModel
import at.privatra.sdk.ui.features.card.paymentoverlay.payment.PaymentOverlaySuccessViewModel
import at.privatra.sdk.ui.features.card.paymentoverlay.payment.PaymentOverlayTokenBurnedViewModel
import at.privatra.sdk.ui.presentation.extensions.getCustomString
import at.privatra.sdk.ui.presentation.views.barcode.BarcodeViewModel
import at.privatra.sdk.ui.utils.rx.subscribeIO

import com.jakewharton.rxrelay2.BehaviorRelay
import io.reactivex.disposables.CompositeDisposable

internal class CardCellViewModel(
    val context: Application,
    val cardRepository: CardRepository,
    val notificationRepository: NotificationRepository
) :
    ViewModel() {

    /**
     * Callbacks built below read this when a button is pressed, not when they are built; before
     * initialize it is null and those callbacks post nothing.
     */
    var cardId: String? = null
        private set

    private val disposables: CompositeDisposable = CompositeDisposable()

    /**
     * Sub-model relays start empty, visibility relays start at false, so nothing is visible until
     * the first emission reaches show.
     */
    val barcodeViewModel = BehaviorRelay.create<BarcodeViewModel>()
    val barcodeViewVisibility = BehaviorRelay.createDefault(false)

    val cardInfoViewModel = BehaviorRelay.create<CardInfoViewModel>()
    val cardInfoViewVisibility = BehaviorRelay.createDefault(false)

    val cardOverlayViewModel = BehaviorRelay.create<CardOverlayViewModel>()
    val cardOverlayViewVisibility = BehaviorRelay.createDefault(false)

    val paymentOverlayViewModel = BehaviorRelay.create<PaymentOverlayViewModel>()
    val paymentOverlayViewVisibility = BehaviorRelay.createDefault(false)

    val waitingViewVisibility = BehaviorRelay.createDefault(false)

    /**
     * Set when the user hid the card's (warning) overlay, until the card changes.
     */
    private var overlayHidden = false
    /**
     * The overlay the user hid, compared by equality in show to decide whether a new emission
     * still carries the same overlay.
     */
    private var hiddenOverlay: BCOverlay? = null

    /**
     * The buttons of these models renew the barcode through the PIN, reload the cards, start
     * onboarding or ask to delete the card.
     */
    fun getBarcodeExpiredViewModel(): CardInfoViewModel {
        // The button posts the reload event object; no card id is attached.
        return CardInfoViewModel(
            context.getCustomString(R.string.bcui_cardcell_bluecodeexpired_message),
            context.getCustomString(R.string.bcui_cardcell_bluecodeexpired_button),
            { notificationRepository.post(BCUiCardViewEventOnReloadBarcode) }
        )
    }

    /**
     * show always passes true here, so only the first-card strings reach the screen from this
     * class.
     */
    fun getDefaultCardViewModel(isFirstCard: Boolean): CardInfoViewModel {
        val messageId = if (isFirstCard) R.string.bcui_cardcell_default_firstcard_message
        else R.string.bcui_cardcell_default_additionalcard_message
        return CardInfoViewModel(
            context.getCustomString(messageId),
            context.getCustomString(
                if (isFirstCard) R.string.bcui_cardcell_default_firstcard_button
                else R.string.bcui_cardcell_default_additionalcard_button
            ),
            { notificationRepository.post(BCUiCardViewEventOnOnboarding()) }
        )
    }

    /**
     * The overlay is a blocker with only a second button, whose CUSTOM action runs the trailing
     * callback and reloads all cards; the null second argument means no hide callback, unlike the
     * OVERLAY case in show.
     */
    fun getErrorViewModel(): CardOverlayViewModel {
        val overlay = BCOverlay(
            context.getCustomString(R.string.bcui_cardcell_noBarcodes_title),
            context.getCustomString(R.string.bcui_cardcell_noBarcodes_message),
            null,
            0,
            BCOverlayType.BLOCKER,
            null,
            BCOverlayButton(
                context.getCustomString(R.string.bcui_cardcell_noBarcodes_button),
                BCOverlayAction.CUSTOM,
                null,
                null
            )
        )
        return CardOverlayViewModel(overlay, null) { cardRepository.reloadCards() }
    }

    /**
     * Continue opens the onboarding URL in the internal browser through the ONBOARD action;
     * cancel, a CUSTOM action, posts a cancel event for the current card id.
     */
    fun getOnboardingCardViewModel(onboardingUrl: String): CardOverlayViewModel {
        val overlay = BCOverlay(
            context.getString(R.string.bcui_cardcell_onboarding_title),
            context.getCustomString(R.string.bcui_cardcell_onboarding_message),
            null,
            0,
            BCOverlayType.WARNING,
            BCOverlayButton(
                context.getString(R.string.bcui_button_continue),
                BCOverlayAction.ONBOARD,
                onboardingUrl,
                BCOverlayTarget.INTERNAL_BROWSER
            ),
            BCOverlayButton(
                context.getString(R.string.bcui_button_cancel),
                BCOverlayAction.CUSTOM,
                null,
                null
            )
        )
        return CardOverlayViewModel(overlay, null) { cardId?.let { notificationRepository.post(BCUiCardViewEventOnCancelOnboarding(it)) } }
    }

    /**
     * The details button opens the portal URL; the CUSTOM delete button posts a delete event
     * carrying the title, message and button texts for the confirmation.
     */
    fun getSuspendedCardViewModel(detailsUrl: String): CardOverlayViewModel {
        val overlay = BCOverlay(
            context.getString(R.string.bcui_cardcell_suspended_title),
            context.getString(R.string.bcui_cardcell_suspended_message),
            null,
            0,
            BCOverlayType.WARNING,
            BCOverlayButton(
                context.getString(R.string.bcui_cardcell_suspended_button_details),
                BCOverlayAction.OPEN_URL,
                detailsUrl,
                BCOverlayTarget.INTERNAL_BROWSER
            ),
            BCOverlayButton(
                context.getString(R.string.bcui_cardcell_suspended_button_delete),
                BCOverlayAction.CUSTOM,
                null,
                null
            )
        )
        return CardOverlayViewModel(overlay, null) {
            cardId?.let {
                notificationRepository.post(BCUiCardViewEventOnDeleteCard(
                    it,
                    context.getString(R.string.bcui_account_delete_title),
                    context.getString(R.string.bcui_account_delete_message),
                    context.getString(R.string.bcui_account_delete_button)
                ))
            }
        }
    }

    /**
     * Calling this again with another id switches the cell: the id changes first, so existing
     * callbacks post for the new card.
     */
    fun initialize(cardId: String) {
        this.cardId = cardId

        val cardModel = cardRepository.getCardModel(cardId)
        // Each call replaces the previous subscription. The last one is released in onCleared.
        disposables.clear()
        // show runs for every model the repository stream emits, including null, which leads to
        // the DEFAULT state.
        disposables.add(cardModel.subscribeIO { show(it) })
    }

    /**
     * Shows the section that fits the card's state: the visibility flags first, then the matching
     * sub-model. A payment covers everything; a card without barcode yet shows the waiting view.
     */
    private fun show(model: CardModel?) {
        val card = model?.card
        val payment = model?.paymentState?.let { toPaymentOverlayViewModel(it) }
        // A hidden overlay stays hidden only while emissions carry an equal overlay. Example: hide
        // A, then A comes again and stays hidden; B or no overlay arrives, the flag resets and B
        // is shown.
        if (overlayHidden && card?.overlay != hiddenOverlay) overlayHidden = false
        val overlay = card?.overlay?.takeIf { !overlayHidden }
        // The first matching branch wins. Example: a SUSPENDED card with an overlay and a loaded
        // barcode gives SUSPENDED; an ACTIVE card with an overlay gives OVERLAY even if its
        // barcode is loaded.
        val state = when {
            payment != null -> State.PAYMENT
            card == null -> State.DEFAULT
            card.state == BCCardState.ONBOARDING || card.state == BCCardState.NOT_STARTED -> State.ONBOARDING
            card.state == BCCardState.SUSPENDED -> State.SUSPENDED
            overlay != null -> State.OVERLAY
            model.barcodeState is BarcodeStateLoaded -> State.ACTIVE_BARCODE
            model.barcodeState == BarcodeStateExpired -> State.BARCODE_EXPIRED
            model.barcodeState == BarcodeStateError -> State.ERROR
            else -> State.WAITING
        }
        // Checked state by state, each State sets exactly one of these five flags to true, so
        // exactly one section is visible after every emission.
        barcodeViewVisibility.accept(state == State.ACTIVE_BARCODE)
        cardInfoViewVisibility.accept(state == State.DEFAULT || state == State.BARCODE_EXPIRED)
        cardOverlayViewVisibility.accept(
            state == State.OVERLAY || state == State.ONBOARDING || state == State.SUSPENDED || state == State.ERROR
        )
        paymentOverlayViewVisibility.accept(state == State.PAYMENT)
        waitingViewVisibility.accept(state == State.WAITING)

        // WAITING pushes no model; the sub-model relays keep their last values while their
        // sections are hidden.
        when (state) {
            State.DEFAULT -> cardInfoViewModel.accept(getDefaultCardViewModel(true))
            State.ONBOARDING -> cardOverlayViewModel.accept(
                getOnboardingCardViewModel(card?.onboardingPortalUrl ?: card?.portalUrl.orEmpty())
            )
            State.ACTIVE_BARCODE -> {
                // This cast cannot fail, because ACTIVE_BARCODE is chosen only when barcodeState
                // is BarcodeStateLoaded.
                val barcode = (model?.barcodeState as BarcodeStateLoaded).barcode
                barcodeViewModel.accept(
                    BarcodeViewModel(barcode.barcode, barcode.shortCode, card?.barcodeColor, card?.showPrivatraLogo ?: true)
                )
            }
            State.SUSPENDED -> cardOverlayViewModel.accept(getSuspendedCardViewModel(card?.portalUrl.orEmpty()))
            State.BARCODE_EXPIRED -> cardInfoViewModel.accept(getBarcodeExpiredViewModel())
            // Hiding the overlay shows the card behind it.
            State.OVERLAY -> cardOverlayViewModel.accept(CardOverlayViewModel(overlay!!, {
                overlayHidden = true
                hiddenOverlay = overlay
                show(model)
            }))
            // PAYMENT is chosen only when payment is non-null.
            State.PAYMENT -> paymentOverlayViewModel.accept(payment!!)
            State.ERROR -> cardOverlayViewModel.accept(getErrorViewModel())
            State.WAITING -> Unit
        }
    }

    /**
     * The last payment state and the model built for it, matched by identity so that an equal but
     * new state object builds a fresh model.
     */
    private var shownPayment: Pair<PaymentState, PaymentOverlayViewModel>? = null

    /**
     * The overlay page of a payment state, the same one while the state stays (its timers run
     * once).
     */
    private fun toPaymentOverlayViewModel(state: PaymentState): PaymentOverlayViewModel? {
        // Re-emitting the same state object returns the existing model, so its timers are not
        // started again.
        shownPayment?.takeIf { it.first === state }?.let { return it.second }
        // Message states carry a PaymentMessageModel and are matched before the null check. Every
        // other state needs a PaymentModel, and an unmatched state returns null without touching
        // shownPayment.
        val payment = state.paymentOverlayModel as? PaymentModel
        val viewModel = when {
            state is PaymentStateMessage -> PaymentOverlayMessageViewModel(state.paymentOverlayModel as PaymentMessageModel)
            payment == null -> null
            state is PaymentStateConfirm -> PaymentOverlayConfirmViewModel(context, payment)
            state is PaymentStateMerchantTokenConfirm -> PaymentOverlayConfirmMerchantTokenViewModel(context, payment)
            state is PaymentStateSuccess -> PaymentOverlaySuccessViewModel(context, payment)
            state is PaymentStateError -> PaymentOverlayErrorViewModel(context, payment)
            state is PaymentStateMerchantTokenRevoked -> PaymentOverlayMerchantTokenRevokedViewModel(context, payment)
            state is PaymentStateTokenBurned -> PaymentOverlayTokenBurnedViewModel(context, payment)
            else -> null
        } ?: return null
        // The replaced model is disposed before the new one is stored, so only one payment model
        // is live at a time.
        shownPayment?.second?.dispose()
        shownPayment = state to viewModel
        return viewModel
    }

    /**
     * Priority comes from the order of branches in show, not from the order of these constants.
     */
    private enum class State { DEFAULT, ONBOARDING, ACTIVE_BARCODE, SUSPENDED, BARCODE_EXPIRED, OVERLAY, PAYMENT, ERROR, WAITING }

    override fun onCleared() {
        // Releases the live payment model and the card subscription from initialize.
        shownPayment?.second?.dispose()
        disposables.dispose()
        super.onCleared()
    }

}
