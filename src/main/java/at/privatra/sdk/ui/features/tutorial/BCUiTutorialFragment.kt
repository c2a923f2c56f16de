package at.privatra.sdk.ui.features.tutorial

import at.privatra.sdk.token.BCTutorial
import at.privatra.sdk.ui.features.base.BCUiBaseFragment

/**
 * Pager over the pages of a tutorial the token server sends.
 */
abstract class BCUiTutorialFragment : BCUiBaseFragment() {
    companion object {
        fun createInstance(tutorial: BCTutorial): BCUiTutorialFragment = BCUiTutorialFragmentImpl.createInstance(tutorial)
    }
}
