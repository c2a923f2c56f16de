/*
 * Abstract scan screen fragment whose companion factory returns the internal implementation.
 */
package at.privatra.sdk.ui.features.scan

import at.privatra.sdk.ui.features.base.BCUiBaseFragment

abstract class BCUiScanFragment : BCUiBaseFragment() {

    companion object {
        fun createInstance(): BCUiScanFragment = BCUiScanFragmentImpl.createInstance()
    }
}
