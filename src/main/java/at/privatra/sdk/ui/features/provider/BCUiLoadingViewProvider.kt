package at.privatra.sdk.ui.features.provider

import androidx.fragment.app.Fragment

/**
 * Builds the view the SDK shows while it loads; the host app can replace the SDK's own.
 */
interface BCUiLoadingViewProvider {
    fun getLoadingView(style: BCUiLoadingIndicatorStyle): Fragment
}
