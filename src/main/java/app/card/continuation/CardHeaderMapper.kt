/*
 * Builds and updates the card header shown for the selected card, as an RxJava BiFunction whose
 * behaviour is fixed by the constructor's mode. Mode 0 combines a card id with the map of card
 * models and decides each header button's state from the card, the payment and barcode state, and
 * the token manager's settings. Any other mode takes a wallet state and a header that is already
 * built, and turns enabled buttons into disabled ones while the wallet is locked. Both paths wrap
 * the result in Nullable, so a missing card or header is passed on as a wrapped null.
 */
package app.card.continuation

import at.privatra.sdk.token.BCCardState
import at.privatra.sdk.token.BCOverlayType
import at.privatra.sdk.ui.business.card.CardRepositoryImpl
import at.privatra.sdk.ui.business.models.BarcodeStateError
import at.privatra.sdk.ui.business.models.BarcodeStateExpired
import at.privatra.sdk.ui.business.models.CardHeaderModel
import at.privatra.sdk.ui.business.models.CardModel
import at.privatra.sdk.ui.business.models.WalletState
import at.privatra.sdk.ui.business.models.WalletStateLocked
import at.privatra.sdk.ui.business.models.WalletStateUnlocked
import at.privatra.sdk.ui.utils.rx.Nullable
import io.reactivex.functions.BiFunction

/**
 * Mode 0 builds the card header from the selected card id and the card models;
 * any other mode adapts an existing header to the wallet lock state.
 */
internal class CardHeaderMapper(
    private val cardRepository: CardRepositoryImpl,
    private val mode: Int
) : BiFunction<Any, Any, Any> {

    @Suppress("UNCHECKED_CAST")
    override fun apply(first: Any, second: Any): Any {
        return when(mode) {
            // The arguments are cast unchecked, so passing types that do not match the mode throws
            // ClassCastException here.
            0 -> createCardHeader(first as String, second as Map<String, CardModel>)
            else -> updateHeader(first as WalletState, second as Nullable<CardHeaderModel?>)
        }
    }

    /**
     * If the map has no entry for cardId, the wrapped value is null and no header is built.
     */
    private fun createCardHeader(cardId: String, cardModels: Map<String, CardModel>) : Nullable<CardHeaderModel?> =
        Nullable(run {
            cardModels[cardId]?.let { cardModel: CardModel ->
                CardHeaderModel(
                    cardName = cardModel.card?.displayName,
                    showWarningButton = cardModel.card?.overlay?.type.let { type ->
                        when (type) {
                            // A null card or overlay gives a null type, which falls to HIDDEN just
                            // like any other non-warning type.
                            BCOverlayType.WARNING -> CardHeaderModel.IconState.ENABLED
                            else -> CardHeaderModel.IconState.HIDDEN
                        }
                    },
                    showScanButton = when (cardRepository.tokenManager.uiSdkConfig?.isCardHeaderCameraButton ?: true) {
                        // A null uiSdkConfig counts as the camera button being enabled; only an
                        // explicit false hides the scan button outright.
                        true -> when (cardModel.card?.state) {
                            // ONBOARDING and then SUSPENDED both hide the scan button, whatever
                            // the payment or barcode state.
                            BCCardState.ONBOARDING -> CardHeaderModel.IconState.HIDDEN
                            else -> {
                                when (cardModel.card?.state) {
                                    BCCardState.SUSPENDED -> CardHeaderModel.IconState.HIDDEN
                                    else -> if (cardModel.paymentState == null) {
                                        // With no payment in progress, an expired or failed
                                        // barcode greys the button out, and any other barcode
                                        // state enables it.
                                        when (cardModel.barcodeState) {
                                            BarcodeStateExpired, BarcodeStateError -> CardHeaderModel.IconState.DISABLED
                                            else -> CardHeaderModel.IconState.ENABLED
                                        }
                                    } else {
                                        // Any non-null payment state disables the button, even
                                        // when the barcode is valid.
                                        CardHeaderModel.IconState.DISABLED
                                    }
                                }
                            }
                        }
                        else -> CardHeaderModel.IconState.HIDDEN
                    },
                    showSettingsButton = if (cardRepository.tokenManager.isShowCardSettings) {
                        // Settings uses the same payment and barcode rule as scan but ignores the
                        // card state, so an onboarding card can still show an enabled settings
                        // button.
                        if (cardModel.paymentState == null) {
                            when (cardModel.barcodeState) {
                                BarcodeStateExpired, BarcodeStateError -> CardHeaderModel.IconState.DISABLED
                                else -> CardHeaderModel.IconState.ENABLED
                            }
                        } else {
                            CardHeaderModel.IconState.DISABLED
                        }
                    } else {
                        CardHeaderModel.IconState.HIDDEN
                    }
                )
            }
        }
        )

    /**
     * Only buttons that are currently ENABLED react to the wallet: with a locked wallet, an
     * ENABLED scan button becomes DISABLED, while a HIDDEN settings button stays HIDDEN. Name and
     * warning state are copied unchanged, and a null header stays null.
     */
    private fun updateHeader(walletState: WalletState, currentHeader: Nullable<CardHeaderModel?>) : Nullable<CardHeaderModel?> =
        Nullable(currentHeader.value?.let {
            CardHeaderModel(
                cardName = it.cardName,
                showWarningButton = it.showWarningButton,
                showScanButton = it.showScanButton.takeIf { it == CardHeaderModel.IconState.ENABLED }?.let { when (walletState) {
                    // The when has no else, so WalletState must have exactly these two subtypes
                    // for it to compile.
                    WalletStateUnlocked -> CardHeaderModel.IconState.ENABLED
                    is WalletStateLocked -> CardHeaderModel.IconState.DISABLED
                }} ?: it.showScanButton,
                showSettingsButton = it.showSettingsButton.takeIf { it == CardHeaderModel.IconState.ENABLED }?.let { when (walletState) {
                    WalletStateUnlocked -> CardHeaderModel.IconState.ENABLED
                    is WalletStateLocked -> CardHeaderModel.IconState.DISABLED
                }} ?: it.showSettingsButton
            )
        })
}
