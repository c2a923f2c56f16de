/*
 * Processes a scanned QR code while a progress indicator is shown. The result goes to
 * handleQrCodeResult, and failures are mapped to dialogs.
 */
package app.payment

import at.privatra.sdk.token.BCTokenNoNetworkException
import at.privatra.sdk.ui.business.models.map
import at.privatra.sdk.ui.features.payment.BCUiPaymentViewModel
import at.privatra.sdk.ui.presentation.extensions.toDialogModel
import at.privatra.sdk.ui.presentation.viewservices.message.DialogRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.DismissBottomSheets

internal suspend fun BCUiPaymentViewModel.processQrCodeCoroutine(code: String?, type: String, qrJson: String?, errorCheck:Boolean) {
    try {
        progressService?.progressVisible?.accept(true)
        cardRepository.processQrCode(code, type, qrJson).also {
            handleQrCodeResult(it)
        }
    } catch (e: Exception) {
        // Only a missing network gets its own dialog, whose action resets noNetworkErrorCount to
        // 0. Every other exception is treated as an unrecognised barcode.
        if (e is BCTokenNoNetworkException) {
            messageSource.raise(DialogRequest(e.map().toDialogModel(context, onActionPassed = { noNetworkErrorCount = 0 })))
        } else {
            onUnknownBarcodeScanned()
        }
    } finally {
        // This runs on success and on failure, so the indicator is always hidden. Bottom sheets
        // are dismissed unless errorCheck is set.
        progressService?.progressVisible?.accept(false)

        if(!errorCheck){
            navigationSource.raise(DismissBottomSheets)
        }
    }
}
