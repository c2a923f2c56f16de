/*
 * Abstract legal-screen fragment whose createInstance delegates to BCUiLegalFragmentImpl, so
 * callers never reference the concrete class.
 */
package at.privatra.sdk.ui.features.legal

import at.privatra.sdk.ui.features.base.BCUiBaseFragment

abstract class BCUiLegalFragment : BCUiBaseFragment() {
    companion object {
        fun createInstance(): BCUiLegalFragment {
            return BCUiLegalFragmentImpl.createInstance()
        }
    }
}
