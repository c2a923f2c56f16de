package at.privatra.sdk.ui.features.common.webview

/**
 * A screen holding a web view with its own history.
 */
interface BCUiWebNavigable {
    /**
     * Goes one page back in the web view; false when it has no page to go back to.
     */
    fun navigateBack(): Boolean
}
