/*
 * Public abstract loading-indicator fragment whose factory hands back an internal implementation
 * already configured with the given indicator style.
 */
package at.privatra.sdk.ui.features.loader

import at.privatra.sdk.ui.features.base.BCUiBaseFragment
import at.privatra.sdk.ui.features.provider.BCUiLoadingIndicatorStyle

/**
 * This [Fragment] shows a loading indicator.
 */
abstract class BCUiLoadingFragment : BCUiBaseFragment() {
    companion object {
        fun createInstance(style: BCUiLoadingIndicatorStyle): BCUiLoadingFragment =
            BCUiLoadingFragmentImpl.createInstance(style)
    }
}
