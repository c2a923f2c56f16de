/*
 * Resets the VAS error flag to false, then loads the view model's URL.
 */
package app.payment

import at.privatra.sdk.ui.features.payment.BCUiPaymentFragmentImpl

suspend fun BCUiPaymentFragmentImpl.loadVasWebView() {
    viewModel.isVasWebViewError.accept(false)
    vasWebViewFragment.load(
        viewModel.getVasWebViewUrl(),
    )
}
