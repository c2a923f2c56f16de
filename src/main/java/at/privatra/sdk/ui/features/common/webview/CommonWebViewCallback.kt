package at.privatra.sdk.ui.features.common.webview

import at.privatra.sdk.ui.business.models.BCUiError

/**
 * What a web view of the SDK reports to its screen: links it does not load itself, close, errors
 * and the page title.
 */
interface CommonWebViewCallback {
    fun loadMailto(url: String)

    fun loadPhone(url: String)

    fun loadExternalBrowser(url: String)

    fun onClose()

    fun onError(errorType: BCUiError)

    fun onTitleUpdated(title: String)
}
