/*
 * Declares the card data layer the screens use. The card ids and each card's model arrive as
 * Observables, and the current card can be read either at once or as a stream. Work that has to
 * wait, such as processing QR codes, removing a card, and looking up the menu or URLs, is exposed
 * as suspend functions.
 */
package at.privatra.sdk.ui.business.card

import at.privatra.sdk.token.BCCardMenu
import at.privatra.sdk.token.BCTokenQRCodeResponse
import at.privatra.sdk.token.BCUiSdkConfig
import at.privatra.sdk.ui.business.models.BCUiPayableAccount
import at.privatra.sdk.ui.business.models.CardModel
import at.privatra.sdk.ui.business.models.PaymentModel
import at.privatra.sdk.ui.utils.rx.Nullable
import com.jakewharton.rxrelay2.BehaviorRelay
import io.reactivex.Observable

/**
 * The wallet's cards as the screens see them: card models with their barcode and payment state,
 * the selected card, payments and the server's card URLs.
 */
internal interface CardRepository {

    fun reloadCards()

    fun getCardIds(): Observable<List<String?>>

    fun getCardModel(cardId: String): Observable<CardModel?>

    fun getWalletState(): Observable<Any>

    fun getCurrentCardId(): String?

    fun getCurrentCardIdRx(): Observable<String>

    fun getCurrentCardIndex(): Int

    /**
     * A BehaviorRelay hands new subscribers the latest index at once, and it also lets callers
     * accept a new index into it.
     */
    fun getCurrentCardIndexRx(): BehaviorRelay<Int>

    /**
     * Nullable wraps the header so that an absent one can still be emitted, since RxJava 2 streams
     * cannot carry null.
     */
    fun getCurrentCardHeader(): Observable<Nullable<Any>>

    fun getAppType(): BCUiSdkConfig.AppType

    fun resetCurrentCardIndex()

    fun getCurrentBarcode(): String?

    fun getCurrentContractId(): String?

    fun canPay(): Boolean

    fun getCurrentPayableAccount(): BCUiPayableAccount?

    fun getPayableAccounts(): List<BCUiPayableAccount>

    fun getPayableAccountsRx(): Observable<List<BCUiPayableAccount>>

    fun isDefaultCardAvailable(): Boolean

    fun convertDefaultToAdditionalCard()

    fun showVasWebView(): Boolean

    fun cancelPayment(cardId: String)

    fun onMCommerceBarcodeRequest(paymentModel: PaymentModel)

    fun createSettings(menu: BCCardMenu?): BCCardMenu

    suspend fun processQrCode(cardId: String, qrData: String, merchant: String): BCTokenQRCodeResponse

    suspend fun removeCard(cardId: String)

    suspend fun shouldAutoStartOnboarding(): Boolean

    suspend fun getCardMenu(): BCCardMenu

    suspend fun getOnboardingUrl(): String?

    suspend fun getVasWebViewUrl(): String
}
