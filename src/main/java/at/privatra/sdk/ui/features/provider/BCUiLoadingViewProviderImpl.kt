/*
 * Supplies the loading indicator as a Fragment from BCUiLoadingFragment.createInstance for the
 * requested style.
 */
package at.privatra.sdk.ui.features.provider

import androidx.fragment.app.Fragment
import at.privatra.sdk.ui.features.loader.BCUiLoadingFragment

class BCUiLoadingViewProviderImpl : BCUiLoadingViewProvider {
    override fun getLoadingView(style: BCUiLoadingIndicatorStyle): Fragment =
        BCUiLoadingFragment.createInstance(style)
}
