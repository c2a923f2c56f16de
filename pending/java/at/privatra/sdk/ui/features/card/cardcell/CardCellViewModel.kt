package at.privatra.sdk.ui.features.card.cardcell

import app.prisano.SwitchLambda

import android.app.Application

import androidx.lifecycle.ViewModel

import at.privatra.sdk.token.BCOverlay
import at.privatra.sdk.token.BCOverlayAction
import at.privatra.sdk.token.BCOverlayButton
import at.privatra.sdk.token.BCOverlayTarget
import at.privatra.sdk.token.BCOverlayType
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.card.CardRepository
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.features.card.cardinfo.CardInfoViewModel
import at.privatra.sdk.ui.features.card.cardoverlay.CardOverlayViewModel
import at.privatra.sdk.ui.presentation.extensions.getCustomString
import at.privatra.sdk.ui.utils.rx.subscribeIO

import k0.CardCellClickAction

import nd.CompositeDisposable

import yb.ValueSubject

/**
 * Each visibility subject starts as false, so every section stays hidden until initialize loads a
 * card model.
 */
internal class CardCellViewModel(
    val context: Application,
    val cardRepository: CardRepository,
    val notificationRepository: NotificationRepository
) :
    ViewModel() {

    /**
     * This stays null until initialize runs and can only be set from inside this class.
     */
    var cardId: String? = null
        private set

    private val disposables: CompositeDisposable = CompositeDisposable()

    /**
     * The barcode and payment overlay subjects accept null, but the card info and card overlay
     * subjects do not.
     */
    val barcodeViewModel = ValueSubject<BCUiBarcodeModel?>()
    val barcodeViewVisibility = ValueSubject.createDefault(false)

    val cardInfoViewModel = ValueSubject<CardInfoViewModel>()
    val cardInfoViewVisibility = ValueSubject.createDefault(false)

    val cardOverlayViewModel = ValueSubject<CardOverlayViewModel>()
    val cardOverlayViewVisibility = ValueSubject.createDefault(false)

    val paymentOverlayViewModel = ValueSubject<BCUiPaymentOverlayModel?>()
    val paymentOverlayViewVisibility = ValueSubject.createDefault(false)

    val waitingViewVisibility = ValueSubject.createDefault(false)

    /**
     * Each factory passes this view model and its own index, 0 to 4, to CardCellClickAction.
     */
    fun getBarcodeExpiredViewModel(): CardInfoViewModel {
        return CardInfoViewModel(
            context.getCustomString(R.string.bcui_cardcell_bluecodeexpired_message),
            context.getCustomString(R.string.bcui_cardcell_bluecodeexpired_button),
            CardCellClickAction(this, 0)
        )
    }

    fun getDefaultCardViewModel(isFirstCard: Boolean): CardInfoViewModel {
        val messageId = if (isFirstCard) R.string.bcui_cardcell_default_firstcard_message
        else R.string.bcui_cardcell_default_additionalcard_message
        return CardInfoViewModel(
            context.getCustomString(messageId),
            context.getCustomString(
                if (isFirstCard) R.string.bcui_cardcell_default_firstcard_button
                else R.string.bcui_cardcell_default_additionalcard_button
            ),
            CardCellClickAction(this, 2)
        )
    }

    /**
     * This is a BLOCKER overlay with no URL button in the sixth slot. Its only button is the
     * CUSTOM one.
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
        // The second argument is null in every factory in this class.
        return CardOverlayViewModel(overlay, null, CardCellClickAction(this, 1))
    }

    /**
     * The title and button labels use getString, but the message uses getCustomString.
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
        return CardOverlayViewModel(overlay, null, CardCellClickAction(this, 3))
    }

    /**
     * Every text in the suspended overlay comes from getString. OPEN_URL opens detailsUrl in the
     * internal browser.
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
        return CardOverlayViewModel(overlay, null, CardCellClickAction(this, 4))
    }

    fun initialize(cardId: String) {
        // The id is set before subscribing, so any emission that is handled already sees the
        // current cardId.
        this.cardId = cardId

        val cardModel = cardRepository.getCardModel(cardId)
        // Each call adds a further subscription. All of them are released together in onCleared.
        disposables.add(cardModel.subscribeIO(SwitchLambda(this, 17)))
    }

    override fun onCleared() {
        disposables.dispose()
        super.onCleared()
    }

}
