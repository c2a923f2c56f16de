/*
 * Turns the token manager's approve result into card-view events posted on the repository's
 * notification repository. A result becomes an m-commerce success carrying the token and barcode,
 * and an error becomes an m-commerce error.
 */
package at.privatra.sdk.ui.business.card

import at.privatra.sdk.token.BCTokenException
import at.privatra.sdk.token.BCTokenManager
import at.privatra.sdk.ui.business.models.BCUiMCommerceError
import at.privatra.sdk.ui.features.card.BCUICardViewEventOnMCommerceError
import at.privatra.sdk.ui.features.card.BCUICardViewEventOnMCommerceSuccess

internal class ApproveMCommerceBarcodeRequestCallback(private val repository: CardRepositoryImpl) : BCTokenManager.BCTokenApproveResultCallback {
    override fun onError(exception: BCTokenException?) {
        // A null exception posts nothing, so the view gets no event at all.
        if (exception != null) {
            repository.notificationRepository.post(BCUICardViewEventOnMCommerceError(BCUiMCommerceError))
        }
    }

    override fun onResult(barcode: String, token: String) {
        repository.notificationRepository.post(BCUICardViewEventOnMCommerceSuccess(token, barcode))
    }
}
