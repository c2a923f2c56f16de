/*
 * Declares the abstract welcome screen fragment, whose factory returns the concrete
 * BCUiWelcomeFragmentImpl so callers never construct it directly.
 */
package at.privatra.sdk.ui.features.welcome

import at.privatra.sdk.ui.features.base.BCUiBaseFragment

internal abstract class BCUiWelcomeFragment : BCUiBaseFragment() {

    internal companion object {

        fun createInstance(): BCUiWelcomeFragment {
            return BCUiWelcomeFragmentImpl.createInstance()
        }
    }
}
