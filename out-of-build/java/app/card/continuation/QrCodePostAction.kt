/*
 * Posts a QR code and its payment token to the token manager, passing the invoke argument on as
 * its callback. A null currency code is replaced via orEmpty.
 */
package app.card.continuation

import at.privatra.sdk.ui.business.card.CardRepositoryImpl

class QrCodePostAction(private val repository: CardRepositoryImpl, private val qr: String, private val currencyCode: String?, private val paymentToken: String) : (Any?) -> Any {
    override fun invoke(callback: Any?): Any {
        repository.tokenManager.postQRCode(qr, currencyCode.orEmpty(), paymentToken, callback.uncheckedCast())
        return Unit
    }
}
