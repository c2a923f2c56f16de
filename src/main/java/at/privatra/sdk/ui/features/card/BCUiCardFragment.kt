package at.privatra.sdk.ui.features.card

import at.privatra.sdk.ui.features.base.BCUiBaseFragment

/**
 * The cards of the payment screen: the current card's header above the card pager.
 */
abstract class BCUiCardFragment : BCUiBaseFragment() {

    companion object {
        /**
         * Creates a new instance of [BCUiCardFragment]
         */
        fun createInstance(): BCUiCardFragment =
            BCUiCardFragmentImpl.createInstance()
    }
}
